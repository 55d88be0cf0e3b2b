// Stand-in for the wire engine's push registration (wire property pushEnabled=yes|parse), which
// registers the app with a push service (Parse/Google messaging, not available here). It records
// the request in the log and registers nothing.
package com.obsavio.android.util;

import com.obsavio.android.container.RootView;

public class FileProcessor {
	private final RootView container;

	public FileProcessor(RootView container) {
		this.container = container;
	}

	public void process(String applicationId) {
		Logger2.info("FileProcessor", "Push registration for %s is not available.", applicationId);
	}
}
