package com.obsavio.android.action;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.Container;

import java.util.Map;

/**
 * FadeInAction is intended to be used to animate a container state change - from not visible to visible.
 */
public class FadeInAction extends Action {

  public FadeInAction(ActionManager wire, Action parent,
                      Map<String, String> attr) {
    super(wire, parent, attr);
  }

  /**
   * The target is resolved before the null check. With a null container or target nothing is
   * shown and the action completes at once.
   */
  @Override
  public void run2(Container container) {
    final Container target = resolveTarget();
    if (container != null && target != null) {

      // Alpha and visibility are changed on the UI thread, and complete runs only after the target
      // is shown.
      WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          target.setAlpha(1.0f);
          target.show();
          complete(container);
        }
      });
    } else {
      complete(container);
    }
  }
}
