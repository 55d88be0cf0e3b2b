/*
 * Swaps one container for another with a FlipAnimation: the container named by 'target' (or the
 * run container itself) flips to the one named by 'replacement', with 'time' taken from the
 * attributes. On success the action completes from the animation's end callback, and it completes
 * right away when a lookup fails or 'replacement' is missing.
 */
package com.obsavio.android.action;

import com.obsavio.android.WireFragment;
import com.obsavio.android.animation.FlipAnimation;
import com.obsavio.android.container.Container;
import com.obsavio.android.util.Logger2;

import java.util.Map;

public class ReplaceAction extends Action {
  private Container currentContainer;

  public ReplaceAction(ActionManager wire, Action parent,
                       Map<String, String> attr) {
    super(wire, parent, attr);
  }

  @Override
  public void run2(final Container container) {

    currentContainer = container;
    Container searchTarget;

    // Look for the "target" attribute
    if (getProperties().hasAttribute("target")) {
      String targetName = getProperties().getString("target", container);
      searchTarget = currentContainer.findContainer(targetName);
      if (searchTarget == null) {
        Logger2.warn("Replace", "Target container '" + targetName + "' not found.");
        complete(container);
        return;
      }
    } else {
      // Without a 'target' attribute, the run container itself is the one replaced.
      searchTarget = container;
    }

    if (container != null) {
      if (getProperties().hasAttribute("replacement")) {
        String replacementName = properties.getString("replacement", container);
        final Container replacement = container.findContainer(replacementName);
        if (replacement != null) {
          // The cast truncates the float, so a time of 1.9 is passed to FlipAnimation as 1.
          float time = getProperties().getFloat("time", currentContainer);
          final FlipAnimation flip = new FlipAnimation(searchTarget, replacement, (int) time, new Runnable() {
            @Override
            public void run() {
              // complete runs only after the flip finishes, so the action's completion waits for
              // the animation.
              complete(container);
            }
          });
          // The flip is started on the UI thread because it animates views.
          WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              flip.start();
            }
          });
        } else {
          Logger2.warn("Replace", "Replacement container '" + replacementName + "' was not found.");
          complete(container);
        }
      } else {
        Logger2.warn("Replace", "The 'replace' tag requires a 'replacement' attribute.");
        complete(container);
      }
    }
  }
}
