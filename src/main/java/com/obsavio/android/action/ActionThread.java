package com.obsavio.android.action;

import android.os.SystemClock;

import com.obsavio.android.container.Container;

/**
 * Pairs a nullable {@link Action} with the {@link Container} it runs in, so the action can be run
 * on its own {@link Thread}.
 */
class ActionThread {
  private final Action action;
  private final Container container;

  /**
   * Constructor
   * 
   * @param action
   *          {@link Action} to run or {@code null}.
   * @param container
   *          {@link Container} for the action to run in or {@code null}.
   */
  ActionThread(Action action, Container container) {
    this.action = action;
    this.container = container;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ActionThread))
      return false;

    ActionThread other = (ActionThread) obj;
    // Equal only when both hold the very same action and container objects.
    return other.action == action && other.container == container;
  }

  /**
   * @return Description of the {@link Action}, or the path of the {@link Container} if there is no
   *         action.
   */
  @Override
  public String toString() {
    return action != null ? action.toString()
        : "null action (" + (container != null ? container.getPath() + ")" : "no container)");
  }

  /**
   * Start the Action on the thread. If the {@link Action#delay} is positive, the thread will
   * {@link SystemClock#sleep(long)} for that time first.
   */
  public void start() {
    // Needs a non-null action, unlike the constructor and toString.
    final Thread thread = new Thread("ActionThread-" + action.getClass().getSimpleName()) {
      @Override
      public void run() {
        // delay is in milliseconds, as SystemClock.sleep takes.
        try {
          if (action.delay > 0) {
            SystemClock.sleep(action.delay);
          }
          action.run2(container);
        } finally {
          // The queue is told once run2 returns or throws. For actions that finish in a callback,
          // that happens before they complete.
          ActionsQueue.onActionComplete(ActionThread.this);
        }
      }
    };
    thread.start();
  }
}
