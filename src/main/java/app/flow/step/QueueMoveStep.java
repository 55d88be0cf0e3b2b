/*
 * Defines a flow step that either deletes the source queue's transaction file or moves its records
 * toward a target queue, then continues to the next connector. load resolves the s and t values
 * through findNameIndex and requires both keys. render flags a zero source or identical queues.
 * execute picks the operation by whether the target index is 0.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.StringUtils;

import java.util.ArrayList;

public final class QueueMoveStep extends FlowItem {
  public QueueMoveStep(String itemId, String itemName) {
    super(itemId, itemName);
  }

  private int sourceQueue;
  private int targetQueue;
  private boolean sourceSpecified = false;
  private boolean targetSpecified = false;
  private StringPair nextConnector;

  private String getNextTarget() {
    return nextConnector == null ? "" : nextConnector.label;
  }

  @Override
  public String getTypeName() {
    return "QueueMove";
  }

  @Override
  public String getDetail() {
    // For source 3 and target 5 this yields "Source Queue ID[3];Target Queue ID [5];".
    return String.format("Source Queue ID[%d];Target Queue ID [%d];", sourceQueue, targetQueue);
  }

  @Override
  public String render(
    AppDefinition definition, String context, String location, int subroutine
  ) {
    StringBuilder result = new StringBuilder();

    if (sourceQueue == 0) {
      AppDefinition.appendValidationError(
        result, context, location, getTypeName(), getName(), Messages.getString("ValidErr_SourceQueueInvalid")
      );
    }

    // When both indexes are 0, the step reports this error and the invalid-source error above.
    if (sourceQueue == targetQueue) {
      AppDefinition.appendValidationError(
        result, context, location, getTypeName(), getName(), Messages.getString("ValidErr_SourceQIsTargetQ")
      );
    }

    AppDefinition.validateItemReference(
      definition, result, context, location, getTypeName(), getName(),
      getNextTarget(), Messages.getString("NextItem_Next"), subroutine
    );

    return result.toString();
  }

  @Override
  public boolean validate(ClientSession session, ArrayList<String> fields) {
    return true;
  }

  @Override
  public boolean load(ClientSession session, ArrayList<String> fields) {
    try {
      int i = 0;
      // Entries with no key or an empty value are skipped. Each branch advances i itself before
      // continuing.
      while (i < fields.size()) {
        String entry = fields.get(i);
        int colon = entry.indexOf(':');
        if (colon < 1 || colon == entry.length() - 1) {
          ++i;
          continue;
        }

        String key = entry.substring(0, colon).toLowerCase();
        String value = entry.substring(colon + 1);

        if (key.equals("s")) {
          // The specified flags record that the key appeared, whatever index findNameIndex
          // returned.
          sourceQueue = session.findNameIndex(value, false);
          sourceSpecified = true;
          ++i;
          continue;
        }

        if (key.equals("t")) {
          targetQueue = session.findNameIndex(value, false);
          targetSpecified = true;
          ++i;
          continue;
        }

        if (key.equals("next")) {
          nextConnector = parseConnector(value, "NextConnector");
        }
        ++i;
      }
    } catch (Exception e) {
      try {
        session.addErrorLine(e.getMessage());
        String[] args = new String[] { getTypeName(), getLabel() };
        session.addErrorLine(StringUtils.format(Messages.getStringFor(0, "Loading"), args));
        return false;
      } catch (Exception inner) {
        return false;
      }
    }

    // The target is checked first, so when both keys are missing only the target error is
    // reported.
    if (!targetSpecified) {
      session.addErrorLine(Messages.getStringFor(0, "TargetQueueNotSpecified"));
      return false;
    }

    if (!sourceSpecified) {
      session.addErrorLine(Messages.getStringFor(0, "SourceQueueNotSpecified"));
      return false;
    }
    return true;
  }

  @Override
  public boolean execute(ClientSession session, AppDefinition definition) {
    boolean success = false;
    try {
      // A target index of 0 selects deletion of the source file instead of a move.
      if (targetQueue == 0) {
        success = session.deleteTransFile(sourceQueue);
      } else {
        success = session.moveTransRecordsToTemp(sourceQueue, targetQueue);
      }
    } catch (Exception e) {
      session.addErrorLine(e.getMessage());
    } finally {
      // The token is set in finally, so the flow advances to next even when the operation threw;
      // the return value then stays false.
      session.clientState.token = getNextTarget();
    }
    return success;
  }
}
