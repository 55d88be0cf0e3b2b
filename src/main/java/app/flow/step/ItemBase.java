/*
 * Base for form controls that holds the properties shared by every control: name, layer, border
 * settings, alpha formula and two sets of dimensions. setProperty fills these from key/value
 * pairs. checkFormulas parses the border-colour and alpha formulas, and applyColors evaluates them
 * into session.clientState.properties under "name.Property" keys. In the shown code only
 * checkFormulas fills those formula fields. baseDimensions holds the loaded values, viewDimensions
 * is attached by linkDimensions, and swapDimensions exchanges the two.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.form.controls.ControlEvent;
import app.form.controls.ControlProperty;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.NumberFormatter;
import app.util.PageHolder;
import app.util.Services;
import app.util.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public abstract class ItemBase implements NamedSelector
{
    public boolean visibleFlag;
    public String label;
    public boolean locked = false;

    public boolean bordered = false;
    public String bordersColorFormula = "";

    public int layer = 1;
    /**
     * Null until linkDimensions runs; getDimensions(false) then returns null and swapDimensions
     * only logs.
     */
    private ViewSettings viewDimensions;
    public String name = "";

    /**
     * The constructor seeds this list with the default property descriptors.
     */
    public List<ControlProperty> properties = new Vector<>();
    /**
     * Events searched by name in select.
     */
    public List<ControlEvent> flags = new Vector<>();
    public String alphaFormula = "";

    public ItemHolder alphaField = new ItemHolder();
    public ItemHolder bordersColorField = new ItemHolder();
    private ViewSettings baseDimensions = new ViewSettings();

    @Override
    public boolean select(String key)
    {
        for (ControlEvent f : flags)
        {
            if (f.name.equals(key))
            {
                return f.fired;
            }
        }

        return false;
    }
    public boolean isBordered()
    {
        return bordered;
    }

    /**
     * Evaluates border colour first, then alpha, and stops at the first failure. The border colour
     * therefore stays stored even when alpha fails.
     */
    public boolean applyColors(ClientSession session)
    {
        PageHolder c = new PageHolder();
        String prop = StringUtils.formatString(Messages.getMessage(0, "FormulaSpecProperty"), "BordersColor");
        int status = bordersColorField.item.calculate(session, c);

        if (status != 0)
        {
            session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"), prop));
            return false;
        }

        // E.g. name "btn1" gives key "btn1.BordersColor".
        String var = name + "." + "BordersColor";
        session.clientState.properties.put(var, c.page);
        prop = StringUtils.formatString(Messages.getMessage(0, "FormulaSpecProperty"), "Alpha");
        status = alphaField.item.calculate(session, c);

        if (status != 0)
        {
            session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"), prop));
            return false;
        }

        var = name + "." + "Alpha";
        session.clientState.properties.put(var, c.page);
        return true;
    }

    public void swapDimensions()
    {
        // Both sets must exist; otherwise an error is logged and neither reference changes.
        if ((baseDimensions != null) && (viewDimensions != null))
        {
            ViewSettings t = baseDimensions;
            baseDimensions = viewDimensions;
            viewDimensions = t;
        }
        else
        {
            Services.fileOptions.logError(1, "Can't swap control dimensions, one or both are null", null);
        }
    }

    public abstract String getKind();

    public abstract void loadProperties(ArrayList<String> lines);

    @Override
    public String getLabel()
    {
        return name;
    }

    /**
     * Builds keys in the same "name.key" form that applyColors uses, so putValue and takeValue
     * reach the same entries.
     */
    private String qualify(String key)
    {
        return name + "." + key;
    }

    public static boolean isIdentifierChar(char c)
    {
        // Any Unicode letter or an underscore; digits return false.
        return Character.isLetter(c) || (c == '_');
    }

    public void linkDimensions(ItemBase proto)
    {
        // With View scope the prototype's base settings object itself is shared, not copied, so a
        // change through one item shows in the other.
        if (proto.baseDimensions.scope == ViewSettings.Scope.View)
        {
            viewDimensions = proto.baseDimensions;
        }
        else
        {
            viewDimensions = baseDimensions;
        }
    }

    public ViewSettings getDimensions(boolean baseOnly)
    {
        // A copy is returned, so callers cannot change the stored settings through it.
        ViewSettings set = (baseOnly) ? baseDimensions : viewDimensions;
        return (set == null) ? null : new ViewSettings(set);
    }

    public void countName(HashMap<String, Integer> names)
    {
        // Tallies this item's name in a shared map, e.g. two items named "a" leave the count 2.
        if (names.containsKey(name) == true)
        {
            int cnt = names.get(name);
            names.put(name, new Integer(cnt + 1));
        }
        else
        {
            names.put(name, new Integer(1));
        }
    }

    public List<ControlProperty> getProperties()
    {
        return properties;
    }

    /**
     * Replaces any earlier value stored under the same qualified key.
     */
    public void putValue(String key, Value v, ClientSession session)
    {
        String var = qualify(key);
        session.clientState.properties.put(var, v);
    }

    /**
     * Read-once: a found value is removed, so the next call returns null. A stored entry of
     * another type causes a ClassCastException.
     */
    public Value takeValue(String key, ClientSession session)
    {
        String var = qualify(key);
        Value v = (Value) session.clientState.properties.get(var);

        if (v != null)
        {
            session.clientState.properties.remove(var);
        }

        return v;
    }

    @Override
    public String toString()
    {
        return this.getClass().getSimpleName() + "  " + name;
    }

    /**
     * Removes entries whose name equals the key exactly.
     */
    public void removeProperty(String key)
    {
        for (int i = 0; i < properties.size(); i++)
        {
            if (properties.get(i).name.equals(key) == true)
            {
                properties.remove(i);
            }
        }
    }

    /**
     * Seeds 18 default property descriptors in a fixed order, after the field initialisers have
     * run.
     */
    public ItemBase()
    {
        baseDimensions = new ViewSettings();
        properties.add(new ControlProperty("", 1, 1));
        properties.add(new ControlProperty("Left", 2, 0, true));
        properties.add(new ControlProperty("Top", 2, 0, true));
        properties.add(new ControlProperty("Width", 2, 0, true));
        properties.add(new ControlProperty("Height", 2, 0, true));
        properties.add(new ControlProperty("Enabled", 3, 0));
        properties.add(new ControlProperty("OnTop", 3, 0));
        properties.add(new ControlProperty("OnBottom", 3, 0));
        properties.add(new ControlProperty("Borders", 3, 0));
        properties.add(new ControlProperty("Visible", 3, 0));
        properties.add(new ControlProperty("Anchor", 9, 0));
        properties.add(new ControlProperty("FixedHeight", 3, 0));
        properties.add(new ControlProperty("FixedWidth", 3, 0));
        properties.add(new ControlProperty("FixedTop", 3, 0));
        properties.add(new ControlProperty("FixedLeft", 3, 0));
        properties.add(new ControlProperty("BordersColor", 1, 0));
        properties.add(new ControlProperty("BordersThickness", 2, 0));
        properties.add(new ControlProperty("Alpha", 6, 0, true));
    }

    /**
     * Keys are matched exactly and case-sensitively; an unmatched key changes nothing.
     */
    public void setProperty(String key, String value)
    {
        if (key.equals("") == true)
        {
            name = value;
        }
        else if (key.equals("") == true)
        {
            baseDimensions.left = NumberFormatter.parseIntOr(value, 0);
        }
        else if (key.equals("") == true)
        {
            baseDimensions.top = NumberFormatter.parseIntOr(value, 0);
        }
        else if (key.equals("") == true)
        {
            baseDimensions.width = NumberFormatter.parseIntOr(value, 0);
        }
        else if (key.equals("") == true)
        {
            baseDimensions.height = NumberFormatter.parseIntOr(value, 0);
        }
        else if (key.equals("") == true)
        {
            NumberFormatter.parseIntOr(value, -1);
        }
        else if (key.equals("bord") == true)
        {
            // An unparsable value keeps the current bordered setting.
            bordered = AppDefinition.parseYesNo(value, bordered);
        }
        else if (key.equals("") == true)
        {
            bordersColorFormula = AppDefinition.unquote(value);
        }
        else if (key.equals("") == true)
        {
            // Falls back to 1, the same as the field default.
            layer = NumberFormatter.parseIntOr(value, 1);
        }
        else if (key.equals("") == true)
        {
            baseDimensions.enabled = AppDefinition.parseYesNo(value, true);
        }
        else if (key.equals("") == true)
        {
            baseDimensions.visible = AppDefinition.parseYesNo(value, true);
        }
        else if (key.equals("") == true)
        {
            label = value;
        }
        else if (key.equals("") == true)
        {
            // Reset to Base first, so only a value starting with 'p' or 'v' changes it, e.g.
            // "view" gives View; an empty value leaves Base.
            baseDimensions.scope = ViewSettings.Scope.Base;

            if (value.length() > 0)
            {
                switch (value.charAt(0))
                {
                case 'p':
                    baseDimensions.scope = ViewSettings.Scope.Platform;
                    break;
                case 'v':
                    baseDimensions.scope = ViewSettings.Scope.View;
                    break;
                default:
                    break;
                }
            }
        }
        else if (key.equals("") == true)
        {
            AppDefinition.parseYesNo(value, false);
        }
        else if (key.equals("") == true)
        {
            AppDefinition.parseYesNo(value, false);
        }
        else if (key.equals("") == true)
        {
            AppDefinition.parseYesNo(value, false);
        }
        else if (key.equals("") == true)
        {
            AppDefinition.parseYesNo(value, false);
        }
        else if (key.equals("") == true)
        {
            alphaFormula = AppDefinition.unquote(value);
        }
    }

    public String checkFormulas(AppDefinition application, String context)
    {
        String detail;
        int formulaStatus;

        StringBuilder e = new StringBuilder();
        IntHolder idx = new IntHolder();
        IntHolder len = new IntHolder();

        String propName = StringUtils.formatString(Messages.getMessage(0, "FormulaSpecProperty"),
                "BordersColor");

        formulaStatus = FormulaParser.parseCore(application, bordersColorFormula, null, bordersColorField, idx, len);

        // A status of 1 takes the item from application.evalContext instead of reporting an error;
        // any other nonzero status is reported.
        if (formulaStatus == 1)
        {
            bordersColorField.item = application.evalContext.item;
        }
        else if (formulaStatus != 0)
        {
            AppDefinition.appendFormulaError(e, context, "", getKind(), name, propName, formulaStatus, bordersColorFormula,
                    idx.value, len.value);
        }
        else
        {
            // The border colour must yield text.
            if (bordersColorField.item.getResultType() != Value.TEXT)
            {
                detail = StringUtils.format(Messages.getMessage(0, "ValidErr_FormulaResWrongType"),
                        new String[] { propName, Messages.getMessage(0, "TypeString") });
                AppDefinition.appendValidationError(e, context, "", getKind(), name, detail);
            }
        }

        propName = StringUtils.formatString(Messages.getMessage(0, "FormulaSpecProperty"), "Alpha");

        formulaStatus = FormulaParser.parseCore(application, alphaFormula, null, alphaField, idx, len);

        // Unlike the border colour, every nonzero status here is reported as an error.
        if (formulaStatus != 0)
        {
            AppDefinition.appendFormulaError(e, context, "", getKind(), name, propName, formulaStatus, alphaFormula,

                    idx.value, len.value);
        }
        else
        {
            // Alpha must yield a number.
            if (alphaField.item.getResultType() != Value.NUMBER)
            {
                detail = StringUtils.format(Messages.getMessage(0, "ValidErr_FormulaResWrongType"),
                        new String[] { propName, Messages.getMessage(0, "TypeNumber") });
                AppDefinition.appendValidationError(e, context, "", getKind(), name, detail);
            }
        }

        return e.toString();
    }
}
