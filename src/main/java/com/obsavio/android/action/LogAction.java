/*
 * Logs the resolved "message" attribute at the level named by "level", and dumps the container
 * whose id is in "container" when that is given. complete runs in finally on every path, including
 * the early return when both attributes are missing.
 */
package com.obsavio.android.action;

import com.obsavio.android.core.PropertyManager;
import com.obsavio.android.container.Container;
import com.obsavio.android.util.ContainerDebugUtil;
import com.obsavio.android.util.Logger2;

import java.util.Map;

public class LogAction extends Action {
    public LogAction(ActionManager actionManager, Action parent, Map<String, String> attributes) {
        super(actionManager, parent, attributes);
    }

	@Override
    public void run2(final Container container) {
		try {
			String message = getAttribute("message");
			String id = getAttribute("container");

            // The dump happens before the attribute check, so a log action with only "container"
            // dumps it and then goes on to resolve a null message.
            if(id != null) {
                ContainerDebugUtil.dump(container.findContainer(id));
            }
			
			if (message == null && id == null) {
				Logger2.error("LogAction", "Either the 'message' attribute or the 'container' attribute is required for the `log` action.");
				return;
			}
	
			PropertyManager manager = new PropertyManager();
			message = manager.resolve(message, container);
	
			String level = getAttribute("level");
			
			// Levels are matched ignoring case; a missing or unknown level logs at info.
			if ("verbose".equalsIgnoreCase(level)) {
				Logger2.verbose("LogAction", message);
			} else if ("debug".equalsIgnoreCase(level)) {
				Logger2.debug("LogAction",  message);
			} else if ("warn".equalsIgnoreCase(level)) {
				Logger2.warn("LogAction", message);
			} else if ("error".equalsIgnoreCase(level)) {
				Logger2.error("LogAction",message);
			} else {
				Logger2.info("LogAction",  message);
			}
		} finally {
			complete(container);
		}
	}
}
