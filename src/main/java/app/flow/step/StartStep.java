/*
 * The entry step of a flow. It reads only a "next" connector from its field lines, render checks
 * that this reference resolves, and execute sets the session token to that connector's label so
 * that control passes to the named item.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;
import app.marker.Messages;

import java.util.ArrayList;

public class StartStep extends FlowItem {

  private StringPair nextConnector;


  public StartStep(String itemId, String itemName) {
    super(itemId, itemName);
  }

  @Override
  public String render(AppDefinition app, String context, String location, int subroutine) {
    StringBuilder builder = new StringBuilder();
    // The empty string from getNextLabel, when no "next" line was loaded, is what
    // validateItemReference receives here.
    AppDefinition.validateItemReference(app, builder, context, location, getTypeName(), getName(), getNextLabel(), Messages.getString("NextItem_Next"), subroutine);
    return builder.toString();
}

  @Override
  public String getTypeName() {
    return "Start";
  }

  /**
   * Protected so that subclasses can reach the same connector label. It returns "" instead of null
   * when the connector is missing.
   */
  protected String getNextLabel() {
    if (nextConnector == null) {
      return "";
    }
    return nextConnector.label;
  }

  @Override
  public String getDetail() {
    return "";
  }

  @Override
  public boolean load(ClientSession session, ArrayList<String> fieldStrings) {

    int i;

    for (i = 0; i < fieldStrings.size(); i++) {

      String fieldLine = fieldStrings.get(i);

      int colonIndex = fieldLine.indexOf(':');

      // this should have a line number and colon, but something more...
      if ((colonIndex < 1) || (colonIndex == (fieldLine.length() - 1))) {
        continue;
      }

      String key = fieldLine.substring(0, colonIndex).toLowerCase();
      String value = fieldLine.substring(colonIndex + 1);

        // The key is already lowercased, so "NEXT" also matches. Any other key is ignored.
        if (key.equals("next")) {
          nextConnector = FlowItem.parseConnector(value, "NextConnector");
        }
    }

    return true;
  }

  @Override
  public boolean execute(ClientSession session, AppDefinition definition) {
    // Reads the connector directly, so it depends on load having set nextConnector.
    session.clientState.token = nextConnector.label;
    return true;
  }

  @Override
  public boolean validate(ClientSession session, ArrayList<String> fieldStrings) {
    return true;
  }

  

}
