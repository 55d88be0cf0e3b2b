/*
 * A flow step that counts the records of a data source whose status matches a character and that
 * pass a filter formula, and stores the count as a Double in session properties under the
 * count-variable name. load reads the ds, cv, st, fltr, next and met keys. render validates each
 * of them and parses the filter into filterEvaluator. execute does not parse the filter itself; it
 * hands whatever render left in filterEvaluator to countRecords. The status may be a literal
 * single character or a formula that is evaluated at run time and must yield exactly one
 * character. Metrics, when enabled, record the count and the elapsed time.
 */
package app.flow.step;

import android.util.Log;

import app.device.ActionType;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.ObjectHolder;
import app.util.StateHolder;
import app.util.StringHolder;
import app.util.StringUtils;
import app.util.Stopwatch;
import com.brinetia.mobileclient.shared.metrics.Metrics;

import java.util.ArrayList;

public final class RecordCountStep extends FlowItem {

  private String dataSource;
  private String countVariable;
  private String statusCharacter;
  private StringPair nextConnector;
  private String filter;
  private String statusText = "";

  /**
   * Filled by render, either from the filter text or from the constant formula "1" when no filter
   * is set. execute reads it as is.
   */
  ItemHolder filterEvaluator = new ItemHolder();

  public RecordCountStep(String itemId, String itemName) {
    super(itemId, itemName);
  }

  private String getNextLabel() {
    if (nextConnector == null)
      return "";

    return nextConnector.label;
  }

  @Override
  public String render(AppDefinition appDefinition, String context, String location, int subroutine) {
    StringBuilder builder = new StringBuilder();
    IntHolder errorIndex = new IntHolder();
    IntHolder errorLength = new IntHolder();
    if (StringUtils.isEmpty(dataSource))
      AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), Messages.getString("ValidErr_DataSourceNotDefined"));
    else {
      // The handle is the part before the first dot, and anything after it is a field path. For
      // example, "Orders.Lines" looks up item "Orders" and then resolves "Lines" against its
      // columns, while plain "Orders" skips the path check.
      final int index = dataSource.indexOf('.');
      String name;
      if (index == -1)
        name = dataSource;
      else
        name = dataSource.substring(0, index);
      // Only download, query and table items supply a column set. Any other item kind is reported
      // as not a data source.
      FlowItem item = appDefinition.items.findByHandle(name);
      ColumnSet columns;
      if (item == null) {
        AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), Messages.getString("ValidErr_DataSourceUnrecognized"));
        columns = null;
      } else if (item instanceof DownloadCommand)
        columns = ((DownloadCommand) item).columns;
      else if (item instanceof QuerySource)
        columns = ((QuerySource) item).columns;
      else if (item instanceof TableItem)
        columns = ((TableItem) item).fieldList;
      else {
        AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), Messages.getString("ValidErr_DataSourceNotDataSource"));
        columns = null;
      }

      // The field path is resolved only when both the item gave columns and a dot was present.
      if ((columns != null) && (index > -1)) {
        StateHolder holder = new StateHolder();
        if (!columns.resolveFieldPath(dataSource.substring(index + 1), holder))
          AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), Messages.getString("ValidErr_DataSourceUnrecognized"));

        // Even a path that resolves is rejected when the resolved state's type is not 3.
        if (holder.state != null && holder.state.type != 3)
          AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), Messages.getString("ValidErr_DataSourceNotDataSource"));
      }
    }
    if (StringUtils.isEmpty(countVariable))
      AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), Messages.getString("ValidErr_CountVarNotDefined"));
    else {
      // The count variable is looked up by handle like any other flow item. Anything that is not a
      // VariableItem gets the wrong-item message.
      FlowItem item = appDefinition.items.findByHandle(countVariable);
      if (item == null)
        AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), Messages.getString("ValidErr_CountVarNotExist"));
      else if (item instanceof VariableItem) {
        // the count variable has to be numeric
        if (((VariableItem) item).dataType != 2)
          AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), Messages.getString("ValidErr_CountVarNotNumber"));
      } else {
        // The message names the variable and parameter kinds as the item kinds it expects.
        String[] parameters = new String[] { VariableItem.getKind(), ParameterItem.getKind() };
        AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), StringUtils.format(Messages.getString("ValidErr_CountVarWrongItem"), parameters));
      }
    }
    // The status character is checked here as well. The final true argument is passed as given.
    AppDefinition.checkStatusChar(appDefinition, builder, context, location, getTypeName(), getName(), statusCharacter, Messages.getString("FormulaStatusCharacter"), true);
    // An empty filter is parsed as the constant "1", so filterEvaluator still holds a formula for
    // execute.
    if (StringUtils.isEmpty(filter))
      FormulaParser.parseCore(appDefinition, "1", null, filterEvaluator, errorIndex, errorLength);
    else {
      int error = FormulaParser.parseCore(appDefinition, filter, null, filterEvaluator, errorIndex, errorLength);
      // A non-zero error reports the formula fault and skips the type check. A filter that parses
      // but is not numeric is reported separately.
      if (error != 0)
        AppDefinition.appendFormulaError(builder, context, location, getTypeName(), getName(), Messages.getString("FormulaFilter"), error, filter, errorIndex.value, errorLength.value);
      else if (filterEvaluator.item.getResultType() != Value.NUMBER) {
        String[] parameters = new String[] { Messages.getString("FormulaFilter"), Messages.getString("TypeNumber") };
        AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), StringUtils.format(Messages.getString("ValidErr_FormulaResWrongType"), parameters));
      }
    }
    AppDefinition.validateItemReference(appDefinition, builder, context, location, getTypeName(), getName(), getNextLabel(), Messages.getString("NextItem_Next"), subroutine);
    return builder.toString();
  }

  @Override
  public String getTypeName() {
    return "RecordCount";
  }

  @Override
  public String getDetail() {
    return statusText;
  }

  @Override
  public boolean load(ClientSession session, ArrayList<String> lines) {
    for (int counter = 0; counter < lines.size(); ++counter) {
      String line = lines.get(counter);
      int colonIndex = line.indexOf(':');
      // Lines with no colon, an empty key or an empty value are skipped. For example, "fltr:"
      // leaves the filter unset, and it is later treated as "1".
      if ((colonIndex < 1) || (colonIndex == (line.length() - 1)))
        continue;
      String key = line.substring(0, colonIndex).toLowerCase();
      String value = line.substring(colonIndex + 1);
      if (key.equals("ds"))
        dataSource = value;
      else if (key.equals("cv"))
        countVariable = value;
      else if (key.equals("st"))
        statusCharacter = AppDefinition.unquote(value);
      else if (key.equals("fltr"))
        filter = AppDefinition.unquote(value);
      else if (key.equals("next"))
        nextConnector = FlowItem.parseConnector(value, "NextConnector");
      else if (key.equals("met"))
        metricsEnabled = AppDefinition.parseYesNo(value, true);
    }
    // A missing status defaults to '*' so that execute always has a status string to test.
    if (StringUtils.isEmpty(statusCharacter))
      statusCharacter = String.valueOf('*');
    return true;
  }

  @Override
  public boolean execute(ClientSession session, AppDefinition appDefinition) {
    boolean metrics = shouldLogMetric(appDefinition);
    Stopwatch stopwatch = new Stopwatch(metrics);
    StringHolder errorText = new StringHolder();
    ObjectHolder formulaObject = new ObjectHolder();
    // Rebuilt on every run. For example, ds "Orders" and status "*" give "Source ID
    // [Orders];Record Status [*];".
    statusText = StringUtils.format("Source ID [{0}];Record Status [{1}];", new String[] { dataSource, statusCharacter });
    long count=0;

    try
    {
      RecordSet records = RecordSet.lookupRecordSet(session, dataSource, formulaObject, errorText);
      // A record set that is not open stores a count of 0 rather than failing, and the step still
      // advances to next.
      if (!records.isOpen())
        session.clientState.properties.put(countVariable, new Double(0.0F));
      else {
        char statusChar;
        ItemHolder statusCharHolder = new ItemHolder();
        // A one-character status is used literally. Longer text is treated as a formula.
        if (statusCharacter.length() == 1)
          statusChar = statusCharacter.charAt(0);
        else {
          // may not have been parsed
          Object cached = session.clientState.passwordErrors.get(getLabel());
          if (cached != null)
            statusCharHolder.item = (FormulaParser) cached;
          else {
            FormulaParser.parse(appDefinition, statusCharacter, null, statusCharHolder);
            session.clientState.passwordErrors.put(getLabel(), statusCharHolder.item);
          }

          if (statusCharHolder.item.calculate(session) != 0) {
            session.addErrorLine(StringUtils.formatString(Messages.getString(0, "EvalFormulaErr"), Messages.getString(0, "FormulaStatusCharacter")));
            return false;
          }

          // The formula must produce exactly one character. For example, "A" is accepted, while ""
          // or "AB" adds an error and returns false.
          if (statusCharHolder.item.getText().length() != 1) {
            session.addErrorLine(StringUtils.formatString(Messages.getString(0, "ValidErr_StatusCharBadData"), Messages.getString(0, "FormulaStatusCharacter")));
            return false;
          }

          // The evaluated status is appended to the detail text, so getDetail shows which
          // character was counted.
          statusText = StringUtils.format("{0} Count Result [{1}];", new String[] { statusText, statusCharHolder.item.getText() });
          statusChar = statusCharHolder.item.getText().charAt(0);
        }
        // The count is kept in the outer variable as well, so the finally block can report it.
        count = records.countRecords(statusChar, filterEvaluator.item);
        session.clientState.properties.put(countVariable, new Double(count));
      }
      // The token is set on both the open and the not-open paths. The early returns above leave it
      // unchanged.
      session.clientState.token = getNextLabel();
      return true;
    }
    finally
    {
      // Metrics are written even after an early false return, in which case the count reported is
      // still 0.
      if(metrics) {
        long time = stopwatch.elapsedMillis();
        Log.d("RecordCount", "Exec time is "+time);
        Metrics.writeAppItemRecord(ActionType.RecordCount, AppDefinition.unquote(getName()), null, String.valueOf(count), String.valueOf(time), null);
      }
    }
  }

  @Override
  public boolean validate(ClientSession session, ArrayList<String> lines) {
    return true;
  }

}
