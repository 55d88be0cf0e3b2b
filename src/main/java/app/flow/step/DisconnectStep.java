/*
 * Flow step that drops the client's server connection and then routes the flow to its single
 * "next" connector. load fills the connector from "name:value" strings. execute disconnects and
 * writes the target label into the session's state token. render checks that target through the
 * shared item-reference validation.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;
import app.marker.Messages;

import java.util.ArrayList;

public final class DisconnectStep extends FlowItem {
  public DisconnectStep(String itemId, String itemName) {
    super(itemId, itemName);
  }

  /**
   * Null until load sees a "next" entry; until then getNextTarget yields the empty string.
   */
  private StringPair nextConnector;

  @Override
  public boolean load(ClientSession session, ArrayList<String> itemStrings) {
    for (int i = 0; i < itemStrings.size(); ++i) {
      String item = itemStrings.get(i);
      int colonPos = item.indexOf(':');
      // Skips entries whose colon is first or last, so both name and value are non-empty; a
      // repeated "next" entry keeps the last one.
      if (colonPos >= 1 && colonPos != item.length() - 1) {
        String name = item.substring(0, colonPos).toLowerCase();
        String value = item.substring(colonPos + 1);
        if (name.equals("next"))
          nextConnector = FlowItem.parseConnector(value, "NextConnector");
      }
    }
    return true;
  }

  public String getNextTarget() {
    return (nextConnector == null ? "" : nextConnector.label);
  }

  @Override
  public boolean execute(ClientSession session, AppDefinition appDef) {
    session.client.disconnect();
    session.clientState.token = getNextTarget();
    return true;
  }

  @Override
  public String render(AppDefinition appDef, String context, String location, int subroutine) {
    StringBuilder buf = new StringBuilder();
    AppDefinition.validateItemReference(appDef, buf, context, location, getTypeName(), getName(), getNextTarget(), Messages.get("NextItem_Next"), subroutine);
    return buf.toString();
  }

  @Override
  public boolean validate(ClientSession session, ArrayList<String> itemStrings) {
    return false;
  }

  @Override
  public String getTypeName() {
    return "DisconnectFromServer";
  }

  @Override
  public String getDetail() {
    return "";
  }
}
