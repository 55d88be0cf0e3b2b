/*
 * Flow step that clears a table's record set through its empty call and then continues to its next
 * connector. load reads the table id and connector. render confirms that the id names an existing
 * table item and that the next target exists. execute looks up the live record set, checks it in a
 * fixed order, empties it and writes the next target into the session's state token.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.ObjectHolder;
import app.util.StringHolder;
import app.util.StringUtils;

import java.util.ArrayList;

public final class TableClearStep extends FlowItem {
  public TableClearStep(String itemId, String itemName) {
    super(itemId, itemName);
  }

  private String tableId;
  private StringPair nextConnector;

  private String getNextTarget() {
    return (nextConnector == null ? "" : nextConnector.label);
  }

  @Override
  public String render(AppDefinition appDef, String context, String location, int subroutine) {
    StringBuilder builder = new StringBuilder();
    if (StringUtils.isEmpty(tableId)) {
      AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), Messages.get("ValidErr_DataSourceNotDefined"));
    } else {
      // The whole id is looked up as a handle; unlike RecordNextStep there is no dot-separated
      // field path.
      FlowItem item = appDef.items.findByHandle(tableId);

      if (item == null) {
        AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), StringUtils.formatString(Messages.get("ValidErr_ItemDoesNotExist"), tableId));
      } else if (! (item instanceof TableItem)) {
        AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), StringUtils.format(Messages.get("ValidErr_ItemNotOneItem"), new String[] {tableId, "Table"}));
      }
    }
    AppDefinition.validateItemReference(appDef, builder, context, location, getTypeName(), getName(), getNextTarget(), Messages.get("NextItem_Next"), subroutine);
    return builder.toString();
  }

  @Override
  public String getDetail() {
    return String.format("Table ID [%s];", tableId);
  }

  @Override
  public boolean load(ClientSession session, ArrayList<String> itemStrings) {
    for (int i = 0; i < itemStrings.size(); ++i) {
      String item = itemStrings.get(i);
      int colonPos = item.indexOf(':');
      // Entries need a non-empty name and value; only "ds" and "next" are used, and a repeat keeps
      // the last value.
      if (colonPos >= 1 && colonPos != item.length() - 1) {
        String name = item.substring(0, colonPos).toLowerCase();
        String value = item.substring(colonPos + 1);
        if (name.equals("ds"))
          tableId = value;
        else if (name.equals("next"))
          nextConnector = FlowItem.parseConnector(value, "NextConnector");
      }
    }
    return true;
  }

  @Override
  public boolean execute(ClientSession session, AppDefinition appDef) {
    ObjectHolder objHolder = new ObjectHolder();
    StringHolder keyHolder = new StringHolder();
    // Checks run in order: lookup result, owning item is a table, no key returned, set open. Each
    // failure adds its own error line and returns false before anything is emptied.
    RecordSet set = RecordSet.lookupRecordSet(session, tableId, objHolder, keyHolder);

    if (set == null) {
      session.addErrorLine(StringUtils.formatString(Messages.get(0, "InvalidRecSet"), tableId));
      return false;
    }
    if (! (objHolder.value instanceof TableItem)) {
      session.addErrorLine(StringUtils.formatString(Messages.get(0, "ItemNotATable"), tableId));
      return false;
    }
    if (!StringUtils.isEmpty(keyHolder.value)) {
      session.addErrorLine(StringUtils.formatString(Messages.get(0, "InvalidRecSet"), tableId));
      return false;
    }
    if (!set.isOpen()) {
      session.addErrorLine(StringUtils.formatString(Messages.get(0, "RecordSetNotOpen"), tableId));
      return false;
    }
    // Only a successful empty moves the flow on; if empty reports failure, execute returns false
    // without an error line and leaves the token unchanged.
    if (set.empty(session)) {
      session.clientState.token = getNextTarget();
      return true;
    }
    return false;
  }

  @Override
  public boolean validate(ClientSession session, ArrayList<String> itemStrings) {
    return true;
  }

  @Override
  public String getTypeName() {
    return "TableClear";
  }
}
