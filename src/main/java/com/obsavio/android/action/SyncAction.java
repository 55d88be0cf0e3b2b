package com.obsavio.android.action;

import com.obsavio.android.container.Container;
import com.obsavio.android.util.Logger2;

import java.util.Map;

/**
 * Runs its children one after another. With `lock`, only one block of that name runs at a time; a
 * second one is skipped, not queued.
 */
public class SyncAction extends Action {
    public SyncAction(ActionManager mgr, final Action parent, final Map<String, String> attributes) {
        super(mgr, parent, attributes);
        this.sequential = true;
    }

    /**
     * Releases the named lock before the normal completion, so a block with the same name can
     * start again from this point.
     */
    @Override
    public synchronized void complete(final Container currentContainer) {
        if (this.hasAttribute("lock")) {
            // release the semaphore
            final Object prior = SemaphoreRegistry.getInstance().release(this.getAttribute("lock"));

            if (prior == null) {
                Logger2.warn("Sync", "Released a sync semaphore for block named `%s` that was not set.", this.getAttribute("lock"));
            }
            else {
                Logger2.verbose("Sync", "Named sync block `%s` is finished.", this.getAttribute("lock"));
            }
        } // end of if we have a lock

        super.complete(currentContainer);
    }

    /**
     * Sets the container on the child before adding the child to the container.
     *
     * @param child The child to add.
     */
    @Override
    public void addChild(final Action child) {
        // Children receive this block's container before they are added, so they run against it.
        child.setContainer(this.container);
        super.addChild(child);
    }

    /**
     * Runs the children of the sync tag sequentially. A block with a `lock` name is skipped while
     * another block with the same name is running.
     */
    @Override
    public void run2(final Container container) {
        this.complete = false;

        Logger2.info("Sync", "Starting sync block: %s", this);

        if (this.hasAttribute("lock")) {
            if (SemaphoreRegistry.getInstance().isLocked(this.getAttribute("lock"))) {
                Logger2.info("Sync", "Sync block named `%s` was already running - will not execute again.", this.getAttribute("lock"));
                // Calls the superclass complete so the skipped block does not release the lock
                // held by the running one.
                super.complete(container);
                return;
            }

            // This action is stored as the holder; complete releases it.
            SemaphoreRegistry.getInstance().acquire(this.getAttribute("lock"), this);
            Logger2.verbose("Sync", "Sync block named `%s` is beginning.", this.getAttribute("lock"));
        } // end of if lock

        if (this.checkCondition()) {
            // Every child is marked sequential, so each waits for the previous one.
            for (final Action child : this.children) {
                child.sequential = true;
            }

            this.runChildren(container);
        } else {
            this.complete(container);
        } // end of if check condition
    }
}
