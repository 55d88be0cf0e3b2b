/*
 * Unloads the container resolved as this action's target on the UI thread, unless it is missing or
 * has the sticky attribute; in that case it only logs a warning.
 */
package com.obsavio.android.action;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.Container;
import com.obsavio.android.util.Logger2;

import java.util.Map;

public class UnloadAction extends Action {
  public UnloadAction(ActionManager actionManager, Action parent, Map<String, String> properties) {
    super(actionManager, parent, properties);
  }

  @Override
  public void run2(Container container) {
    final Container target = resolveTarget();
    if (target != null && !target.hasAttribute("sticky")) {
      WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          target.unload();
        }
      });
    } else {
      Logger2.warn("Unload", "Unload target %s wasn't found or has sticky enabled.",
          getAttribute("target"));
    }
    // Completion does not wait for the posted unload to run.
    complete(container);
  }
}
