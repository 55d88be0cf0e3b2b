/*
 * Shows or hides the soft keyboard for the action's target container, depending on its "visible"
 * property. The keyboard work is queued on the wire as a LayoutTask and runs later. The action
 * itself completes at once in the finally block, whether or not a target was found.
 */
package com.obsavio.android.action;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.obsavio.android.container.Container;
import com.obsavio.android.container.TextField;
import com.obsavio.android.core.LayoutTask;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.Logger2;

import java.util.Map;

public class KeyboardAction extends Action {
	public KeyboardAction(ActionManager actionManager, Action parent, Map<String, String> attributes) {
        super(actionManager, parent, attributes);
	}

	@Override
    public void run2(final Container container) {
		applyAttributes();
		try {
			final Container target = resolveTarget();
	
			// A missing target only logs a warning, with the "target" value resolved against the
			// container; complete still runs in finally.
			if (target == null) {
	            Logger2.warn("Keyboard", "Target container %s couldn't be found.", getProperties().getString("target", container));
				return;
			}
	
			ApplicationContext.getInstance().getWire().queueCallback(new LayoutTask(target) {
				@Override
				protected void execute() {
                    InputMethodManager imm = (InputMethodManager) KeyboardAction.this.container.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					// "visible" is read when the task runs, not when it is queued. For a
					// TextField, focus moves to its inner text view before the forced show, and
					// hiding uses the target's window token.
					if (KeyboardAction.this.getProperties().getBoolean("visible", target)) {
						if (target instanceof TextField) {
							TextField tf = (TextField) target;
							tf.getTextView().requestFocus();
	
							imm.showSoftInput(tf.getTextView(), InputMethodManager.SHOW_FORCED);
						} else {
							imm.showSoftInput(target, InputMethodManager.SHOW_FORCED);
						}
					} else {
						imm.hideSoftInputFromWindow(target.getWindowToken(),0);
					}
				}
			});
		} finally {
			complete(container);
		}	
	}
}
