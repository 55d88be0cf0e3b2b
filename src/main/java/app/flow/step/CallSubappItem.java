/*
 * Sets up a flow step that calls a subapp. load reads the subapp id, version, parameter formulas
 * and next connector from "key:value" lines. validate adds return-code routes from "rcl" lines.
 * execute evaluates every parameter formula, caching each parsed formula in
 * session.clientState.passwordErrors, and only then puts this item, the subapp id and load mode
 * 's' on the session. When a return code comes back, route picks the target whose code matches
 * session.returnCode, or falls back to the next connector. render checks the return-code list and
 * every referenced item and returns the collected validation messages.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.ItemHolder;
import app.util.StringHolder;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CallSubappItem
  extends FlowItem
{
  /**
   * Set only by load from a "ver" line; nothing else in this class reads it.
   */
  protected String version;
  protected StringPair next;
  /**
   * Subapp id; it goes to session.appRef and into parameter error messages.
   */
  protected String ssid = "";
  /**
   * Maps a parameter name to its unquoted formula text, filled from "parm" lines.
   */
  public HashMap<String, String> parameters = new HashMap<>();
  /**
   * Return-code routes added by validate in line order; route uses the first match, so order
   * matters when codes repeat.
   */
  public ArrayList<StringPair> retCodes = new ArrayList<>();
  
  public CallSubappItem(String itemId, String itemName)
  {
    super(itemId, itemName);
  }
  
  @Override
  public String getDetail()
  {
    return "";
  }
  
  /**
   * Gives the label of the next connector, or an empty string when no "next" line was loaded.
   */
  protected String getNextName()
  {
    StringPair connector = this.next;
    return connector == null ? "" : connector.label;
  }
  
  @Override
  public String getTypeName()
  {
    return "CallSubapp";
  }
  
  /**
   * Reads each "key:value" line, matching keys case-insensitively, and ignores unknown keys; any
   * exception is reported with the type name and label and makes the load fail.
   */
  @Override
  public boolean load(ClientSession session, ArrayList<String> lines)
  {
    int i = 0;
    try
    {
      while (i < lines.size())
      {
        String line = lines.get(i);
        int colon = line.indexOf(':');
        // Skips lines with no key or no value, so "ver:" and ":x" both leave fields unchanged.
        if ((colon >= 1) && (colon != line.length() - 1))
        {
          String key = line.substring(0, colon).toLowerCase();
          String value = line.substring(colon + 1);
          if (key.equals("ssid")) {
            this.ssid = value;
          } else if (key.equals("ver")) {
            this.version = value;
          } else if (key.equals("parm")) {
            // "name;formula"
            int semicolon = value.indexOf(';');
            // A semicolon at position 0 would mean an empty name, so "parm:;x" is dropped while
            // "parm:qty;1+1" stores qty mapped to "1+1".
            if (semicolon > 0)
            {
              String parameterName = value.substring(0, semicolon);
              String parameterFormula = AppDefinition.unquote(value.substring(semicolon + 1));
              this.parameters.put(parameterName, parameterFormula);
            }
          } else if (key.equals("next")) {
            this.next = FlowItem.parseConnector(value, "NextConnector");
          }
        }
        i += 1;
      }
      return true;
    }
    catch (Exception e)
    {
      session.addErrorLine(e.getMessage());
      String[] args = { getTypeName(), getLabel() };
      session.addErrorLine(StringUtils.format(Messages.lookup(0, "LoadingItem2Param"), args));
    }
    return false;
  }
  
  /**
   * Puts the formula text stored for name, or null when there is none, into holder.value.
   */
  public boolean lookupParameter(String name, StringHolder holder)
  {
    boolean found;
    try
    {
      holder.value = this.parameters.get(name);
      found = true;
    }
    catch (Exception e)
    {
      holder.value = "";
      found = false;
    }
    return found;
  }
  
  @Override
  public boolean execute(ClientSession session, AppDefinition definition)
  {
    // One holder is reused for every parameter, and each iteration overwrites holder.item before
    // using it.
    ItemHolder holder = new ItemHolder();
    for (Map.Entry<String, String> entry : this.parameters.entrySet())
    {
      // parsed parameter formulas are cached per item and parameter name
      String cacheKey = getLabel() + "+" + entry.getKey();
      if (session.clientState.passwordErrors.containsKey(cacheKey))
      {
        holder.item = session.clientState.passwordErrors.get(cacheKey);
      }
      else
      {
        FormulaParser.parse(definition, entry.getValue(), null, holder);
        session.clientState.passwordErrors.put(cacheKey, holder.item);
      }
      // A nonzero result from calculate means the evaluation failed; the loop stops at the first
      // failure, so the session's payload, appRef and loadMode are not changed.
      if (holder.item.calculate(session) != 0)
      {
        String[] args = { entry.getKey(), this.ssid };
        session.addErrorLine(StringUtils.format(Messages.lookup(0, "EvalParameterErr"), args));
        return false;
      }
    }
    // Reached only after every parameter has evaluated, in the HashMap's iteration order.
    session.clientState.payload = this;
    session.appRef = this.ssid;
    session.loadMode = 's';
    return true;
  }
  
  @Override
  public String render(AppDefinition definition, String context, String location, int subroutine)
  {
    StringBuilder builder = new StringBuilder();
    // Counts how many routes share each return-code value, so that duplicates can be reported once
    // per value.
    HashMap<String, Integer> counts = new HashMap<>(this.retCodes.size());
    for (int i = 0; i < this.retCodes.size(); i++)
    {
      StringPair retCode = this.retCodes.get(i);
      if (counts.containsKey(retCode.getValue())) {
        counts.put(retCode.getValue(), new Integer(counts.get(retCode.getValue()).intValue() + 1));
      } else {
        counts.put(retCode.getValue(), new Integer(1));
      }
    }
    for (Map.Entry<String, Integer> entry : counts.entrySet())
    {
      // A code spelled exactly "Default" gets its own error, and its duplicate count is not
      // checked.
      if (entry.getKey().equals("Default"))
      {
        AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), StringUtils.formatString(Messages.get("ValidErr_RetCodeValueIsDefault"), entry.getKey()));
        continue;
      }
      // For example, two routes that both use code "E1" produce one message that carries "E1" and
      // 2.
      if (entry.getValue().intValue() > 1)
      {
        String[] args = { entry.getKey(), String.valueOf(entry.getValue().intValue()) };
        AppDefinition.appendValidationError(builder, context, location, getTypeName(), getName(), StringUtils.format(Messages.get("ValidErr_RetCodeValueMultiRef"), args));
      }
    }
    AppDefinition.validateItemReference(definition, builder, context, location, getTypeName(), getName(), getNextName(), Messages.get("NextItem_Next"), subroutine);
    // Route targets are checked only when the "NextItem_RetCode" message exists.
    if (Messages.contains(0, "NextItem_RetCode")) {
      for (int i = 0; i < this.retCodes.size(); i++)
      {
        StringPair retCode = this.retCodes.get(i);
        AppDefinition.validateItemReference(definition, builder, context, location, getTypeName(), getName(), retCode.label, StringUtils.formatString(Messages.get("NextItem_RetCode"), retCode.getValue()), subroutine);
      }
    }
    return builder.toString();
  }
  
  /**
   * Sets the session token to the label of the first route whose code equals session.returnCode,
   * otherwise to the next connector; returnCode is cleared on both paths so the same code is not
   * routed twice.
   */
  public void route(ClientSession session)
  {
    int i = 0;
    while (i < this.retCodes.size())
    {
      StringPair retCode = this.retCodes.get(i);
      if (retCode.getValue().equals(session.returnCode))
      {
        session.clientState.token = retCode.label;
        session.returnCode = "";
        return;
      }
      i += 1;
    }
    session.clientState.token = getNextName();
    session.returnCode = "";
  }
  
  @Override
  public boolean validate(ClientSession session, ArrayList<String> lines)
  {
    ArrayList<String> fields = new ArrayList<>();
    for (int i = 0; i < lines.size(); i++)
    {
      String line = lines.get(i);
      int colon = line.indexOf(':');
      if ((colon >= 1) && (colon != line.length() - 1))
      {
        String key = line.substring(0, colon).toLowerCase();
        String value = line.substring(colon + 1);
        if (key.equals("rcl"))
        {
          try
          {
            fields = AppDefinition.splitFields(value, ';');
          }
          catch (Exception e)
          {
            // the line is reported and no entry is added for it
            session.addErrorLine(e.getMessage());
            fields = new ArrayList<>();
          }
          String target = "";
          String code = "";
          for (int j = 0; j < fields.size(); j++)
          {
            String field = fields.get(j);
            int tilde = field.indexOf('~');
            // Each field is "key~value"; for example, "n~OK;t~Done" gives the code OK, unquoted,
            // and the target Done.
            if ((tilde >= 1) && (tilde != field.length() - 1))
            {
              String fieldKey = field.substring(0, tilde).toLowerCase();
              String fieldValue = field.substring(tilde + 1);
              if (fieldKey.equals("n")) {
                code = AppDefinition.unquote(fieldValue);
              } else if (fieldKey.equals("t")) {
                target = fieldValue;
              }
            }
          }
          // A route without a "t" field is dropped, while a missing "n" field leaves the code as
          // an empty string.
          if (!StringUtils.isEmpty(target)) {
            this.retCodes.add(new StringPair(code, null, target));
          }
        }
      }
    }
    return true;
  }
}
