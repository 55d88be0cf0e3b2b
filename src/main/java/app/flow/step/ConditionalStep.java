/*
 * A flow step that branches on a numeric formula. load takes the condition and the true and false
 * connectors from "key:value" lines. render parses the condition into evaluator and returns any
 * parse, result-type or connector-reference errors as text. execute evaluates that same parsed
 * formula and writes the chosen connector label to session.clientState.token, parsing first only
 * if render has not already filled evaluator. evaluation keeps the last formula and outcome for
 * getDetail.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.StringUtils;

import java.util.ArrayList;

public final class ConditionalStep extends FlowItem {
  private String condition;
  private StringPair trueConnector;
  private StringPair falseConnector;
  private String evaluation = "";

  /**
   * Holds the parsed condition. render fills it, and execute reuses it instead of parsing again.
   */
  private ItemHolder evaluator = new ItemHolder();

  public ConditionalStep(String itemId, String itemName) {
    super(itemId, itemName);
  }

  /**
   * Returns an empty label when no "false" line was loaded, so the reference check and execute
   * never read a null connector.
   */
  private String getFalseLabel() {
    if (falseConnector == null)
      return "";

    return falseConnector.label;
  }

  private String getTrueLabel() {
    if (trueConnector == null)
      return "";

    return trueConnector.label;
  }

  @Override
  public String render(AppDefinition app, String context, String location, int subroutine) {
    IntHolder errorPos = new IntHolder();
    IntHolder errorLen = new IntHolder();
    StringBuilder builder = new StringBuilder();

    // If the condition fails to parse, errorPos and errorLen receive the error position and length for
    // the message.
    int err = FormulaParser.parseCore(app, condition, null, evaluator, errorPos, errorLen);
    if (err != 0) {
      AppDefinition.appendFormulaError(builder, context, location, getTypeName(), getName(), Messages.getString("FormulaCondition"), err, condition, errorPos.value, errorLen.value);
    } else if (evaluator.item.getResultType() != Value.NUMBER) {
      // the condition has to give a numeric result
      AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), Messages.getString("ValidErr_CondWrongType"));
    }

    // Both branches are checked whatever the formula outcome, so a single render reports every
    // fault at once.
    AppDefinition.validateItemReference(app, builder, context, location, getTypeName(), getName(), getTrueLabel(), Messages.getString("NextItem_True"), subroutine);
    AppDefinition.validateItemReference(app, builder, context, location, getTypeName(), getName(), getFalseLabel(), Messages.getString("NextItem_False"), subroutine);
    return builder.toString();
  }

  @Override
  public String getTypeName() {
    return "ConditionalIf";
  }

  @Override
  public String getDetail() {
    return evaluation;
  }

  @Override
  public boolean load(ClientSession session, ArrayList<String> lines) {
    int i;
    int colonIndex;

    for (i = 0; i < lines.size(); i++) {
      String fieldLine = lines.get(i);

      colonIndex = fieldLine.indexOf(':');

      if (colonIndex <= -1)
        continue;

      String key = fieldLine.substring(0, colonIndex);
      String value = fieldLine.substring(colonIndex + 1);

      if (key.toLowerCase().equals("cond")) {
        // The condition text is stored unquoted. Parsing waits until render or execute.
        condition = AppDefinition.unquote(value);
      } else if (key.toLowerCase().equals("true")) {
        trueConnector = FlowItem.parseConnector(value, "TrueConnector");

      } else if (key.toLowerCase().equals("false")) {
        falseConnector = FlowItem.parseConnector(value, "FalseConnector");
      }
    }
    return true;
  }

  @Override
  public boolean execute(ClientSession session, AppDefinition appDefinition) {
    PageHolder result = new PageHolder();

    if (evaluator.item == null)
      FormulaParser.parse(appDefinition, condition, null, evaluator);

    // When calculation fails, the token is left unchanged and false tells the caller the step did
    // not finish.
    if (evaluator.item.calculate(session, result) != 0) {
      session.addErrorLine(StringUtils.formatString(Messages.getString(0, "EvalFormulaErr"), Messages.getString(0, "FormulaCondition")));
      return false;
    }

    // Any non-zero number counts as true. For example, 2.5 or -1 gives "True" and only 0.0 gives
    // "False", the same test used to pick the branch below.
    evaluation = String.format("Conditional Formula [%s];Conditional Result [%s]", condition, result.page.number != 0.0 ? "True" : "False");

    if (result.page.number == 0.0) {
      session.clientState.token = getFalseLabel();
    } else {
      session.clientState.token = getTrueLabel();
    }

    return true;
  }

  @Override
  public boolean validate(ClientSession session, ArrayList<String> lines) {
    return true;
  }

}
