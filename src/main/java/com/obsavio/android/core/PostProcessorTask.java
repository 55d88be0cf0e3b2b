/*
 * A LayoutTask whose execute step calls applyState on the container passed to its constructor. Any
 * Throwable is logged together with the container and not rethrown.
 */
package com.obsavio.android.core;

import com.obsavio.android.container.Container;
import com.obsavio.android.util.Logger2;

class PostProcessorTask extends LayoutTask {
	
	public PostProcessorTask(Container container) {
		super(container);
	}

	@Override
	protected void execute() {
		try {
			container.applyState();
		} catch (Throwable e) {
			Logger2.error("PostProcessorTask", e, "There was an error post-processing a container: %s.  Container %s.",
					e.getMessage(), container);
		}
	}
}
