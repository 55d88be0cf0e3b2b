/*
 * Flow step that passes a timeout, an accuracy setting and a cancel flag to session.showList and
 * routes by the status code it returns. load fills these settings and up to five connectors from
 * name:value lines. render checks the settings and each target that the settings make reachable.
 * execute turns the status into a connector label in the session token and records timing metrics
 * when they are enabled.
 */
package app.flow.step;

import android.util.Log;

import app.device.ActionType;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.Stopwatch;
import com.brinetia.mobileclient.shared.metrics.Metrics;

import java.util.ArrayList;

public final class LocationCaptureStep extends FlowItem {

  /**
   * Read from the ti line. When it stays 0 and no cancel connector is loaded, render reports an
   * error; a positive value makes render check the timeout target.
   */
  private int timeoutSeconds=0;
  private GpsAccuracy accuracy = GpsAccuracy.getDefault();

  /**
   * Set only when a cancel line is loaded; passed to showList and used to decide whether render
   * checks the cancel target.
   */
  private boolean hasCancel=false;
  private StringPair cancelConnector;

  private StringPair nextConnector;
  private StringPair timeoutConnector;
  private StringPair errorConnector;

  /**
   * Set only by an unsup line; render checks the unsupported target only when it is true.
   */
  private boolean hasUnsupported=false;
  private StringPair unsupportedConnector;

  public LocationCaptureStep(String itemId, String itemName) {
    super(itemId, itemName);
  }

  /**
   * Always returns an empty string.
   */
  public String getDetail() {

    String detail;

    detail = "";
    return detail;
  }

  public String getTypeName() {
    return "LocationCapture";
  }

  /**
   * Uses the same first-colon split as the other steps and skips lines with an empty key or value.
   * A non-numeric ti value makes Integer.valueOf throw NumberFormatException, which ends the load.
   * A repeated key keeps its last value.
   */
  public boolean load(ClientSession session, ArrayList<String> loadLines) {

    for (int index = 0; index < loadLines.size(); index++) {

      String line = loadLines.get(index);

      int x = line.indexOf(':');
      if ((x < 1) || (x == line.length() - 1)) {
          continue;
      }

      String name = line.substring(0, x).toLowerCase();
      String value = line.substring(x + 1);

      if (name.equals("ti"))
      {
        this.timeoutSeconds = Integer.valueOf(value).intValue();
      }
      else if (name.equals("ac"))
      {
        this.accuracy = GpsAccuracy.parse(value);
      }
      else if (name.equals("next"))
      {
        this.nextConnector = FlowItem.parseConnector(value, "NextConnector");
      }
      else if (name.equals("tib"))
      {
        this.timeoutConnector = FlowItem.parseConnector(value, "TimeoutConnector");
      }
      else if (name.equals("errnext"))
      {
        this.errorConnector = FlowItem.parseConnector(value, "OnErrorConnector");
      }
      else if (name.equals("cancel"))
      {
        this.cancelConnector = FlowItem.parseConnector(value, "CancelConnector");
        this.hasCancel = true;
      }
      else if (name.equals("unsup"))
      {
        this.unsupportedConnector = FlowItem.parseConnector(value, "UnsupportedConnector");
        this.hasUnsupported = true;
      }
      else if (name.equals("met")) {
        this.metricsEnabled = AppDefinition.parseYesNo(value, true);
      }
    }
    return true;
  }

  public boolean execute(ClientSession session, AppDefinition appDef) {
    boolean logMetrics = shouldLogMetric(appDef);
    Stopwatch stopwatch = new Stopwatch(logMetrics);
    try
    {
      // Status 0 routes to next, 1 to timeout, 2 sets the LocationUnavailable message and routes
      // to error, and 3 routes to cancel. Any other value leaves the token as it was, and execute
      // still returns true.
      int locationStatus = session.showList(this.timeoutSeconds, this.accuracy, this.hasCancel);
      switch (locationStatus)
      {
      case 0:
        session.clientState.token = nextTarget();
        break;
      case 3:
        session.clientState.token = cancelTarget();
        break;
      case 1:
        session.clientState.token = timeoutTarget();
        break;
      case 2:
        session.clientState.statusMessage = Messages.getText("LocationUnavailable");
        session.clientState.token = errorTarget();
      }
    }
    finally {
      if (logMetrics) {
              long elapsedNanos = stopwatch.elapsedMillis();
              long execTime =elapsedNanos;
              Log.d("LocationCapture", "Exec time is " + execTime);

              Metrics.writeAppItemRecord(ActionType.LocationCapture, AppDefinition.unquote(getName()), null, null,  String.valueOf(execTime), null);
          }
    }
    return true;
  }

  /**
   * Reports a null accuracy. It also reports a timeout of 0 combined with no cancel connector: for
   * example, "ti:0" with no cancel line adds this error, while "ti:30" alone passes and then
   * requires a valid timeout target. The timeout, unsupported and cancel targets are checked only
   * when enabled; next and error are always checked.
   */
  public String render(AppDefinition appDef, String context, String location, int subroutine) {

    StringBuilder rendered = new StringBuilder();

         if(this.accuracy == null){
             String errorMessage = Messages.getText("ValidErr_AcuracyInvalid");
             AppDefinition.appendValidationError(rendered, context, location, getTypeName(), getName(), errorMessage);
         }
         if ((this.timeoutSeconds == 0) && (!this.hasCancel)){
      String errorMessage = Messages.getText("ValidErr_NoTimeoutOrCancel");
      AppDefinition.appendValidationError(rendered, context, location, getTypeName(), getName(), errorMessage);
    }

    if (this.timeoutSeconds > 0){
      AppDefinition.validateItemReference(appDef, rendered, context, location, getTypeName(), getName(), timeoutTarget(), Messages.getText("NextItem_Timeout"), subroutine);
    }

    if (this.hasUnsupported){
      AppDefinition.validateItemReference(appDef, rendered, context, location, getTypeName(), getName(), unsupportedTarget(), Messages.getText("NextItem_Unsupported"), subroutine);
    }

    if (this.hasCancel){
      AppDefinition.validateItemReference(appDef, rendered, context, location, getTypeName(), getName(), cancelTarget(), Messages.getText("NextItem_Cancel"), subroutine);
    }

    AppDefinition.validateItemReference(appDef, rendered, context, location, getTypeName(), getName(), nextTarget(), Messages.getText("NextItem_Next"), subroutine);
    AppDefinition.validateItemReference(appDef, rendered, context, location, getTypeName(), getName(), errorTarget(), Messages.getText("NextItem_CommErr"), subroutine);

    return rendered.toString();
  }

 public boolean validate(ClientSession session, ArrayList<String> fields) {
    return true;
  }

  /**
   * Each target helper returns its connector's label, or an empty string when that line was not
   * loaded.
   */
  private String cancelTarget() {
    return this.cancelConnector == null ? "" : this.cancelConnector.label;
  }
  private String nextTarget()
  {
    return this.nextConnector == null ? "" : this.nextConnector.label;
  }

  private String errorTarget() { return this.errorConnector == null ? "" : this.errorConnector.label; }

  private String timeoutTarget()
  {
    return this.timeoutConnector == null ? "" : this.timeoutConnector.label;
  }

  private String unsupportedTarget() {
    return this.unsupportedConnector == null ? "" : this.unsupportedConnector.label;
  }
}
