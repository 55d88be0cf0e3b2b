/*
 * A flow step that sends the session's queued records and then moves on to its single next
 * connector. load reads the "next" connector and the "met" metrics flag. render only checks that
 * the next reference resolves. execute wraps the send in the shared logger's progress reset and
 * end calls, stores the next label as the session token, and, when metrics are on, logs the
 * elapsed time and the number of records sent. That number is taken from how far
 * session.pendingCount dropped during the call.
 */
package app.flow.step;

import android.util.Log;

import app.device.ActionType;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.Services;
import app.util.Stopwatch;
import com.brinetia.mobileclient.shared.metrics.Metrics;

import java.util.ArrayList;

public final class QueueTransmitStep extends FlowItem {
  private StringPair nextConnector;

  public QueueTransmitStep(String itemId, String itemName) {
    super(itemId, itemName);
  }

  private String getNextLabel() {
    if (nextConnector == null)
      return "";

    return nextConnector.label;
  }

  @Override
  public String getDetail()
  {
    return "";
  }

  @Override
  public String getTypeName() {
    return "QueueTransmit";
  }

  @Override
  public String render(AppDefinition appDefinition, String context, String location, int subroutine) {
    StringBuilder builder = new StringBuilder();
    AppDefinition.validateItemReference(appDefinition, builder, context, location, getTypeName(), getName(), getNextLabel(), Messages.getString("NextItem_Next"), subroutine);
    return builder.toString();
  }

  @Override
  public boolean load(ClientSession session, ArrayList<String> lines) {
    int i;
    for (i = 0; i < lines.size(); i++) {
      String fieldLine = lines.get(i);
      int colonIndex = fieldLine.indexOf(':');
      // Skips lines with no colon or an empty key (colonIndex below 1) and lines with nothing
      // after the colon. For example, "next:" is ignored.
      if ((colonIndex < 1) || (colonIndex == (fieldLine.length() - 1)))
        continue;
      String key = fieldLine.substring(0, colonIndex).toLowerCase();
      String value = fieldLine.substring(colonIndex + 1);

      if (key.equals("next")) {
        nextConnector = FlowItem.parseConnector(value, "NextConnector");
      } else if (key.equals("met")) {
        // Keys are lowercased first, so "MET" and "met" both set the flag.
        metricsEnabled = AppDefinition.parseYesNo(value, true);
      }
    }
    return true;
  }

  @Override
  public boolean execute(ClientSession session, AppDefinition appDefinition) {
    final String tag = "QueueTransmit";

    boolean metrics = shouldLogMetric(appDefinition);
    Stopwatch stopwatch = new Stopwatch(metrics);

    int sRow=0;
    // The pending count is only sampled when metrics are on, because it is only used in the
    // metrics block.
    if(metrics)
      sRow = session.pendingCount;

    try {
      boolean result;
      try {
        Services.logger.resetProgress();

        result =session.sendPendingRecords();

        Services.logger.endProgress();
      } catch (Exception e) {
        session.addErrorLine(e.getMessage());
        return false;
      } finally {
        Services.logger.endProgress();
      }
      // The token advances even when sendPendingRecords returns false, and that result is passed
      // back to the caller.
      session.clientState.token = getNextLabel();
      return result;
    } finally {
      if(metrics) {
        long time = stopwatch.elapsedMillis();
        // The rows figure is the drop in pending records. For example, 10 pending before and 3
        // after logs 7.
        Log.d(tag, "Exec time is " + time + "Number of rows is " + (sRow - session.pendingCount));
        Metrics.writeAppItemRecord(ActionType.QueueTransmit, "QueueTransmit",null, String.valueOf(sRow - session.pendingCount), String.valueOf(time), null);
      }
    }
  }

  @Override
  public boolean validate(ClientSession session, ArrayList<String> lines) {
    return true;
  }
}
