/*
 * Flow step that advances a record set to the next record matching a status character and branches
 * on whether one was found. load reads the data-source id, cursor mode, status, connectors and
 * metrics flag. render checks that the id names a download, query or table item, optionally
 * followed by a field path, and that both targets exist. execute looks up the live record set,
 * resolves the status character, calls findNext and writes the next or no-data target into the
 * session's state token, timing the run for metrics.
 */
package app.flow.step;

import android.util.Log;

import app.device.ActionType;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.ItemHolder;
import app.util.ObjectHolder;
import app.util.Stopwatch;
import app.util.StateHolder;
import app.util.StringHolder;
import app.util.StringUtils;

import com.brinetia.mobileclient.shared.metrics.Metrics;

import java.util.ArrayList;

public final class RecordNextStep extends FlowItem {
  public RecordNextStep(String itemId, String itemName) {
    super(itemId, itemName);
  }

  /**
   * Either an item handle or a handle followed by a dot and a field path, such as "Orders.Lines".
   */
  private String dataSourceId;
  /**
   * 0 for value "b" and 1 for "n"; any other value leaves the current setting.
   */
  private int cursorType = 0;
  /**
   * A one-character value is used as the status directly; anything longer is parsed and evaluated
   * as a formula at execute time.
   */
  private String recordStatus = String.valueOf('*');

  private StringPair nextConnector;
  private StringPair noDataConnector;

  private String getNextTarget() {
    return (nextConnector == null ? "" : nextConnector.label);
  }

  private String getNoDataTarget() {
    return (noDataConnector == null ? "" : noDataConnector.label);
  }

  @Override
  public String render(AppDefinition appDef, String context, String location, int subroutine) {
    StringBuilder builder = new StringBuilder();
    if (StringUtils.isEmpty(dataSourceId))
      AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), Messages.get("ValidErr_DataSourceNotDefined"));
    else {
      String first;
      // Only the text before the first dot is looked up as an item; for "Orders.Lines" that is
      // "Orders", and the path "Lines" is resolved below.
      int endPos = dataSourceId.indexOf('.');
      if (endPos == -1)
        first = dataSourceId;
      else {
        first = dataSourceId.substring(0, endPos);
      }
      ColumnSet currentLayout = null;
      FlowItem ds = appDef.items.findByHandle(first);

      if (ds == null) {
        AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), Messages.get("ValidErr_DataSourceUnrecognized"));
      } else {
        if (ds instanceof DownloadCommand)
          currentLayout = ((DownloadCommand) ds).columns;
        else if (ds instanceof QuerySource)
          currentLayout = ((QuerySource) ds).columns;
        else if (ds instanceof TableItem)
          currentLayout = ((TableItem) ds).fieldList;
        else {
          AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), Messages.get("ValidErr_DataSourceNotDataSource"));
        }

        // The path is checked only when a dot was present and the item supplied a layout; a
        // resolved state whose type is not 3 is reported as not a data source.
        if (currentLayout != null && endPos > -1) {
          StateHolder holder = new StateHolder();
          if (!currentLayout.resolveFieldPath(dataSourceId.substring(endPos + 1), holder)) {
            AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), Messages.get("ValidErr_DataSourceUnrecognized"));
          }
          if (holder.state != null && holder.state.type != 3)
            AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), Messages.get("ValidErr_DataSourceNotDataSource"));
        }
      }
    }
    AppDefinition.checkStatusChar(appDef, builder, context, location, getTypeName(), getName(), recordStatus, Messages.get("FormulaStatusCharacter"), true);
    AppDefinition.validateItemReference(appDef, builder, context, location, getTypeName(), getName(), getNextTarget(), Messages.get("NextItem_Next"), subroutine);
    AppDefinition.validateItemReference(appDef, builder, context, location, getTypeName(), getName(), getNoDataTarget(), Messages.get("NextItem_NoData"), subroutine);
    return builder.toString();
  }

  @Override
  public String getDetail() {
    return String.format("Source Id[%s];Record Status[%s];Cursor Type [%d];", dataSourceId, recordStatus, cursorType);
  }

  @Override
  public boolean load(ClientSession session, ArrayList<String> itemStrings) {
    for (int i = 0; i < itemStrings.size(); ++i) {
      String item = itemStrings.get(i);
      int colonPos = item.indexOf(':');
      // Entries need a non-empty name and value; names are matched case-insensitively and the
      // value keeps its case.
      if (colonPos >= 1 && colonPos != item.length() - 1) {
        String name = item.substring(0, colonPos).toLowerCase();
        String value = item.substring(colonPos + 1);

        if (name.equals("ds")) {
          dataSourceId = value;
        } else if (name.equals("c")) {
          if (value.equals("b"))
            cursorType = 0;
          else if (value.equals("n"))
            cursorType = 1;
        } else if (name.equals("st")) {
          recordStatus = AppDefinition.unquote(value);
        } else if (name.equals("next")) {
          nextConnector = FlowItem.parseConnector(value, "NextConnector");
        } else if (name.equals("nodnext")) {
          noDataConnector = FlowItem.parseConnector(value, "NoDataConnector");
        } else if (name.equals("met")) {
          metricsEnabled = AppDefinition.parseYesNo(value, true);
        }
      }
    }
    return true;
  }

  @Override
  public boolean execute(ClientSession session, AppDefinition appDef) {
    boolean within_metrics = shouldLogMetric(appDef);
    // The stopwatch and the finally block below cover every exit path, including the early false
    // returns, so metrics are written whenever shouldLogMetric was true.
    Stopwatch sw = new Stopwatch(within_metrics);

    try {
      StringHolder keyHolder = new StringHolder();
      ItemHolder statusHolder = new ItemHolder();
      ObjectHolder objHolder = new ObjectHolder();
      RecordSet set = RecordSet.lookupRecordSet(session, dataSourceId, objHolder, keyHolder);
      if (set == null) {
        session.addErrorLine(StringUtils.formatString(Messages.get(0, "InvalidRecSet"), dataSourceId));
        return false;
      }
      // A non-empty key from the lookup is rejected with the same invalid-record-set error as a
      // failed lookup.
      if (!StringUtils.isEmpty(keyHolder.value)) {
        session.addErrorLine(StringUtils.formatString(Messages.get(0, "InvalidRecSet"), dataSourceId));
        return false;
      }

      // A closed record set is not an error: the step routes to the no-data target.
      if (!set.isOpen()) {
        session.clientState.token = getNoDataTarget();
        return true;
      }

      char statusChar;
      if (recordStatus.length() == 1)
        statusChar = recordStatus.charAt(0);
      else {
        // cache the parsed status formula per item
        String cacheKey = getLabel() + "+s*";
        if (session.clientState.passwordErrors.containsKey(cacheKey)) {
          statusHolder.item = session.clientState.passwordErrors.get(cacheKey);
        } else {
          FormulaParser.parseAndReport(session, appDef, recordStatus, null, statusHolder);
          session.clientState.passwordErrors.put(cacheKey, statusHolder.item);
        }
        // A non-zero result from calculate counts as an evaluation failure, and the result text
        // must be exactly one character to serve as the status.
        if (statusHolder.item.calculate(session) != 0) {
          session.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"), Messages.get(0, "FormulaStatusCharacter")));
          return false;
        }
        if (statusHolder.item.getText().length() != 1) {
          session.addErrorLine(StringUtils.formatString(Messages.get(0, "ValidErr_StatusCharBadData"), Messages.get(0, "FormulaStatusCharacter")));
          return false;
        }
        statusChar = statusHolder.item.getText().charAt(0);
      }
      RecordSet.ResultCode code = set.findNext(session, cursorType, statusChar);

      // found goes to the next target and notFound to no-data; fileError returns false with no
      // error line added here, and any other code leaves the token unchanged and returns true.
      switch (code) {
      case found:
        session.clientState.token = getNextTarget();
        break;
      case notFound:
        session.clientState.token = getNoDataTarget();
        break;
      case fileError:
        return false;
      default:
        break;
      }
    } finally {
      if (within_metrics) {
        long elapsedTime = sw.elapsedMillis();
        Log.d("RecordNext", "Exec time is " + elapsedTime);
        Metrics.writeAppItemRecord(ActionType.RecordNext, AppDefinition.unquote(getName()), null, null, String.valueOf(elapsedTime), null);
      }
    }
    return true;
  }

  @Override
  public boolean validate(ClientSession session, ArrayList<String> itemStrings) {
    return true;
  }

  @Override
  public String getTypeName() {
    return "RecordNext";
  }
}
