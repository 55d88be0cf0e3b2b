/*
 * Defines a form control with one formula-driven property, a dashboard name: loadProperties reads
 * its raw text, checkFormulas parses it into the formula holder and reports parse or type errors,
 * and applyColors evaluates the held formula per session and publishes the result under the
 * control name plus ".DashboardName".
 */
package app.form.controls;

import app.engine.AppDefinition;
import app.flow.step.ItemBase;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.StringUtils;

import java.util.ArrayList;

/**
 * Analytics view control
 */
public final class AnalyticsView extends ItemBase {
  private String dashboardName;
  private ItemHolder formula;
  
  public AnalyticsView() {
    new ItemHolder();
    formula = new ItemHolder();
    properties.add(new ControlProperty("DashboardName", 6, 0));
  }
  
  @Override
  public boolean applyColors(ClientSession session) {
    PageHolder page = new PageHolder();
    // A failed evaluation returns false before anything is published and skips the base class
    // step.
    if (this.formula.item.calculate(session, page) != 0) {
      session.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"),
          StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"), "DashboardName")));
      return false;
    }
    session.clientState.handlers.put(name + ".DashboardName", page.page);
    return super.applyColors(session);
  }
  
  public String getDashboardName() {
    return this.dashboardName;
  }

  public void loadProperties(ArrayList<String> VctTags) {
    for (int i = 0; i < VctTags.size(); i++) {
      String itemString = VctTags.get(i);
      int iEq = itemString.indexOf(':');
      // Entries need a colon with text on both sides; for example ":x", "avdn" (iEq is -1) and
      // "avdn:" are all skipped.
      if (iEq < 1 || iEq == itemString.length() - 1) {
        continue; // skip over false entries
      }
      String tag  = itemString.substring(0, iEq);
      String data = itemString.substring(iEq + 1);

      // Only "avdn" is handled here; any other tag goes to the base class setProperty.
      if (tag.equals("avdn")) {
        dashboardName = AppDefinition.unquote(data);
      } else {
        setProperty(tag, data);
      }
    }
  }
  
  @Override
  public String checkFormulas(AppDefinition app, String sectionName) {
    StringBuilder sbRet = new StringBuilder();
    IntHolder start = new IntHolder();
    IntHolder end = new IntHolder();
    int result;
    result = FormulaParser.parseCore(app, this.dashboardName, null, formula, start, end);
    // Status 1 means the parser left its item in the app's evaluation context, which is taken into
    // the holder; other nonzero codes are reported with the start and end positions the parser
    // filled in, and 0 leads to a check that the result is text.
    if (result == 1) {
      this.formula.item = app.evalContext.item;
    } else if (result != 0) {
      AppDefinition.appendFormulaError(sbRet, sectionName, "",
          this.getKind(), this.name, StringUtils.formatString(Messages.get("FormulaSpecProperty"), "DashboardName"),
          result, this.dashboardName, start.value, end.value);
    } else if (this.formula.item.getResultType() != Value.TEXT) {
      String errMsg;
      String args[] = new String[2];
      args[0] = StringUtils.formatString(Messages.get("FormulaSpecProperty"), "DashboardName");
      args[1] = Messages.get("TypeString");
      args[1] = Messages.get("TypeString");
      errMsg = StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), args);
      AppDefinition.appendValidationError(sbRet, sectionName, "",
          this.getKind(), this.name, errMsg);
    }
    String tmp = super.checkFormulas(app, sectionName);
    // Base-class messages follow this control's own, separated by a newline only when both parts
    // are non-empty.
    if (!StringUtils.isEmpty(tmp)) {
      if (sbRet.length() > 0) {
        sbRet.append('\n');
      }
      sbRet.append(tmp);
    }
    return sbRet.toString();
  }
  
  @Override
  public String getKind() { 
    return "FCAnalyticsView";
  }
}
