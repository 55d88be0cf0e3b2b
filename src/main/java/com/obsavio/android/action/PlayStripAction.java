/*
 * Starts playback on an ImageStrip target, looping when the "loops" attribute is true; any other
 * target, or none, is logged as an error. The action completes right after starting playback,
 * without waiting for the strip to finish, and it also completes when the target is wrong.
 */
package com.obsavio.android.action;

import com.obsavio.android.container.Container;
import com.obsavio.android.container.ImageStrip;
import com.obsavio.android.util.Logger2;

import java.util.Map;

public class PlayStripAction extends Action {
	public PlayStripAction(ActionManager actionManager, Action parent,
			Map<String,String> defaultAttributes) {
		super(actionManager, parent, defaultAttributes);
	}
	
	@Override
	public void run2(Container c) {
		applyAttributes();
		Container target = resolveContainer(c);
		if (!(target instanceof ImageStrip)) {
			Logger2.error("PlayStrip", "Target of a <playstrip> tag must be an <imagestrip> tag.  Container received: %s.",
					target == null ? null : target.getPath());
		} else {
			boolean looping = this.getProperties().getBoolean("loops", target);
			((ImageStrip)target).playAnimation(looping);
		}
		complete(c);
	}
}
