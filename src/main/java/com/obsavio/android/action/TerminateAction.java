/*
 * Passes this action's properties to a container's handleTerminate, then completes in every case.
 * The container is the one resolved for this action, replaced by the root container when the type
 * attribute is terminate or exit in any letter case.
 */
package com.obsavio.android.action;

import com.obsavio.android.container.Container;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TerminateAction extends Action {
  private static final List<String> stopTypes = Arrays.asList("terminate", "exit");

  public TerminateAction(ActionManager actionManager, Action parent, Map<String, String> properties) {
    super(actionManager, parent, properties);
  }

  @Override
  public void run2(Container container) {
    try {
      Container targetContainer = resolveContainer(container);
      if (isTerminalType(getAttribute("type"))) {
        targetContainer = getRootContainer();
      }
      if (targetContainer != null) {
        targetContainer.handleTerminate(getProperties());
      }
    } finally {
      complete(container);
    }
  }

  boolean isTerminalType(String type) {
    // Locale.US keeps a value such as EXIT matching exit under any default locale.
    return type != null && stopTypes.contains(type.toLowerCase(Locale.US));
  }
}
