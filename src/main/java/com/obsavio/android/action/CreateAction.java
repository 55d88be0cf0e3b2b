/*
 * Implements the create action. It evaluates the action's attributes against the current
 * container, picks a target container, and hands the work to a CreateTask queued on the wire. The
 * action completes here only when no target is found or an exception is thrown; otherwise
 * completion is left to the queued task's callback.
 */
package com.obsavio.android.action;

import com.obsavio.android.container.Container;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.Logger2;

import java.util.Map;

public class CreateAction extends com.obsavio.android.action.Action {

    public CreateAction(ActionManager mgr, final Action parent, final Map<String, String> attributes){
        super(mgr, parent, attributes);
    }

    @Override
    public void run2(final Container currentContainer) {
        try {
                this.loadAttributes();
                final Map evaluated = this.evaluateAttributes(currentContainer, this.getProperties().getAttributes());

                Container target = null;
                final String nameOrPath = (String) evaluated.get("target");

                // With no `target` attribute, the create runs into the container the action is
                // running in.
                if (nameOrPath == null) {
                    target = currentContainer;
                }
                else {
                    target = currentContainer.findContainer(nameOrPath);
                }

                if (target != null) {
                    // The target is passed twice, as the task's layout target and as the container
                    // to create into; the evaluated attribute map travels along as the create
                    // parameters.
                    ApplicationContext.getInstance().getWire().queueCallback(new CreateTask(this, target, currentContainer, target, evaluated));
                } else {
                    Logger2.warn("Create", "Target %s not found for action %s.", this.getAttribute("target"), this.getName());
                    this.complete(currentContainer);
                }
            } // end of try
            catch(final Exception exc){
                Logger2.error("Create", exc, "There was an error during the create: %s", exc.getMessage());
                this.complete(currentContainer);
            } // end of catch
        } // end of run
}
