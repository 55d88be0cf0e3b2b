/*
 * Applies the set action: it resolves a target container and copies each of the action's
 * attributes onto it. Two attribute names get special handling: tostate registers the target under
 * that name with its parent, and tofront raises it on the UI thread. The target attribute itself
 * is skipped. The action is completed in the finally block on every path, including when no target
 * resolves.
 */
package com.obsavio.android.action;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.Container;
import com.obsavio.android.util.Logger2;

import java.util.Map;

public class SetAction extends com.obsavio.android.action.Action {

    public SetAction(ActionManager mgr, final Action parent, final Map<String, String> attributes) {
        super(mgr, parent, attributes);
    }

    @Override
    public void run2(final Container currentContainer) {
        try {
            loadAttributes();
            final Container target = this.resolveTarget();

            // A missing target is only logged when a target attribute was given; otherwise the set
            // does nothing.
            if (target == null) {
                if (this.hasAttribute("target")) {
                    Logger2.warn("Set", "The `target` attribute for `set` tag was not found: %s", this.getAttribute("target"));
                }

                return;
            }

            for (final String name : this.properties.getAttributes().keySet()) {
                final String value = this.properties.getAttributes().get(name);

                // handle system provided attributes
                if (name.equalsIgnoreCase("tostate")) {
                    // Names are matched case-insensitively, so TOSTATE or ToFront get the same
                    // handling.
                    target.getParentContainer().registerContainer(value, target);
                }
                else if (name.equalsIgnoreCase("tofront")) {
                    WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            target.bringToFront();                    
                        }
                    });
                }
                else if (!name.equalsIgnoreCase("target")) {
                    Logger2.info("Set", "Setting the " + target.getName() + " container's " + name + " attribute to " + value + ".");
                    
                    target.getAttributeManager().setAttribute(name, value);
                }
            } // end of for name
        } // end of try
        finally {
            this.complete(currentContainer);
        }
    }
}
