/*
 * Limits how many ActionThreads run at once: enqueue starts a new thread right away while fewer
 * than five are running, and otherwise parks it in a first-in first-out pending list.
 * onActionComplete removes the finished thread and promotes the oldest pending one. Both static
 * lists are shared by all callers, and the runningQueue lock is always taken before the
 * pendingQueue lock.
 */
package com.obsavio.android.action;

import com.obsavio.android.container.Container;
import com.obsavio.android.util.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs at most 5 actions at once; further actions wait in the pending queue.
 */
public class ActionsQueue {
  private static final List<ActionThread> runningQueue = new ArrayList<>();
  private static final List<ActionThread> pendingQueue = new ArrayList<>();

  public static void enqueue(Action action, Container container) {
    ActionThread tr = new ActionThread(action, container);
    synchronized (runningQueue) {
      if (runningQueue.size() < 5) {
        runningQueue.add(tr);
      } else {
        synchronized (pendingQueue) {
          pendingQueue.add(tr);
        }
        return;
      }
    }
    // Started after the lock is released, so starting a thread does not block other callers.
    tr.start();
  }

  public static void onActionComplete(ActionThread actionThread) {
    ActionThread newThread = null;
    // Cleaning up the running queue.
    synchronized (runningQueue) {
      if (!runningQueue.remove(actionThread))
        Logger2.warn("ActionsQueue",
            "Couldn't remove an action from the running queue after it was complete: %s.", actionThread);

      // Resuming the pending queue.
      if (pendingQueue.size() > 0) {
        if (runningQueue.size() > 5) {
          Logger2.error("ActionsQueue", "Running actions queue is too big (%d)! ", runningQueue.size());
        }

        synchronized (pendingQueue) {
          if (!pendingQueue.isEmpty()) {
            // Index 0 is the oldest entry, which gives FIFO order; the promoted thread is added to
            // runningQueue before the lock is released, so a concurrent enqueue already counts the
            // slot as taken.
            newThread = pendingQueue.get(0);
            pendingQueue.remove(0);
            runningQueue.add(newThread);
          }
        }

        if (newThread == null) {
          Logger2.info("ActionsQueue", "Actions queue is empty. Awaiting further actions to be run.");
        }
      }
    }
    if (newThread != null) {
      newThread.start();
    }
  }
}
