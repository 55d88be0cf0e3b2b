/*
 * Holds the definition of a chart control: the text of its formulas, its style settings and the
 * parsed expressions built from them. The constructor registers the editable property descriptors,
 * and loadProperties fills the raw fields from "key:value" strings. checkFormulas then resolves
 * the data source, parses each formula into an ItemHolder and gathers every validation message
 * into one string. applyColors evaluates the styling expressions for a session and stores each
 * result in the session's client state under the control name plus a property suffix.
 * checkFormulas has to run before applyColors, because applyColors reads the holders that
 * checkFormulas fills, and the color holders are only created there.
 */
package app.form.controls;

import app.engine.AppDefinition;
import app.flow.step.ColumnSet;
import app.flow.step.DownloadCommand;
import app.flow.step.FlowItem;
import app.flow.step.ItemBase;
import app.flow.step.QuerySource;
import app.flow.step.TableItem;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.StateHolder;
import app.util.StringUtils;

import java.util.ArrayList;

/**
 * Builds on ItemBase, whose properties list, name field, setProperty, checkFormulas and
 * applyColors this class adds to or falls back on.
 */
public class ChartDefinition extends ItemBase {
    /**
     * Adds one ControlProperty per editable setting, in the order they appear below. The first
     * thirteen descriptors pass 2 as their third argument and the styling descriptors after them
     * pass 0.
     */
    public ChartDefinition() {
        super();

        // Chart content settings: title, type, data source, filters, series, values and category
        // settings, each with third argument 2.
        properties.add(new ControlProperty("ChartTitle",
                6,
                2));
        properties.add(new ControlProperty("ChartType",
                1,
                2));
        properties.add(new ControlProperty("DataSource",
                1,
                2));
        properties.add(new ControlProperty("RecordFilter",
                6,
                2));
        properties.add(new ControlProperty("StatusFilter",
                6,
                2));
        properties.add(new ControlProperty("Series",
                6,
                2));
        properties.add(new ControlProperty("Values",
                6,
                2));
        properties.add(new ControlProperty("ValuesTitle",
                6,
                2));
        properties.add(new ControlProperty("ValuesTitleOrientation",
                1,
                2));
        properties.add(new ControlProperty("LegendLocation",
                1,
                2));
        properties.add(new ControlProperty("CategoryLabels",
                6,
                2));
        properties.add(new ControlProperty("CategorySequence",
                6,
                2));
        properties.add(new ControlProperty("CategoryTitle",
                6,
                2));

        // BackgroundColor is the only descriptor built with the extra fourth argument, true.
        properties.add(new ControlProperty("BackgroundColor",
                6,
                0,
                true));
        properties.add(new ControlProperty("TitleFontSize",
                6,
                0));
        properties.add(new ControlProperty("TitleFontFamily",
                6,
                0));
        properties.add(new ControlProperty("TitleForegroundColor",
                6,
                0));
        // The descriptors with code 3 are the ones whose values loadProperties reads with
        // parseYesNo: the bold, italic and underline flags here, and the two grid flags further
        // down.
        properties.add(new ControlProperty("TitleBold",
                3,
                0));
        properties.add(new ControlProperty("TitleItalic",
                3,
                0));
        properties.add(new ControlProperty("TitleUnderline",
                3,
                0));
        properties.add(new ControlProperty("AxisFontSize",
                6,
                0));
        properties.add(new ControlProperty("AxisFontFamily",
                6,
                0));
        properties.add(new ControlProperty("AxisForegroundColor",
                6,
                0));
        properties.add(new ControlProperty("AxisBold",
                3,
                0));
        properties.add(new ControlProperty("AxisItalic",
                3,
                0));
        properties.add(new ControlProperty("AxisUnderline",
                3,
                0));
        properties.add(new ControlProperty("LabelFontSize",
                6,
                0));
        properties.add(new ControlProperty("LabelFontFamily",
                6,
                0));
        properties.add(new ControlProperty("LabelForegroundColor",
                6,
                0));
        properties.add(new ControlProperty("LabelBold",
                3,
                0));
        properties.add(new ControlProperty("LabelItalic",
                3,
                0));
        properties.add(new ControlProperty("LabelUnderline",
                3,
                0));
        // Color1 to Color10 line up with slots 0 to 9 of the colors array and with the clr1 to
        // clr10 keys in loadProperties.
        properties.add(new ControlProperty("Color1",
                6,
                0));
        properties.add(new ControlProperty("Color2",
                6,
                0));
        properties.add(new ControlProperty("Color3",
                6,
                0));
        properties.add(new ControlProperty("Color4",
                6,
                0));
        properties.add(new ControlProperty("Color5",
                6,
                0));
        properties.add(new ControlProperty("Color6",
                6,
                0));
        properties.add(new ControlProperty("Color7",
                6,
                0));
        properties.add(new ControlProperty("Color8",
                6,
                0));
        properties.add(new ControlProperty("Color9",
                6,
                0));
        properties.add(new ControlProperty("Color10",
                6,
                0));
        properties.add(new ControlProperty("VerticalGridVisible",
                3,
                0));
        properties.add(new ControlProperty("HorizontalGridVisible",
                3,
                0));
        // BackgroundTransparency is the only descriptor with code 2, and it is the only setting
        // that loadProperties parses as an integer.
        properties.add(new ControlProperty("BackgroundTransparency",
                2,
                0));
    }

    /**
     * Reads each "key:value" entry in list order. A key that appears twice keeps the value of its
     * last entry. Keys this class does not recognize are passed to the inherited setProperty, so
     * the base class can handle settings shared by all items.
     */
    public void loadProperties(ArrayList<String> props)
    {
        String item, str;
        int pos;

        for (int ix = 0; ix < props.size(); ix++)
        {
            item = props.get(ix);
            // Splits at the first colon only, so the value part may itself contain colons. For
            // example, "ds:Orders.Lines" gives the key "ds" and the value "Orders.Lines".
            pos = item.indexOf(':');
            // An entry that starts with a colon has an empty key, and it is dropped without
            // reaching setProperty. An entry with no colon at all is treated as a key with an
            // empty value.
            if (pos == 0)
                continue;
            else if (pos == -1)
                str = "";
            else
            {
                // The value must be cut before item is shortened, because both substrings are
                // taken from the full entry.
                str = item.substring(pos + 1);
                item = item.substring(0, pos);
            }

            // Most values pass through AppDefinition.unquote. The type, ds, valtitleor and lgdloc
            // values are stored exactly as given. Flag keys go through parseYesNo with false as
            // its second argument. Keys are matched exactly, so "clr1" never catches "clr10".
            if (item.equals("title"))
                chartTitle = AppDefinition.unquote(str);
            else if (item.equals("type"))
                chartType = str;
            else if (item.equals("ds"))
                dataSource = str;
            else if (item.equals("rf"))
                recordFilter = AppDefinition.unquote(str);
            else if (item.equals("sf"))
                statusFilter = AppDefinition.unquote(str);
            else if (item.equals("srs"))
                series = AppDefinition.unquote(str);
            else if (item.equals("vals"))
                values = AppDefinition.unquote(str);
            else if (item.equals("valti"))
                valuesTitle = AppDefinition.unquote(str);
            else if (item.equals("valtitleor"))
                valuesTitleOrientation = str;
            else if (item.equals("catlbls"))
                categoryLabels = AppDefinition.unquote(str);
            else if (item.equals("catseq"))
                categorySequence = AppDefinition.unquote(str);
            else if (item.equals("catti"))
                categoryTitle = AppDefinition.unquote(str);
            else if (item.equals("bkc"))
                backgroundColor = AppDefinition.unquote(str);
            else if (item.equals("clr1"))
                colors[0] = AppDefinition.unquote(str);
            else if (item.equals("clr2"))
                colors[1] = AppDefinition.unquote(str);
            else if (item.equals("clr3"))
                colors[2] = AppDefinition.unquote(str);
            else if (item.equals("clr4"))
                colors[3] = AppDefinition.unquote(str);
            else if (item.equals("clr5"))
                colors[4] = AppDefinition.unquote(str);
            else if (item.equals("clr6"))
                colors[5] = AppDefinition.unquote(str);
            else if (item.equals("clr7"))
                colors[6] = AppDefinition.unquote(str);
            else if (item.equals("clr8"))
                colors[7] = AppDefinition.unquote(str);
            else if (item.equals("clr9"))
                colors[8] = AppDefinition.unquote(str);
            else if (item.equals("clr10"))
                colors[9] = AppDefinition.unquote(str);
            else if (item.equals("afs"))
                axisFontSize = AppDefinition.unquote(str);
            else if (item.equals("aff"))
                axisFontFamily = AppDefinition.unquote(str);
            else if (item.equals("afc"))
                axisForegroundColor = AppDefinition.unquote(str);
            else if (item.equals("afb"))
                axisBold = AppDefinition.parseYesNo(str, false);
            else if (item.equals("afi"))
                axisItalic = AppDefinition.parseYesNo(str, false);
            else if (item.equals("afu"))
                axisUnderline = AppDefinition.parseYesNo(str, false);
            else if (item.equals("lblfs"))
                labelFontSize = AppDefinition.unquote(str);
            else if (item.equals("lblff"))
                labelFontFamily = AppDefinition.unquote(str);
            else if (item.equals("lblfc"))
                labelForegroundColor = AppDefinition.unquote(str);
            else if (item.equals("lblb"))
                labelBold = AppDefinition.parseYesNo(str, false);
            else if (item.equals("lbli"))
                labelItalic = AppDefinition.parseYesNo(str, false);
            else if (item.equals("lblul"))
                labelUnderline = AppDefinition.parseYesNo(str, false);
            else if (item.equals("tfs"))
                titleFontSize = AppDefinition.unquote(str);
            else if (item.equals("tff"))
                titleFontFamily = AppDefinition.unquote(str);
            else if (item.equals("tfc"))
                titleForegroundColor = AppDefinition.unquote(str);
            else if (item.equals("tfb"))
                titleBold = AppDefinition.parseYesNo(str, false);
            else if (item.equals("tfi"))
                titleItalic = AppDefinition.parseYesNo(str, false);
            else if (item.equals("tfu"))
                titleUnderline = AppDefinition.parseYesNo(str, false);
            else if (item.equals("hglv"))
                horizontalGridVisible = AppDefinition.parseYesNo(str, false);
            else if (item.equals("vglv"))
                verticalGridVisible = AppDefinition.parseYesNo(str, false);
            else if (item.equals("lgdloc"))
                legendLocation = str;
            else if (item.equals("bt"))
            {
                // A transparency value that is not a number falls back to 0, and the loop goes on
                // with the next entry instead of failing the whole load.
                try
                {
                    // The value is unquoted before parsing, so both "40" and a quoted 40 give the
                    // integer 40.
                    backgroundTransparency = Integer.parseInt(AppDefinition.unquote(str));
                    // Brings the stored value into 0..100. For example, 150 is stored as 100.
                    clampTransparency(backgroundTransparency);
                }
                catch (NumberFormatException e)
                {
                    //Set transparency to no transparency and continue
                    backgroundTransparency = 0;
                    // Prints the parse failure; the entry still counts as loaded, with a
                    // transparency of 0.
                    e.printStackTrace();
                }
            }
            else
                setProperty(item, str);
        }
    }

    /**
     * Checks every part in turn and does not stop at the first problem, so the result lists each
     * fault found, with the messages of the base class check added at the end. Besides checking,
     * it fills every expression holder. An optional formula left empty gets app.evalContext.item,
     * and an empty font size or record filter gets a formula parsed from fixed text, so later
     * evaluation has an expression to run.
     */
    @Override
    public String checkFormulas(AppDefinition app, String tab)
    {
        // Gathers all validation and formula messages. An empty result means nothing was reported
        // here.
        StringBuilder sb = new StringBuilder();
        int start, result;
        // These positions are shared by every parse below and are read only right after the parse
        // that failed.
        IntHolder errorStart = new IntHolder();
        IntHolder errorEnd = new IntHolder();
        FlowItem ds;
        ColumnSet tableFields;
        StateHolder target;

        // Text before the first dot names the data-source item and the rest is a field path.
        // "Orders.Lines" looks up "Orders" and then resolves "Lines"; "Orders" alone gives -1 and
        // is looked up whole.
        start = (dataSource == null) ? -1 : dataSource.indexOf('.');

        if (dataSource == null)
            ds = null;
        else if (start == -1)
            ds = app.items.findByHandle(dataSource);
        else
            ds = app.items.findByHandle(dataSource.substring(0, start));
        // A null data source, or a handle that matches no item, gets the "unrecognized" message.
        // Only download, query and table items supply a column set. Any other item gets the "not a
        // data source" message and its path is not checked.
        if (ds == null)
        {
            AppDefinition.appendValidationError(sb, tab, "", getKind(), name, Messages.get("ValidErr_DataSourceUnrecognized"));
            tableFields = null;
        }
        else if (ds instanceof DownloadCommand)
            tableFields = ((DownloadCommand)ds).columns;
        else if (ds instanceof QuerySource)
            tableFields = ((QuerySource)ds).columns;
        else if (ds instanceof TableItem)
            tableFields = ((TableItem)ds).fieldList;
        else
        {
            AppDefinition.appendValidationError(sb, tab, "", getKind(), name, Messages.get("ValidErr_DataSourceNotDataSource"));
            tableFields = null;
        }
        // The path is checked only when a dot was present and a column set was found. A path that
        // does not resolve gets the "unrecognized" message, and a resolved field whose state type
        // is not 3 gets the "not a data source" message.
        if ((tableFields != null) && (start > -1))
        {
            target = new StateHolder();
            if (!tableFields.resolveFieldPath(dataSource.substring(start + 1), target))
                AppDefinition.appendValidationError(sb, tab, "", getKind(), name, Messages.get("ValidErr_DataSourceUnrecognized"));
            else if (target.state.type != 3)
                AppDefinition.appendValidationError(sb, tab, "", getKind(), name, Messages.get("ValidErr_DataSourceNotDataSource"));
        }
        // With no filter given, the parse result is not checked, because the fixed text is taken
        // as valid.
        if (StringUtils.isEmpty(recordFilter))
            //Create a dummy formula that picks all records
            FormulaParser.parseCore(app, "1", null, recordFilterExpression, errorStart, errorEnd);
        else
        {
            // A filter given by the user must parse and must give a NUMBER; text or other result
            // types are reported.
            result = FormulaParser.parseCore(app, recordFilter, null, recordFilterExpression, errorStart, errorEnd);
            if (result != 0)
                AppDefinition.appendFormulaError(sb, tab, "", getKind(), name, Messages.get("FormulaFilter"),
                        result, recordFilter, errorStart.value, errorEnd.value);
            else if (recordFilterExpression.item.getResultType() != Value.NUMBER)
                AppDefinition.appendValidationError(sb, tab, "", getKind(), name,
                        StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),
                        new String[] {Messages.get("FormulaFilter"), Messages.get("TypeNumber")}));
        }
        // Status filter checking is done by the shared AppDefinition helper, which also fills
        // statusFilterExpression.
        AppDefinition.validateStatusChar(app, sb, tab, "", getKind(), name, statusFilter, Messages.get("FormulaStatusCharacter"),
                statusFilterExpression, true);
        // The title must give TEXT when it is given. Without a title, the holder falls back to the
        // evaluation context item instead of reporting a message.
        if (!StringUtils.isEmpty(chartTitle))
        {
            result = FormulaParser.parseCore(app, chartTitle, null, chartTitleExpression, errorStart, errorEnd);
            if (result != 0)
                AppDefinition.appendFormulaError(sb, tab, "", getKind(), name, "ChartTitle",
                        result, chartTitle, errorStart.value, errorEnd.value);
            else if (chartTitleExpression.item.getResultType() != Value.TEXT)
                AppDefinition.appendValidationError(sb, tab, "", getKind(), name,
                        StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),
                        new String[] {"ChartTitle", Messages.get("TypeString")}));
        }
        else
            chartTitleExpression.item = app.evalContext.item;
        // Series and Values are required: leaving either empty reports "item not defined". Values
        // must also give a NUMBER, while Series has no result type check.
        if (!StringUtils.isEmpty(series))
        {
            result = FormulaParser.parseCore(app, series, null, seriesExpression, errorStart, errorEnd);
            if (result != 0)
                AppDefinition.appendFormulaError(sb, tab, "", getKind(), name, "Series",
                        result, series, errorStart.value, errorEnd.value);
        }
        else
            AppDefinition.appendValidationError(sb, tab, "", getKind(), name,
                    StringUtils.formatString(Messages.get("ValidErr_ItemNotDefined"), "Series"));
        if (!StringUtils.isEmpty(values))
        {
            result = FormulaParser.parseCore(app, values, null, valuesExpression, errorStart, errorEnd);
            if (result != 0)
                AppDefinition.appendFormulaError(sb, tab, "", getKind(), name, "Values",
                        result, values, errorStart.value, errorEnd.value);
            else if (valuesExpression.item.getResultType() != Value.NUMBER)
                AppDefinition.appendValidationError(sb, tab, "", getKind(), name,
                        StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),
                        new String[] {"Values", Messages.get("TypeNumber")}));
        }
        else
            AppDefinition.appendValidationError(sb, tab, "", getKind(), name,
                    StringUtils.formatString(Messages.get("ValidErr_ItemNotDefined"), "Values"));
        // The values title and the category settings are optional. Each one is parsed only when
        // given and gets no result type check.
        if (!StringUtils.isEmpty(valuesTitle))
        {
            result = FormulaParser.parseCore(app, valuesTitle, null, valuesTitleExpression, errorStart, errorEnd);
            if (result != 0)
                AppDefinition.appendFormulaError(sb, tab, "", getKind(), name, "ValuesTitle",
                        result, valuesTitle, errorStart.value, errorEnd.value);
        }
        else
            valuesTitleExpression.item = app.evalContext.item;
        if (!StringUtils.isEmpty(categorySequence))
        {
            result = FormulaParser.parseCore(app, categorySequence, null, categorySequenceExpression, errorStart, errorEnd);
            if (result != 0)
                AppDefinition.appendFormulaError(sb, tab, "", getKind(), name, "CategorySequence",
                        result, categorySequence, errorStart.value, errorEnd.value);
        }
        else
            categorySequenceExpression.item = app.evalContext.item;
        if (!StringUtils.isEmpty(categoryLabels))
        {
            result = FormulaParser.parseCore(app, categoryLabels, null, categoryLabelsExpression, errorStart, errorEnd);
            if (result != 0)
                AppDefinition.appendFormulaError(sb, tab, "", getKind(), name, "CategoryLabels",
                        result, categoryLabels, errorStart.value, errorEnd.value);
        }
        else
            categoryLabelsExpression.item = app.evalContext.item;
        if (!StringUtils.isEmpty(categoryTitle))
        {
            result = FormulaParser.parseCore(app, categoryTitle, null, categoryTitleExpression, errorStart, errorEnd);
            if (result != 0)
                AppDefinition.appendFormulaError(sb, tab, "", getKind(), name, "CategoryTitle",
                        result, categoryTitle, errorStart.value, errorEnd.value);
        }
        else
            categoryTitleExpression.item = app.evalContext.item;
        // Each of the ten color slots is handled the same way, and an empty slot falls back to the
        // context item.
        for (int ix = 0; ix < colors.length; ix++)
        {
            String item = colors[ix];
            // A new holder is made on every call, so running the check again replaces what an
            // earlier run parsed. This is also the only place these array entries stop being null.
            colorExpressions[ix] = new ItemHolder();
            if (!StringUtils.isEmpty(item))
            {
                result = FormulaParser.parseCore(app, item, null, colorExpressions[ix], errorStart, errorEnd);
                // The label passed for slot index ix is numbered from one; index 0 is reported as
                // "PROP_COLOR1_NAME".
                if (result != 0)
                    AppDefinition.appendFormulaError(sb, tab, "", getKind(), name, String.format("PROP_COLOR%d_NAME", ix + 1),
                            result, item, errorStart.value, errorEnd.value);
            }
            else
                colorExpressions[ix].item = app.evalContext.item;
        }
        // Parsed even when empty, and the result code decides the case: 1 uses the context item,
        // any other nonzero code is a formula error, and 0 needs a TEXT result. Its labels come
        // from Messages.getIndexed(0, ...), while the other checks use Messages.get.
        result = FormulaParser.parseCore(app, backgroundColor, null, backgroundColorExpression, errorStart, errorEnd);
        //A result of 1 means no formula was given
        if (result == 1)
            backgroundColorExpression.item = app.evalContext.item;
        else if (result != 0)
            AppDefinition.appendFormulaError(sb, tab, "", getKind(), name,
                    StringUtils.formatString(Messages.getIndexed(0, "FormulaSpecProperty"), "BackgroundColor"),
                    result, backgroundColor, errorStart.value, errorEnd.value);
        else if (backgroundColorExpression.item.getResultType() != Value.TEXT)
            AppDefinition.appendValidationError(sb, tab, "", getKind(), name,
                    StringUtils.format(Messages.getIndexed(0, "ValidErr_FormulaResWrongType"),
                    new String[] {StringUtils.formatString(Messages.getIndexed(0, "FormulaSpecProperty"), "BackgroundColor"),
                    Messages.getIndexed(0, "TypeString")}));

        // Font families and foreground colors for the title, axis and labels are optional, are not
        // type checked and fall back to the context item.
        if (!StringUtils.isEmpty(titleFontFamily))
        {
            result = FormulaParser.parseCore(app, titleFontFamily, null, titleFontFamilyExpression, errorStart, errorEnd);
            if (result != 0)
                AppDefinition.appendFormulaError(sb, tab, "", getKind(), name, "TitleFontFamily",
                        result, titleFontFamily, errorStart.value, errorEnd.value);
        }
        else
            titleFontFamilyExpression.item = app.evalContext.item;
        // A font size given by the user must give a NUMBER. Without one, the holder is parsed from
        // "-1". The same rule applies to the axis and label font sizes below.
        if (!StringUtils.isEmpty(titleFontSize))
        {
            result = FormulaParser.parseCore(app, titleFontSize, null, titleFontSizeExpression, errorStart, errorEnd);
            if (result != 0)
                AppDefinition.appendFormulaError(sb, tab, "", getKind(), name, "TitleFontSize",
                        result, titleFontSize, errorStart.value, errorEnd.value);
            else if (titleFontSizeExpression.item.getResultType() != Value.NUMBER)
                AppDefinition.appendValidationError(sb, tab, "", getKind(), name,
                        StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),
                        new String[] {"TitleFontSize", Messages.get("TypeNumber")}));
        }
        else
            //If the size has not been specified, set a default value
            FormulaParser.parseCore(app, "-1", null, titleFontSizeExpression, errorStart, errorEnd);
        if (!StringUtils.isEmpty(titleForegroundColor))
        {
            result = FormulaParser.parseCore(app, titleForegroundColor, null, titleForegroundColorExpression, errorStart, errorEnd);
            if (result != 0)
                AppDefinition.appendFormulaError(sb, tab, "", getKind(), name, "TitleForegroundColor",
                        result, titleForegroundColor, errorStart.value, errorEnd.value);
        }
        else
            titleForegroundColorExpression.item = app.evalContext.item;

        if (!StringUtils.isEmpty(axisFontFamily))
        {
            result = FormulaParser.parseCore(app, axisFontFamily, null, axisFontFamilyExpression, errorStart, errorEnd);
            if (result != 0)
                AppDefinition.appendFormulaError(sb, tab, "", getKind(), name, "AxisFontFamily",
                        result, axisFontFamily, errorStart.value, errorEnd.value);
        }
        else
            axisFontFamilyExpression.item = app.evalContext.item;
        if (!StringUtils.isEmpty(axisFontSize))
        {
            result = FormulaParser.parseCore(app, axisFontSize, null, axisFontSizeExpression, errorStart, errorEnd);
            if (result != 0)
                AppDefinition.appendFormulaError(sb, tab, "", getKind(), name, "AxisFontSize",
                        result, axisFontSize, errorStart.value, errorEnd.value);
            else if (axisFontSizeExpression.item.getResultType() != Value.NUMBER)
                AppDefinition.appendValidationError(sb, tab, "", getKind(), name,
                        StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),
                        new String[] {"AxisFontSize", Messages.get("TypeNumber")}));
        }
        else
            //If the size has not been specified, set a default value
            FormulaParser.parseCore(app, "-1", null, axisFontSizeExpression, errorStart, errorEnd);
        if (!StringUtils.isEmpty(axisForegroundColor))
        {
            result = FormulaParser.parseCore(app, axisForegroundColor, null, axisForegroundColorExpression, errorStart, errorEnd);
            if (result != 0)
                AppDefinition.appendFormulaError(sb, tab, "", getKind(), name, "AxisForegroundColor",
                        result, axisForegroundColor, errorStart.value, errorEnd.value);
        }
        else
            axisForegroundColorExpression.item = app.evalContext.item;

        if (!StringUtils.isEmpty(labelFontFamily))
        {
            result = FormulaParser.parseCore(app, labelFontFamily, null, labelFontFamilyExpression, errorStart, errorEnd);
            if (result != 0)
                AppDefinition.appendFormulaError(sb, tab, "", getKind(), name, "LabelFontFamily",
                        result, labelFontFamily, errorStart.value, errorEnd.value);
        }
        else
            labelFontFamilyExpression.item = app.evalContext.item;
        if (!StringUtils.isEmpty(labelFontSize))
        {
            result = FormulaParser.parseCore(app, labelFontSize, null, labelFontSizeExpression, errorStart, errorEnd);
            if (result != 0)
                AppDefinition.appendFormulaError(sb, tab, "", getKind(), name, "LabelFontSize",
                        result, labelFontSize, errorStart.value, errorEnd.value);
            else if (labelFontSizeExpression.item.getResultType() != Value.NUMBER)
                AppDefinition.appendValidationError(sb, tab, "", getKind(), name,
                        StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),
                        new String[] {"LabelFontSize", Messages.get("TypeNumber")}));
        }
        else
            //If the size has not been specified, set a default value
            FormulaParser.parseCore(app, "-1", null, labelFontSizeExpression, errorStart, errorEnd);
        if (!StringUtils.isEmpty(labelForegroundColor))
        {
            result = FormulaParser.parseCore(app, labelForegroundColor, null, labelForegroundColorExpression, errorStart, errorEnd);
            if (result != 0)
                AppDefinition.appendFormulaError(sb, tab, "", getKind(), name, "LabelForegroundColor",
                        result, labelForegroundColor, errorStart.value, errorEnd.value);
        }
        else
            labelForegroundColorExpression.item = app.evalContext.item;

        // Messages from the base class check come after this control's own messages in the
        // returned text.
        return sb.append(super.checkFormulas(app, tab)).toString();
    }

    /**
     * Evaluates the styling expressions in a fixed order. The first failure adds an error line to
     * the session and returns false, so later settings are not evaluated, while settings already
     * stored before the failure stay in the handlers map. Each holder must have been filled by
     * checkFormulas first.
     */
    @Override
    public boolean applyColors(ClientSession session)
    {
        PageHolder holder;

        // One PageHolder is reused for every evaluation, so each result is copied into the map
        // right after its calculate call, before the next call overwrites it.
        holder = new PageHolder();
        // calculate returns nonzero on failure. The error line names the setting through the
        // FormulaSpecProperty template.
        if (backgroundColorExpression.item.calculate(session, holder) != 0)
        {
            session.addErrorLine(StringUtils.formatString(Messages.getIndexed(0, "EvalFormulaErr"),
                    StringUtils.formatString(Messages.getIndexed(0, "FormulaSpecProperty"), "BackgroundColor")));
            return false;
        }
        // The key is the control name plus a suffix. For a control named "Chart1" this gives
        // "Chart1.BackgroundColor".
        session.clientState.handlers.put(name + ".BackgroundColor", holder.page);

        if (titleFontSizeExpression.item.calculate(session, holder) != 0)
        {
            session.addErrorLine(StringUtils.formatString(Messages.getIndexed(0, "EvalFormulaErr"),
                    StringUtils.formatString(Messages.getIndexed(0, "FormulaSpecProperty"), "TitleFontSize")));
            return false;
        }
        session.clientState.handlers.put(name + ".TitleFontSize", holder.page);

        if (titleFontFamilyExpression.item.calculate(session, holder) != 0)
        {
            session.addErrorLine(StringUtils.formatString(Messages.getIndexed(0, "EvalFormulaErr"),
                    StringUtils.formatString(Messages.getIndexed(0, "FormulaSpecProperty"), "TitleFontFamily")));
            return false;
        }
        session.clientState.handlers.put(name + ".TitleFontFamily", holder.page);

        if (titleForegroundColorExpression.item.calculate(session, holder) != 0)
        {
            session.addErrorLine(StringUtils.formatString(Messages.getIndexed(0, "EvalFormulaErr"),
                    StringUtils.formatString(Messages.getIndexed(0, "FormulaSpecProperty"), "TitleForegroundColor")));
            return false;
        }
        session.clientState.handlers.put(name + ".TitleForegroundColor", holder.page);

        if (axisFontSizeExpression.item.calculate(session, holder) != 0)
        {
            session.addErrorLine(StringUtils.formatString(Messages.getIndexed(0, "EvalFormulaErr"),
                    StringUtils.formatString(Messages.getIndexed(0, "FormulaSpecProperty"), "AxisFontSize")));
            return false;
        }
        session.clientState.handlers.put(name + ".AxisFontSize", holder.page);

        if (axisFontFamilyExpression.item.calculate(session, holder) != 0)
        {
            session.addErrorLine(StringUtils.formatString(Messages.getIndexed(0, "EvalFormulaErr"),
                    StringUtils.formatString(Messages.getIndexed(0, "FormulaSpecProperty"), "AxisFontFamily")));
            return false;
        }
        session.clientState.handlers.put(name + ".AxisFontFamily", holder.page);

        if (axisForegroundColorExpression.item.calculate(session, holder) != 0)
        {
            session.addErrorLine(StringUtils.formatString(Messages.getIndexed(0, "EvalFormulaErr"),
                    StringUtils.formatString(Messages.getIndexed(0, "FormulaSpecProperty"), "AxisForegroundColor")));
            return false;
        }
        session.clientState.handlers.put(name + ".AxisForegroundColor", holder.page);

        if (labelFontSizeExpression.item.calculate(session, holder) != 0)
        {
            session.addErrorLine(StringUtils.formatString(Messages.getIndexed(0, "EvalFormulaErr"),
                    StringUtils.formatString(Messages.getIndexed(0, "FormulaSpecProperty"), "LabelFontSize")));
            return false;
        }
        session.clientState.handlers.put(name + ".LabelFontSize", holder.page);

        if (labelFontFamilyExpression.item.calculate(session, holder) != 0)
        {
            session.addErrorLine(StringUtils.formatString(Messages.getIndexed(0, "EvalFormulaErr"),
                    StringUtils.formatString(Messages.getIndexed(0, "FormulaSpecProperty"), "LabelFontFamily")));
            return false;
        }
        session.clientState.handlers.put(name + ".LabelFontFamily", holder.page);

        if (labelForegroundColorExpression.item.calculate(session, holder) != 0)
        {
            session.addErrorLine(StringUtils.formatString(Messages.getIndexed(0, "EvalFormulaErr"),
                    StringUtils.formatString(Messages.getIndexed(0, "FormulaSpecProperty"), "LabelForegroundColor")));
            return false;
        }
        session.clientState.handlers.put(name + ".LabelForegroundColor", holder.page);

        // Color entries must already exist, which only happens after checkFormulas has run.
        for (int ix = 0; ix < colorExpressions.length; ix++)
        {
            if (colorExpressions[ix].item.calculate(session, holder) != 0)
            {
                session.addErrorLine(StringUtils.formatString(Messages.getIndexed(0, "EvalFormulaErr"),
                        StringUtils.formatString(Messages.getIndexed(0, "FormulaSpecProperty"), String.format("PROP_COLOR%d_NAME", ix + 1))));
                return false;
            }
            // The key uses "Color1" to "Color10", while the error label for the same slot uses
            // "PROP_COLOR1_NAME" to "PROP_COLOR10_NAME".
            session.clientState.handlers.put(name + "." + String.format("Color%d", ix + 1), holder.page);
        }

        // The base class result is returned only after every setting of this control has been
        // evaluated and stored.
        return super.applyColors(session);
    }

    /**
     * Limits the stored transparency field to 0..100. For example, 250 becomes 100, -3 becomes 0
     * and 40 is left as it is.
     */
    private void clampTransparency(int _value) {
        int value;
        value = backgroundTransparency;
        //Clamp value to 0..100
        if (value < 0)
            backgroundTransparency = 0;
        else if (value > 100)
            backgroundTransparency = 100;
    }

    /**
     * This kind label goes into every message that checkFormulas reports for the control.
     */
    @Override
    public String getKind() {
        return "FCChart";
    }

    /**
     * Raw setting text as read by loadProperties. The formula ones are parsed into the matching
     * holders only when checkFormulas runs.
     */
    private String chartTitle;
    public String dataSource;
    public boolean horizontalGridVisible;
    public boolean verticalGridVisible;
    public int backgroundTransparency;
    public String chartType;
    public String categoryTitle;
    public boolean titleBold;
    public boolean titleItalic;
    public boolean titleUnderline;
    public boolean axisBold;
    public boolean axisItalic;
    public boolean axisUnderline;
    public boolean labelBold;
    public boolean labelItalic;
    public boolean labelUnderline;
    private String recordFilter;
    private String statusFilter;
    private String series;
    private String values;
    public String valuesTitle;
    public String valuesTitleOrientation;
    public String legendLocation;
    private String categoryLabels;
    private String categorySequence;
    /**
     * Ten slots filled by keys clr1 to clr10. Unset slots stay null, and checkFormulas treats them
     * as empty.
     */
    private String[] colors = new String[10];
    private String backgroundColor;
    private String titleFontSize;
    private String titleFontFamily;
    private String titleForegroundColor;
    private String axisFontSize;
    private String axisFontFamily;
    private String axisForegroundColor;
    private String labelFontSize;
    private String labelFontFamily;
    private String labelForegroundColor;

    /**
     * Parsed forms of the content formulas. Each is filled by checkFormulas, either by parsing or
     * with a fallback item.
     */
    public ItemHolder chartTitleExpression = new ItemHolder();
    public ItemHolder recordFilterExpression = new ItemHolder();
    public ItemHolder statusFilterExpression = new ItemHolder();
    public ItemHolder seriesExpression = new ItemHolder();
    public ItemHolder valuesExpression = new ItemHolder();
    public ItemHolder valuesTitleExpression = new ItemHolder();
    public ItemHolder categorySequenceExpression = new ItemHolder();
    public ItemHolder categoryLabelsExpression = new ItemHolder();
    public ItemHolder categoryTitleExpression = new ItemHolder();

    /**
     * Parsed styling expressions that applyColors evaluates. Their items are set by checkFormulas.
     */
    private ItemHolder backgroundColorExpression = new ItemHolder();
    /**
     * Starts with ten null entries, and checkFormulas replaces each one with a new holder.
     */
    private ItemHolder[] colorExpressions = new ItemHolder[10];
    private ItemHolder titleFontSizeExpression = new ItemHolder();
    private ItemHolder titleFontFamilyExpression = new ItemHolder();
    private ItemHolder titleForegroundColorExpression = new ItemHolder();
    private ItemHolder axisFontSizeExpression = new ItemHolder();
    private ItemHolder axisFontFamilyExpression = new ItemHolder();
    private ItemHolder axisForegroundColorExpression = new ItemHolder();
    private ItemHolder labelFontSizeExpression = new ItemHolder();
    private ItemHolder labelFontFamilyExpression = new ItemHolder();
    private ItemHolder labelForegroundColorExpression = new ItemHolder();
}
