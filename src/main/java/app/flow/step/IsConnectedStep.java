/*
 * Flow step that pings the server for the current user and branches on the outcome. load reads the
 * true and false connectors and the ttc flag. execute runs the ping with the session's pinging
 * flag raised and the client timeout temporarily replaced. It then writes the true or false target
 * into the session's state token and records a message that getDetail returns. render validates
 * both targets.
 */
package app.flow.step;

import app.comm.status.ServerStatus;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.Services;

import java.util.ArrayList;

public final class IsConnectedStep extends FlowItem {
  public IsConnectedStep(String itemId, String itemName) {
    super(itemId, itemName);
  }

  private StringPair trueConnector;
  private StringPair falseConnector;

  private String message = "";
  /**
   * Passed as both of the first two arguments to pingCurrentUser.
   */
  private boolean ttcEnabled = false;

  private String getFalseTarget() {
    return (falseConnector == null ? "" : falseConnector.label);
  }

  private String getTrueTarget() {
    return (trueConnector == null ? "" : trueConnector.label);
  }

  @Override
  public String render(AppDefinition appDef, String context, String location, int subroutine) {
    StringBuilder buf = new StringBuilder();
    AppDefinition.validateItemReference(appDef, buf, context, location, getTypeName(), getName(), getTrueTarget(), Messages.get("NextItem_True"), subroutine);
    AppDefinition.validateItemReference(appDef, buf, context, location, getTypeName(), getName(), getFalseTarget(), Messages.get("NextItem_False"), subroutine);
    return buf.toString();
  }

  @Override
  public String getDetail() {
    return message;
  }

  @Override
  public boolean load(ClientSession session, ArrayList<String> itemStrings) {
    for (int i = 0; i < itemStrings.size(); ++i) {
      String item = itemStrings.get(i);
      int colonPos = item.indexOf(':');
      // Unlike the sibling steps, any colon position is accepted, so an empty name or value still
      // reaches the name checks.
      if (colonPos > -1) {
        String name = item.substring(0, colonPos);
        String value = item.substring(colonPos + 1);

        if (name.toLowerCase().equals("true"))
          trueConnector = FlowItem.parseConnector(value, "TrueConnector");
        else if (name.toLowerCase().equals("false"))
          falseConnector = FlowItem.parseConnector(value, "FalseConnector");
        else if (name.toLowerCase().equals("ttc")) {
          ttcEnabled = AppDefinition.parseYesNo(value, false);
        }
      }
    }
    return true;
  }

  @Override
  public boolean execute(ClientSession session, AppDefinition appDef) {
    StringBuilder errorMsgOut = new StringBuilder();

    // The previous pinging flag is saved and put back afterwards, so a caller that was already
    // pinging keeps its value.
    boolean oldWithinPing = session.pinging;
    session.pinging = true;

    int oldTimeout = Services.client.getTimeout();
    Services.client.setTimeoutSeconds(5000);

    ServerStatus status = session.pingCurrentUser(ttcEnabled, ttcEnabled, errorMsgOut);
    Services.client.setTimeoutSeconds(oldTimeout);
    session.pinging = oldWithinPing;

    // Only an OK status takes the true branch; any other status also disconnects the client before
    // routing to the false target. Either way execute returns true, because the branch is carried
    // by the token.
    if (status == ServerStatus.OK) {
      message = String.format("IsConnected Ping Result [%s]", status.getCode());
      session.clientState.token = getTrueTarget();
    } else {
      message = String.format("IsConnected PerformPing failed: %s", errorMsgOut.toString());
      Services.client.disconnect();
      session.clientState.token = getFalseTarget();
    }
    return true;
  }

  @Override
  public boolean validate(ClientSession session, ArrayList<String> itemStrings) {
    return true;
  }

  @Override
  public String getTypeName() {
    return "IsConnected";
  }
}
