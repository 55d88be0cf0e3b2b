package com.obsavio.android.action;

import com.obsavio.android.container.Container;
import com.obsavio.android.util.Logger2;

import java.util.Map;

/**
 * Runs its children only when the `rw_execute_else` property evaluates true.
 */
public class ElseAction extends Action {
    /**
     * Prepare an `else` action with the given manager, parent, and attributes.
     */
    public ElseAction(ActionManager actionManager, Action parent, Map<String, String> attributes) {
        super(actionManager, parent, attributes);
    }

    @Override
    public void run2(final Container container) {
        // we must be directly inside an <if>
        final Action parent = this.getParent();

        // Only a direct IfConditionalAction parent counts; any other parent logs a warning and
        // completes.
        if (parent instanceof IfConditionalAction) {
            parent.setActiveContainer(container);

            if (this.getProperties().getBoolean("rw_execute_else", container)) {
                Logger2.info("ElseConditional", "Running 'else' conditions.");

                // With no children it completes directly instead of calling runChildren.
                if (this.children.size() == 0) {
                    this.complete(container);
                }
                else {
                    this.runChildren(container);
                }
            } // end of if execute else
            else {
                // not current, skip
                this.complete(container);
            }
        } // end of if we have an IfConditionalAction as a parent
        else {
            // the parent must be an if tag
            Logger2.warn("ElseConditional", "An 'else' tag must reside directly inside an 'if' tag.");
            this.complete(container);
        }
    }
}
