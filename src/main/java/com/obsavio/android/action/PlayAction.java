/*
 * Runs another named action, found by the "action" attribute or, failing that, "anim", and passes
 * this action's attributes to it. With superwire set to yes, the template comes from the root
 * view's action manager or the next root up, and this action completes right after starting it.
 * Otherwise a fresh instance runs through this action's manager, and this action completes through
 * that instance's completion callback. Unlike the base run2, this applies no condition and no
 * delay. Any failure is logged and completes the action, so its listeners are not left waiting.
 */
package com.obsavio.android.action;

import com.obsavio.android.container.Container;
import com.obsavio.android.container.RootView;
import com.obsavio.android.util.Logger2;

import java.util.Map;

public class PlayAction extends Action {
	public PlayAction(ActionManager actionManager, Action parent,
			Map<String,String> defaultAttributes) {
		super(actionManager, parent, defaultAttributes);
	}

	@Override
	public void run2(Container c) {
		try {
			applyAttributes();
			
			Container container = resolveContainer(c);
			String actionName = this.properties.getString("action", c);
			if (actionName == null) {
				actionName = this.properties.getString("anim", c);
			}
			// The "yes" check ignores case; any other value, or none, takes the non-superwire
			// path.
			if (this.properties.getString("superwire", container) != null &&
					this.properties.getString("superwire", container).equalsIgnoreCase("yes")) {
				// Do superwire stuff. Always use the rootview.
				RootView rootContainer = getRootContainer();
				try {
					Action template = rootContainer.getActionManager().getAction(actionName);
					if (template == null) {
						template = rootContainer.getRootView().getActionManager().getAction(actionName);
						if (template != null) {
							rootContainer = rootContainer.getRootView();
						}
					}
					if (template != null) {
						// Forces the template to run its children all at once.
						template.sequential = false;
			    		rootContainer.getActionManager().runTemplate(template, container, this.properties.getAttributes(), rootContainer);
			    		complete(c);
					} else {
						throw new Exception("Couldn't find action.");
					}
				} catch (Exception e) {
					Logger2.error("Play", e, "Error playing superwire action %s: %s", actionName, e.getMessage());
					complete(c);
				}
			} else {
				// All non-superwire plays use the rootview.
				ActionManager am = getRootContainer().getActionManager();
				Action template = am.getAction(actionName);
				if (template == null) {
					throw new Exception(String.format("Action %s could not be found.", actionName));
				}
				Action action = am.instantiate(template);
				// Completion of this action is left to the played instance's callback.
				action.addCompletionListener(this);
	    		actionManager.runTemplate(action, container, this.properties.getAttributes(), container);
			}
		} catch (Exception e) {
			Logger2.error("Play", e, "Error playing action: %s", e.getMessage());
			complete(c);
		}
	}
}
