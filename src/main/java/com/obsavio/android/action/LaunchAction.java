/*
 * Hands work off to a registered LaunchIntent. With an "app" attribute, the handler is looked up
 * by that name. With only a "subroutine" attribute, a plugin registered under the current wire's
 * name is used and told the target container. The handler's onDone callback completes the action,
 * so completion waits on the launched flow. The missing-attribute and missing-handler paths
 * complete at once.
 */
package com.obsavio.android.action;

import app.util.StringUtils;
import com.obsavio.android.WireFragment;
import com.obsavio.android.intent.LaunchIntent;
import com.obsavio.android.intent.SubRoutineIntent;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.IncludeContainer;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.Logger2;

import java.util.HashMap;
import java.util.Map;

public class LaunchAction extends Action {
    private boolean subroutineLaunched;

    public LaunchAction(ActionManager actionManager, Action parent, Map<String, String> attributes) {
        super(actionManager, parent, attributes);
		subroutineLaunched = false;
	}

    /**
     * Walks up parent containers to the nearest IncludeContainer and returns its subwire id. With
     * no enclosing include, the fallback id passed in is returned.
     */
    private String findSubwireId(Container container, String subwireId) {
        while (container != null && !(container instanceof IncludeContainer)) {
            container = container.getParentContainer();
        }

        if (container != null) {
            return ((IncludeContainer) container).getSubwireId();
        } else {
            return subwireId;
        }
    }

	@Override
	public void run2(final Container container) {
		applyAttributes();

        String subroutineName = null;

		if (!hasAttribute("app")) {
			// Without "app", a "subroutine" attribute switches to subroutine mode. The flag is a
			// field set only here, so it stays true for any later run of the same instance.
			if (hasAnyAttribute("subroutine")) {
				subroutineLaunched = true;
			} else {
                Logger2.error("Launch", "The `app` attribute is required for the `launch` tag.");
				complete(container);
				return;
			}
		}

        LaunchIntent handler;

		if (subroutineLaunched) {
			 // In subroutine mode the plugin is looked up by the current WireFragment's wire name
			 // rather than by any attribute value.
			 subroutineName = ((WireFragment)WireFragment.getInstance()).getWireName();
             Logger2.info("Launch", "Launching Subroutine for " + subroutineName);
			 handler = ApplicationContext.getInstance().getPlugin(subroutineName);
			 if (handler != null) {
				 ((SubRoutineIntent) handler).setTarget(container);
			 }
		} else {
			 handler = ApplicationContext.getInstance().getHandler(getAttribute("app"));
		}

		if (handler == null) {
            Logger2.error("Launch", "No launch configuration was found for app `%s`.", getAttribute("app"));
			complete(container);
			return;
		}

		handler.setOnDone(new Runnable() {
            @Override
			public void run() {
				complete(container);
			}
		});

		// Every attribute except "app" is passed on with its resolved value, and empty values are
		// dropped.
		Map<String, String> args = new HashMap<>();
        for (String key : getProperties().getAttributes().keySet()) {
            String attribute = getAttribute(key);
            // A "subroutine" value of exactly "Wire_Load" gets a subwire suffix. Inside an include
            // with subwire id "a3" it becomes "Wire_Load_a3"; with no include, the wire name is
            // used instead. Outside subroutine mode, subroutineName is null and the key is
            // dropped.
            if ("subroutine".equals(key) && attribute.equals("Wire_Load")) {
                if (!StringUtils.isEmpty(subroutineName)) {
                    args.put(key, attribute + "_" + findSubwireId(container, subroutineName));
                }
            } else if (!"app".equals(key) && !attribute.isEmpty()) {
                args.put(key, attribute);
            }
        }

        handler.launch(new HashMap<String, String>(args));
    }
}
