/*
 * Completes the task's CreateAction against the container the action originally ran in.
 */
package com.obsavio.android.action;

class ReloadRunnable implements Runnable {
    final CreateTask task;

    ReloadRunnable(CreateTask ct) {
        this.task = ct;
    }

    @Override
    public void run() {
        task.action.complete(task.sourceContainer);
    }
}
