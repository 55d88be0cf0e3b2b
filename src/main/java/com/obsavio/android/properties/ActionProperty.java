/*
 * A property whose value is an Action, resolved from its attribute string through the owning
 * container's root view action manager. parseValue turns the name into an Action, or into null
 * when the name is empty or unknown. execute runs that stored Action on the container, going
 * through resolveAction, which re-reads the attribute and checks the container, root view and
 * action manager in turn. actionName holds whichever name was read or parsed most recently.
 */
package com.obsavio.android.properties;

import com.obsavio.android.action.Action;
import com.obsavio.android.action.ActionManager;
import com.obsavio.android.container.Container;
import com.obsavio.android.properties.PropertySet.PropertyType;
import com.obsavio.android.util.Logger2;

/**
 * Property for an action.
 */
public class ActionProperty extends Property<Action> {
    /**
     * Overwritten both by parseValue and by each resolveAction call.
     */
    private String actionName;

    private final Container container;

    /**
     * Constructs a new instance with the given name and access.
     * 
     * @param name Name of this property.
     * @param access Access to this property.
     */
    public ActionProperty(String name, Access access, Container container) {
        super(name, access);
        this.container = container;
    }

    /**
     * Retrieves the action manager of the container's root view.
     * 
     * @return The action manager, if found, or null otherwise.
     */
    private ActionManager resolveAction() {
        // Re-reads the name from the attribute manager before any checks, so actionName follows
        // the current attribute and not the value parsed earlier.
        actionName = readActionName();

        if (container == null) {
            Logger2.error("ActionProperty", "Container was null.  Can't get action %s.");
            return null;
        }

        if (container.getRootView() == null) {
            // The log shows the raw attribute string for this property's name, to identify which
            // action failed.
            Logger2.error("ActionProperty", "Container's root view was null.  Can't get action %s.", container.getAttributeManager().getString(getName(), container));
            return null;
        }

        if (container.getRootView().getActionManager() == null) {
            Logger2.error("ActionProperty", "Couldn't find an action manager: can't get action %s.", container.getAttributeManager().getString(getName(), container));
            return null;
        }

        // The manager is looked up again each time rather than cached, so execute uses whatever
        // root view the container has at call time.
        return container.getRootView().getActionManager();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PropertyType getType() {
        return PropertyType.Action;
    }

    /**
     * Reads the container attribute named after this property. It returns "" when there is no
     * container or no attribute manager.
     */
    String readActionName() {
        if (container != null && container.getAttributeManager() != null) {
            return container.getAttributeManager().getString(getName(), container);
        }

        return "";
    }
    
    public void execute() {
        // value is null when the attribute was empty or named an unknown action, and then execute
        // does nothing.
        if (value != null) {
            ActionManager actionManager = resolveAction();

            // perform the action
            if (actionManager != null) {
                // The action runs against this property's own container as its target.
                actionManager.runActionOn(value, container);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Action parseValue(String attributeValue) {
        actionName = attributeValue;

        // An empty or missing name yields no action without touching the container.
        if (actionName == null || actionName.isEmpty()) {
            return null;
        }

        // The name is looked up in the root view's action manager, and an unknown name gives null.
        Action result = container.getRootView().getActionManager().getAction(actionName);

        if (result == null) {
            // Only a warning is logged, and the null result makes later execute calls do nothing.
            Logger2.warn("ActionProperty", "Action specified in the `%s` attribute couldn't be found: %s", getName(), actionName);
        }

        return result;
    }
}
