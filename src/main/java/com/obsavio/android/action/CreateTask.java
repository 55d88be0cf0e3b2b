/*
 * Layout task that carries a create request from CreateAction to the wire. execute asks the wire
 * to create the target with the evaluated parameters and passes a ReloadRunnable, which completes
 * the originating action against the container it started from. Pager targets also have their
 * properties reloaded from the action's attributes; a failure there is only logged.
 */
package com.obsavio.android.action;

import com.obsavio.android.container.Container;
import com.obsavio.android.container.Pager;
import com.obsavio.android.core.LayoutTask;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.Logger2;

import java.util.Map;

class CreateTask extends LayoutTask {
    final CreateAction action;
    /**
     * sourceContainer is the container the action ran in, and it is what ReloadRunnable completes
     * against; target is the container being created.
     */
    final Container sourceContainer;
    final Container target;
    final Map params;

    CreateTask(final CreateAction action, Container layoutTarget, Container currentContainer, final Container target, final Map params) {
        super(layoutTarget);
        this.action = action;
        this.sourceContainer = currentContainer;
        this.target = target;
        this.params = params;
    }

    @Override
    public void execute() {
        final ReloadRunnable reload = new ReloadRunnable(this);
        // build the target; the action completes once the build is done
        ApplicationContext.getInstance().getWire().createContainer(this.target, this.params, reload);

        try {
            // a pager target is reloaded after the create
            if (target instanceof Pager) {
                ApplicationContext.getInstance().getWire().loadContainerProps(this.target, action.properties.getAttributes());
            }
        } // end of try
        catch (final Exception exc) {
            Logger2.error("Create", exc, "There was an error reloading the parent after the create.");
        }
    }

    @Override
    public String toString() {
        return "Create: create";
    }
}
