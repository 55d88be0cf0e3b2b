package com.obsavio.android.action;

import com.obsavio.android.container.Container;
import com.obsavio.android.core.ConditionEvaluator;
import com.obsavio.android.util.Logger2;

import java.util.Map;

/**
 * Implements an "if" block similar to Java syntax. If the condition is met, the manager will execute
 * all actions within the block. Otherwise, any else action within the block is run.
 */
public class IfConditionalAction extends Action {
  private boolean conditionMet;

  /**
   * Constructor
   * 
   * @param actionManager
   *          {@link ActionManager} that executes the {@link Action}.
   * @param parent
   *          Parent {@link Action}.
   * @param properties
   *          Properties of this {@link Action}.
   */
  public IfConditionalAction(final ActionManager actionManager, final Action parent,
      final Map<String, String> properties) {
    super(actionManager, parent, properties);
  }

  /**
   * Run the Action
   * 
   * @param container
   *          {@link Container} that executes the {@link Action}.
   */
  @Override
  public void run2(Container container) {
    applyAttributes();
    final String lhs = getProperties().getString("lhs", this.container);
    final String rhs = getProperties().getString("rhs", this.container);
    final String operator = getProperties().getString("operator", this.container);

    if (lhs == null) {
      Logger2.warn("IfConditional", "Required attribute 'lhs' is not present: "
          + lhs);
      complete(container);
      return;
    }
    if (rhs == null) {
      Logger2.warn("IfConditional", "Required attribute 'rhs' is not present.");
      complete(container);
      return;
    }
    if (operator == null || operator.isEmpty()) {
      Logger2.warn("IfConditional", "Required attribute 'operator' is not present or is invalid.");
      complete(container);
      return;
    }

    // All three operands arrive as resolved strings. ConditionEvaluator decides how the operator
    // compares them.
    this.conditionMet = ConditionEvaluator.evaluate(lhs, rhs, operator);
    Logger2.info("IfConditional", String.format("The condition %s %s %s evaluated to %s.", lhs,
        operator, rhs, this.conditionMet));

    if (children.size() == 0) {
      // No children.  So the only thing to do is complete.
      complete(container);
      return;
    }

    if (conditionMet) {
      // Run all child actions
      runChildren(container);
    } else {
      // Run every else action; each other child completes this action.
      for (Action action : this.children) {
        boolean matchFound = false;
        if (action instanceof ElseAction) {
          matchFound = true;

          // The listener is added before run2, so an else child that completes inside run2 still
          // completes this action.
          action.addCompletionListener(new ActionListener() {
            @Override
            public void onActionComplete(Action action) {
              complete(IfConditionalAction.this.container);
            }
          });
          // The flag is written into the child's own properties and is not reset here afterwards.
          action.getProperties().setAttribute("rw_execute_else", "true");
          // Else children run synchronously within this call.
          action.run2(container);

        }
        if (!matchFound) {
          complete(container);
        }
      }
    }
  }
}
