/*
 * Defines a list-view form control that is configured from attribute tokens, checked at design
 * time and evaluated per session. loadProperties reads "key:value" tokens into the public fields.
 * The lvgl and lvgr keys hand the same token list to parseGroupSection, which breaks gci values on
 * ';' and '~' and passes "key=value" pieces to parseLabelGroups to build the left and right
 * label-group lists. checkFormulas then validates the data source against app.items and parses
 * every formula text into an ItemHolder, a StepConnections link or a label's formula holder,
 * collecting messages in one StringBuilder. applyColors later evaluates those parsed items and
 * publishes each result in session.clientState.handlers under "<name>.<Property>", so it depends
 * on checkFormulas having run first.
 */
package app.form.controls;

import app.engine.AppDefinition;
import app.flow.step.ColumnSet;
import app.flow.step.DownloadCommand;
import app.flow.step.FlowItem;
import app.flow.step.ItemBase;
import app.flow.step.QuerySource;
import app.flow.step.StepConnections;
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
import java.util.List;
import java.util.Locale;

/**
 * List-view control built on ItemBase. It holds the raw formula texts loaded from attributes, the
 * holders that checkFormulas parses them into, and the two gutter label-group lists.
 */
public final class ListViewControl extends ItemBase {
    /**
     * Handle of a flow item, optionally followed by '.' and a field path. checkFormulas splits it
     * at the first dot, so "orders.items" looks up the item "orders" and resolves the path
     * "items". Stored as given, without unquoting.
     */
    public String dataSource = "";
    /**
     * Formula text for each row's value. checkFormulas reports an error when it is empty, and
     * requires a text result otherwise.
     */
    public String dataValue;
    /**
     * Optional filter formula that must give a number. When it is empty, checkFormulas parses the
     * constant "1" in its place.
     */
    public String recordFilter;
    /**
     * Status-character formula text. AppDefinition.validateStatusChar checks it and fills
     * statusFilterExpr.
     */
    public String statusFilter;
    /**
     * Row colour formula texts start as empty strings. This way checkFormulas parses text, not
     * null, when no pr or sr token is loaded.
     */
    public String rowColorPrimary = "";
    public String rowColorSecondary = "";
    /**
     * Action text formula, parsed into actionTextExpr and published as "<name>.ActionText".
     * actionForeground and actionBackground are loaded here but not parsed in this class.
     */
    public String actionText = "";
    public String actionForeground = "";
    public String actionBackground = "";
    /**
     * Set from the ms token via AppDefinition.parseYesNo, with false as the fallback.
     */
    public boolean multiSelect;
    public String selectedValue;
    public boolean rowDividers = false;
    public String selectedRowBackground = "";
    public String selectedRowForeground = "";
    /**
     * Loaded from the bt token and clamped to 0..100 right after parsing. An unparsable value
     * leaves 0.
     */
    public int backgroundTransparency;
    /**
     * Corner margins come from the tl, tr, bl and br tokens. Any value Integer.parseInt rejects
     * becomes 0.
     */
    public int topLeftMargin;
    public int topRightMargin;
    public int bottomLeftMargin;
    public int bottomRightMargin;
    /**
     * Gutter widths come from a gw token during parseGroupSection. The width is 0 when no gw token
     * is present, and 50 when one is present but cannot be parsed as an integer.
     */
    public int leftGroupWidth;
    public int rightGroupWidth;
    /**
     * Gutter image formula texts taken from gdi tokens. checkFormulas parses them into
     * leftGutterImageExpr and rightGutterImageExpr, and applyColors publishes them as
     * LeftGutterDefaultImage and RightGutterDefaultImage.
     */
    public String leftGroupInfo;
    public String rightGroupInfo;
    /**
     * Pull-down and release texts come from the pd and rt tokens. Each is parsed as an optional
     * text formula and published by applyColors.
     */
    public String pullDownText;
    public String releaseText;
    /**
     * Grouping formula text from the gpv token. It is parsed into the public groupingValueExpr,
     * which applyColors does not evaluate.
     */
    public String groupingValue;
    public String groupHeaderFontSize;
    public String groupHeaderFont;
    public String groupHeaderForeground;
    public String groupHeaderBackground;
    /**
     * Justification code from gphj: 0 for "l", 1 for "r", 2 for "c". Any other letter keeps the
     * value already held.
     */
    public int groupHeaderJustification;
    public boolean groupHeaderFontItalic;
    public boolean groupHeaderFontBold;
    public boolean groupHeaderFontUnderline;

    /**
     * Always given a parsed item by checkFormulas, because an empty recordFilter is replaced by
     * the formula "1".
     */
    public ItemHolder filterFormula = new ItemHolder();          // record filter formula
    public ItemHolder dataValueExpr = new ItemHolder();          // list value formula
    public ItemHolder statusFilterExpr = new ItemHolder();       // status character formula
    /**
     * Private holders that checkFormulas fills and applyColors evaluates. Each needs a non-null
     * item before applyColors runs, or the calculate call on it fails.
     */
    private ItemHolder rowColorPrimaryExpr = new ItemHolder();
    private ItemHolder rowColorSecondaryExpr = new ItemHolder();
    private ItemHolder actionTextExpr = new ItemHolder();
    private ItemHolder rightGutterImageExpr;
    private ItemHolder leftGutterImageExpr;
    private ItemHolder pullDownTextExpr;
    private ItemHolder releaseTextExpr;
    /**
     * Public so other code can read the parsed grouping formula. It is filled like the private
     * holders but is the only one that gets no evalContext fallback.
     */
    public ItemHolder groupingValueExpr;
    private ItemHolder groupHeaderFontSizeExpr;
    private ItemHolder groupHeaderFontExpr;
    private ItemHolder selectedRowBackgroundColorExpr;
    private ItemHolder selectedRowForegroundExpr;
    private ItemHolder groupHeaderForegroundExpr;
    private ItemHolder groupHeaderBackgroundExpr;


    /**
     * Each StepConnections pairs a gi formula (label) with a gc formula (description).
     * checkFormulas turns the gc formula into the primary link, which must give a number, and the
     * gi formula into the secondary link, which must give text. parseGroupSection only ever
     * appends to these lists.
     */
    public ArrayList<StepConnections> leftLabelGroups;
    public ArrayList<StepConnections> rightLabelGroups;


    /**
     * Creates every formula holder up front, so checkFormulas can write into them without null
     * checks. It also registers the property names and the three events this control exposes.
     */
    public ListViewControl() {
        // holders that are created but not kept
        new ItemHolder();
        new ItemHolder();
        rightGutterImageExpr = new ItemHolder();
        leftGutterImageExpr = new ItemHolder();
        pullDownTextExpr = new ItemHolder();
        releaseTextExpr = new ItemHolder();
        groupingValueExpr = new ItemHolder();
        groupHeaderFontSizeExpr = new ItemHolder();
        groupHeaderFontExpr = new ItemHolder();
        selectedRowBackgroundColorExpr = new ItemHolder();
        selectedRowForegroundExpr = new ItemHolder();
        groupHeaderForegroundExpr = new ItemHolder();
        groupHeaderBackgroundExpr = new ItemHolder();
        // Group header settings start as empty text and off. This way the later parses see ""
        // rather than null when no gph tokens are loaded.
        groupHeaderFont = "";
        groupHeaderFontSize = "";
        groupHeaderForeground = "";
        groupHeaderBackground = "";
        // 0 is the same code that a gphj value of "l" sets.
        groupHeaderJustification = 0;
        groupHeaderFontBold = false;
        groupHeaderFontUnderline = false;
        groupHeaderFontItalic = false;
        // The labels field is declared at the end of the class without an initializer, so it must
        // be created here. getLabels, checkFormulas and applyColors all iterate it.
        labels = new ArrayList<ItemBase>();
        leftLabelGroups = new ArrayList<StepConnections>();
        rightLabelGroups = new ArrayList<StepConnections>();
        // Each ControlProperty names one property of this control. The two numeric arguments are
        // passed through as ControlProperty defines them.
        properties.add(new ControlProperty("TabIndex", 2, 0));

        properties.add(new ControlProperty("DataSource", 1, 2));
        properties.add(new ControlProperty("SelectedValue", 1, 0));
        properties.add(new ControlProperty("DataValue", 6, 2));
        properties.add(new ControlProperty("RecordFilter", 6, 2));
        properties.add(new ControlProperty("StatusFilter", 6, 2));
        properties.add(new ControlProperty("RowColorPrimary", 6, 0));
        properties.add(new ControlProperty("RowColorSecondary", 6, 0));
        properties.add(new ControlProperty("ActionText", 6, 0));
        properties.add(new ControlProperty("ActionForegroundColor", 6, 0));
        properties.add(new ControlProperty("ActionBackgroundColor", 6, 0));
        properties.add(new ControlProperty("LeftGutterWidth", 6, 2));
        properties.add(new ControlProperty("RightGutterWidth", 6, 2));
        properties.add(new ControlProperty("LeftGutterVisible", 6, 1));
        properties.add(new ControlProperty("RightGutterVisible", 6, 1));
        properties.add(new ControlProperty("LeftGutterDefaultImage", 6, 2));
        properties.add(new ControlProperty("RightGutterDefaultImage", 6, 2));
        properties.add(new ControlProperty("LeftGutterImages", 8, 2));
        properties.add(new ControlProperty("RightGutterImages", 8, 2));
        properties.add(new ControlProperty("LeftGutterConditions", 8, 2));
        properties.add(new ControlProperty("RightGutterConditions", 8, 2));
        properties.add(new ControlProperty("HasFocus", 3, 0));
        properties.add(new ControlProperty("MultiSelect", 3, 0));
        properties.add(new ControlProperty("PullDownText", 6, 0));
        properties.add(new ControlProperty("ReleaseText", 6, 0));
        properties.add(new ControlProperty("GroupingValue", 6, 0));
        properties.add(new ControlProperty("GroupHeaderFontSize", 6, 0));
        properties.add(new ControlProperty("GroupHeaderFontItalic", 3, 0));
        properties.add(new ControlProperty("GroupHeaderFontBold", 3, 0));
        properties.add(new ControlProperty("GroupHeaderFontUnderline", 3, 0));
        properties.add(new ControlProperty("GroupHeaderFont", 6, 0));
        properties.add(new ControlProperty("GroupHeaderForegroundColor", 6, 0));
        properties.add(new ControlProperty("GroupHeaderBackgroundColor", 6, 0));
        properties.add(new ControlProperty("GroupHeaderTextJustification", 6, 0));
        properties.add(new ControlProperty("BackgroundTransparency", 2, 0));
        properties.add(new ControlProperty("SelectedRowBackgroundColor", 6, 0));
        properties.add(new ControlProperty("SelectedRowForegroundColor", 6, 0));
        properties.add(new ControlProperty("RowDividers", 3, 0));

        // Event names the control can raise: ActUpon, Selected and PullDown.
        flags.add(new ControlEvent("ActUpon"));
        flags.add(new ControlEvent("Selected"));
        flags.add(new ControlEvent("PullDown"));

        bordered = true;
    }

    /**
     * Reads one '~'-separated group of "key=value" tokens. A gi token starts a new StepConnections
     * and sets its label. A gc token sets the description of the current one and appends it to the
     * chosen side's list. For ["gi=a", "gc=b"], one group is added with label a and description b,
     * after unquoting. A gc with no earlier gi in the same call goes onto the empty
     * StepConnections created on entry.
     */
    private void parseLabelGroups(boolean rightSide, ArrayList<String> attributeList) {
        StepConnections msg = new StepConnections();

        for (int i = 0; i < attributeList.size(); i++) {
            String token = attributeList.get(i);
            String tokenIndex;

            // Tokens without '=' or starting with '=' have no key, so they are skipped.
            int vp = token.indexOf('=');
            if (vp == -1 || vp == 0) {
                continue;
            }
            tokenIndex = token.substring(0, vp);

            // The value is everything after the first '=', so "gc=x=1" gives the formula text
            // "x=1".
            token = token.substring(vp + 1, token.length());

            if (tokenIndex.equals("gi")) {
                msg = new StepConnections();
                msg.setLabel(AppDefinition.unquote(token));
            } else if (tokenIndex.equals("gc")) {
                msg.setDescription(AppDefinition.unquote(token));
                if (rightSide) {
                    rightLabelGroups.add(msg);
                } else {
                    leftLabelGroups.add(msg);
                }

            }

        }

    }


    //region Backend Formula Handling
    @Override
    public String checkFormulas(AppDefinition app, String subPrefix) {

        // Every problem found below is appended here, and parsing goes on after each error, so one
        // call reports all the faults at once. The return value is this text followed by the base
        // class's own messages.
        StringBuilder errors = new StringBuilder();
        FlowItem fi;
        String elementName;
        ColumnSet cols;

        StateHolder sh;
        // Shared by every parse call. The parser writes into them the start and end positions that
        // appendFormulaError reports for a failing formula.
        IntHolder tempStart = new IntHolder();
        IntHolder tempEnd = new IntHolder();

        // the result of this check is not used
        if (!StringUtils.isEmpty(dataSource) && Character.isLetter(dataSource.charAt(0))) {
        }

        // With no dot, the whole string is the handle and no field path is checked. For
        // "orders.items" the handle is "orders".
        int sp = dataSource.indexOf('.');
        if (sp == -1) {
            elementName = dataSource;
        } else {
            elementName = dataSource.substring(0, sp);
        }

        // An unknown handle leaves cols null, which skips the field-path check below.
        fi = app.items.findByHandle(elementName);
        if (fi == null) {
            AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, Messages.get("ValidErr_DataSourceUnrecognized"));
            cols = null;
        } else {
            // Only these three kinds expose a ColumnSet. Any other flow item is reported as not
            // being a data source.
            if (fi instanceof DownloadCommand) {
                DownloadCommand d = (DownloadCommand) fi;
                cols = d.columns;
            } else if (fi instanceof QuerySource) {
                QuerySource q = (QuerySource) fi;
                cols = q.columns;
            } else if (fi instanceof TableItem) {
                TableItem t = (TableItem) fi;
                cols = t.fieldList;
            } else {
                AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, Messages.get("ValidErr_DataSourceNotDataSource"));
                cols = null;
            }


        }
        // Runs only when the handle resolved and a path follows the dot. resolveFieldPath fills sh
        // with the state of the field it finds.
        if (cols != null && sp > -1) {
            sh = new StateHolder();
            if (!cols.resolveFieldPath(dataSource.substring(sp + 1), sh)) {
                AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, Messages.get("ValidErr_DataSourceUnrecognized"));
            } else {
                // the field must be a list (type 3)
                if (sh.state.type != 3) {
                    AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, Messages.get("ValidErr_DataSourceNotDataSource"));
                }
            }
        }


        // result types: 1 is a string, 2 is a number
        if (StringUtils.isEmpty(dataValue)) {
            AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, Messages.get("ValidErr_ListValueNotDef"));
        } else {

            // parseCore returns 0 on success and leaves the parsed expression in
            // dataValueExpr.item. The result type is only checked on that path.
            int res = FormulaParser.parseCore(app, dataValue, null, dataValueExpr, tempStart, tempEnd);
            if (res != 0) {
                AppDefinition.appendFormulaError(errors, subPrefix, "", getKind(), name, Messages.get("FormulaValue"), res, dataValue, tempStart.value, tempEnd.value);
            } else {
                if (dataValueExpr.item.getResultType() != Value.TEXT) {
                    AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), new String[]{Messages.get("FormulaValue"), Messages.get("TypeString")}));
                }
            }
        }

        // Parsing "1" when there is no filter gives filterFormula an item in every case. Its parse
        // result is not checked.
        if (StringUtils.isEmpty(recordFilter)) {
            FormulaParser.parseCore(app, "1", null, filterFormula, tempStart, tempEnd);
        } else {
            int res = FormulaParser.parseCore(app, recordFilter, null, filterFormula, tempStart, tempEnd);
            if (res != 0) {
                AppDefinition.appendFormulaError(errors, subPrefix, "", getKind(), name, Messages.get("FormulaFilter"), res, recordFilter, tempStart.value, tempEnd.value);
            } else {
                if (filterFormula.item.getResultType() != Value.NUMBER) {
                    AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), new String[]{Messages.get("FormulaFilter"), Messages.get("TypeNumber")}));
                }
            }
        }

        // Status character validation is delegated in one call, which also fills statusFilterExpr.
        AppDefinition.validateStatusChar(app, errors, subPrefix, "", getKind(), name, statusFilter, Messages.get("FormulaStatusCharacter"), statusFilterExpr, true);


        // The pattern starting here repeats for each optional formula below. A result of 1 falls
        // back to app.evalContext.item, any other non-zero result is reported, and success is
        // followed by a result-type check. Only the holder, the source text and the property label
        // in the messages change.
        int res = FormulaParser.parseCore(app, actionText, null, actionTextExpr, tempStart, tempEnd);
        if (res == 1) {
            // A parse result of 1 is not an error for this optional property. The holder gets
            // app.evalContext.item instead, so applyColors always has an item to
            // evaluate.
            actionTextExpr.item = app.evalContext.item;
        } else if (res != 0) {
            AppDefinition.appendFormulaError(errors, subPrefix, "", getKind(), name, Messages.get("FormulaValue"), res, actionText, tempStart.value, tempEnd.value);
        } else {
            if (actionTextExpr.item.getResultType() != Value.TEXT) {
                AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), new String[]{Messages.get("FormulaValue"), Messages.get("TypeString")}));
            }
        }


        // Row colour formulas must give text. Messages name the property through the
        // FormulaSpecProperty template.
        res = FormulaParser.parseCore(app, rowColorPrimary, null, rowColorPrimaryExpr, tempStart, tempEnd);
        if (res == 1) {
            rowColorPrimaryExpr.item = app.evalContext.item;
        } else if (res != 0) {
            AppDefinition.appendFormulaError(errors, subPrefix, "", getKind(), name, StringUtils.formatString(Messages.get("FormulaSpecProperty"), "RowColorPrimary"), res, rowColorPrimary, tempStart.value, tempEnd.value);
        } else {
            if (rowColorPrimaryExpr.item.getResultType() != Value.TEXT) {
                AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), new String[]{StringUtils.formatString(Messages.get("FormulaSpecProperty"), "RowColorPrimary"), Messages.get("TypeString")}));
            }
        }


        res = FormulaParser.parseCore(app, rowColorSecondary, null, rowColorSecondaryExpr, tempStart, tempEnd);
        if (res == 1) {
            rowColorSecondaryExpr.item = app.evalContext.item;
        } else if (res != 0) {
            AppDefinition.appendFormulaError(errors, subPrefix, "", getKind(), name, StringUtils.formatString(Messages.get("FormulaSpecProperty"), "RowColorSecondary"), res, rowColorSecondary, tempStart.value, tempEnd.value);
        } else {
            if (rowColorSecondaryExpr.item.getResultType() != Value.TEXT) {
                AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), new String[]{StringUtils.formatString(Messages.get("FormulaSpecProperty"), "RowColorSecondary"), Messages.get("TypeString")}));
            }
        }


        // Selected-row colours follow the same rule and are published by applyColors under the
        // SelectedRow*Color keys.
        res = FormulaParser.parseCore(app, selectedRowBackground, null, selectedRowBackgroundColorExpr, tempStart, tempEnd);
        if (res == 1) {
            selectedRowBackgroundColorExpr.item = app.evalContext.item;
        } else if (res != 0) {
            AppDefinition.appendFormulaError(errors, subPrefix, "", getKind(), name, StringUtils.formatString(Messages.get("FormulaSpecProperty"), "SelectedRowBackgroundColor"), res, selectedRowBackground, tempStart.value, tempEnd.value);
        } else {
            if (selectedRowBackgroundColorExpr.item.getResultType() != Value.TEXT) {
                AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), new String[]{StringUtils.formatString(Messages.get("FormulaSpecProperty"), "SelectedRowBackgroundColor"), Messages.get("TypeString")}));
            }
        }


        res = FormulaParser.parseCore(app, selectedRowForeground, null, selectedRowForegroundExpr, tempStart, tempEnd);
        if (res == 1) {
            selectedRowForegroundExpr.item = app.evalContext.item;
        } else if (res != 0) {
            AppDefinition.appendFormulaError(errors, subPrefix, "", getKind(), name, StringUtils.formatString(Messages.get("FormulaSpecProperty"), "SelectedRowForegroundColor"), res, selectedRowForeground, tempStart.value, tempEnd.value);
        } else {
            if (selectedRowForegroundExpr.item.getResultType() != Value.TEXT) {
                AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), new String[]{StringUtils.formatString(Messages.get("FormulaSpecProperty"), "SelectedRowForegroundColor"), Messages.get("TypeString")}));
            }
        }


        // The left gdi text becomes the left gutter's default image formula. applyColors publishes
        // it as LeftGutterDefaultImage.
        res = FormulaParser.parseCore(app, leftGroupInfo, null, leftGutterImageExpr, tempStart, tempEnd);
        if (res == 1) {
            leftGutterImageExpr.item = app.evalContext.item;
        } else if (res != 0) {
            AppDefinition.appendFormulaError(errors, subPrefix, "", getKind(), name, Messages.get("FormulaValue"), res, leftGroupInfo, tempStart.value, tempEnd.value);
        } else {
            if (leftGutterImageExpr.item.getResultType() != Value.TEXT) {
                AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), new String[]{Messages.get("FormulaValue"), Messages.get("TypeString")}));
            }
        }


        // tempItem is reused for every group formula. Each parsed item is handed to setPrimaryLink
        // or setSecondaryLink right after its parse, before the next parse writes into tempItem.
        StepConnections con;

        ItemHolder tempItem = new ItemHolder();

        for (int i = 0; i < leftLabelGroups.size(); i++) {
            con = leftLabelGroups.get(i);

            // The gc text (description) must give a number. A parse result of 1 has no fallback
            // here and is reported like any other error.
            res = FormulaParser.parseCore(app, con.getDescription(), null, tempItem, tempStart, tempEnd);


            if (res != 0) {
                AppDefinition.appendFormulaError(errors, subPrefix, "", getKind(), name, Messages.get("FormulaValue"), res, con.getDescription(), tempStart.value, tempEnd.value);
            } else {
                if (tempItem.item.getResultType() != Value.NUMBER) {
                    AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), new String[]{Messages.get("FormulaValue"), Messages.get("TypeNumber")}));
                }
            }
            con.setPrimaryLink(tempItem.item);


            // The gi text (label) must give text and becomes the group's secondary link.
            res = FormulaParser.parseCore(app, con.getLabel(), null, tempItem, tempStart, tempEnd);


            if (res != 0) {
                AppDefinition.appendFormulaError(errors, subPrefix, "", getKind(), name, Messages.get("FormulaValue"), res, con.getLabel(), tempStart.value, tempEnd.value);
            } else {
                if (tempItem.item.getResultType() != Value.TEXT) {
                    AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), new String[]{Messages.get("FormulaValue"), Messages.get("TypeString")}));
                }
            }
            con.setSecondaryLink(tempItem.item);


        }
        // The right gutter repeats the left: first its default image formula, then each of its
        // label groups.
        res = FormulaParser.parseCore(app, rightGroupInfo, null, rightGutterImageExpr, tempStart, tempEnd);
        if (res == 1) {
            rightGutterImageExpr.item = app.evalContext.item;
        } else if (res != 0) {
            AppDefinition.appendFormulaError(errors, subPrefix, "", getKind(), name, Messages.get("FormulaValue"), res, rightGroupInfo, tempStart.value, tempEnd.value);
        } else {
            if (rightGutterImageExpr.item.getResultType() != Value.TEXT) {
                AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), new String[]{Messages.get("FormulaValue"), Messages.get("TypeString")}));
            }
        }


        for (int i = 0; i < rightLabelGroups.size(); i++) {
            con = rightLabelGroups.get(i);

            res = FormulaParser.parseCore(app, con.getDescription(), null, tempItem, tempStart, tempEnd);


            if (res != 0) {
                AppDefinition.appendFormulaError(errors, subPrefix, "", getKind(), name, Messages.get("FormulaValue"), res, con.getDescription(), tempStart.value, tempEnd.value);
            } else {
                if (tempItem.item.getResultType() != Value.NUMBER) {
                    AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), new String[]{Messages.get("FormulaValue"), Messages.get("TypeNumber")}));
                }
            }
            con.setPrimaryLink(tempItem.item);


            res = FormulaParser.parseCore(app, con.getLabel(), null, tempItem, tempStart, tempEnd);


            if (res != 0) {
                AppDefinition.appendFormulaError(errors, subPrefix, "", getKind(), name, Messages.get("FormulaValue"), res, con.getLabel(), tempStart.value, tempEnd.value);
            } else {
                if (tempItem.item.getResultType() != Value.TEXT) {
                    AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), new String[]{Messages.get("FormulaValue"), Messages.get("TypeString")}));
                }
            }
            con.setSecondaryLink(tempItem.item);


        }


        // Pull-down and release texts are optional text formulas, published by applyColors under
        // PullDownText and ReleaseText.
        res = FormulaParser.parseCore(app, pullDownText, null, pullDownTextExpr, tempStart, tempEnd);
        if (res == 1) {
            pullDownTextExpr.item = app.evalContext.item;
        } else if (res != 0) {
            AppDefinition.appendFormulaError(errors, subPrefix, "", getKind(), name, Messages.get("FormulaValue"), res, pullDownText, tempStart.value, tempEnd.value);
        } else {
            if (pullDownTextExpr.item.getResultType() != Value.TEXT) {
                AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), new String[]{Messages.get("FormulaValue"), Messages.get("TypeString")}));
            }
        }



        res = FormulaParser.parseCore(app, releaseText, null, releaseTextExpr, tempStart, tempEnd);
        if (res == 1) {
            releaseTextExpr.item = app.evalContext.item;
        } else if (res != 0) {
            AppDefinition.appendFormulaError(errors, subPrefix, "", getKind(), name, Messages.get("FormulaValue"), res, releaseText, tempStart.value, tempEnd.value);
        } else {
            if (releaseTextExpr.item.getResultType() != Value.TEXT) {
                AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), new String[]{Messages.get("FormulaValue"), Messages.get("TypeString")}));
            }
        }



        res = FormulaParser.parseCore(app, groupingValue, null, groupingValueExpr, tempStart, tempEnd);
        if (res == 1) {
            // result 1 leaves the grouping expression as parsed
        } else if (res != 0) {
            AppDefinition.appendFormulaError(errors, subPrefix, "", getKind(), name, Messages.get("FormulaValue"), res, groupingValue, tempStart.value, tempEnd.value);
        } else {
            if (groupingValueExpr.item.getResultType() != Value.TEXT) {
                AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), new String[]{Messages.get("FormulaValue"), Messages.get("TypeString")}));
            }
        }

        // Group header font and colours must give text, and the font size must give a number. The
        // colour messages use the generic labels ForegroundColor and BackgroundColor.
        res = FormulaParser.parseCore(app, groupHeaderFont, null, groupHeaderFontExpr, tempStart, tempEnd);

        if (res == 1) {
            groupHeaderFontExpr.item = app.evalContext.item;
        } else if (res != 0) {
            AppDefinition.appendFormulaError(errors, subPrefix, "", getKind(), name, StringUtils.formatString(Messages.get("FormulaSpecProperty"), "GroupHeaderFont"), res, groupHeaderFont, tempStart.value, tempEnd.value);
        } else {
            if (groupHeaderFontExpr.item.getResultType() != Value.TEXT) {
                AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), new String[]{StringUtils.formatString(Messages.get("FormulaSpecProperty"), "GroupHeaderFont"), Messages.get("TypeString")}));
            }
        }

        res = FormulaParser.parseCore(app, groupHeaderFontSize, null, groupHeaderFontSizeExpr, tempStart, tempEnd);
        if (res == 1) {
            groupHeaderFontSizeExpr.item = app.evalContext.item;
        } else if (res != 0) {
            AppDefinition.appendFormulaError(errors, subPrefix, "", getKind(), name, StringUtils.formatString(Messages.get("FormulaSpecProperty"), "GroupHeaderFontSize"), res, groupHeaderFontSize, tempStart.value, tempEnd.value);
        } else {
            if (groupHeaderFontSizeExpr.item.getResultType() != Value.NUMBER) {
                AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), new String[]{StringUtils.formatString(Messages.get("FormulaSpecProperty"), "GroupHeaderFontSize"), Messages.get("TypeNumber")}));
            }
        }

        res = FormulaParser.parseCore(app, groupHeaderForeground, null, groupHeaderForegroundExpr, tempStart, tempEnd);
        if (res == 1) {
            groupHeaderForegroundExpr.item = app.evalContext.item;
        } else if (res != 0) {
            AppDefinition.appendFormulaError(errors, subPrefix, "", getKind(), name, StringUtils.formatString(Messages.get("FormulaSpecProperty"), "ForegroundColor"), res, groupHeaderForeground, tempStart.value, tempEnd.value);
        } else {
            if (groupHeaderForegroundExpr.item.getResultType() != Value.TEXT) {
                AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), new String[]{StringUtils.formatString(Messages.get("FormulaSpecProperty"), "ForegroundColor"), Messages.get("TypeString")}));
            }
        }

        res = FormulaParser.parseCore(app, groupHeaderBackground, null, groupHeaderBackgroundExpr, tempStart, tempEnd);
        if (res == 1) {
            groupHeaderBackgroundExpr.item = app.evalContext.item;
        } else if (res != 0) {
            AppDefinition.appendFormulaError(errors, subPrefix, "", getKind(), name, StringUtils.formatString(Messages.get("FormulaSpecProperty"), "BackgroundColor"), res, groupHeaderBackground, tempStart.value, tempEnd.value);
        } else {
            if (groupHeaderBackgroundExpr.item.getResultType() != Value.TEXT) {
                AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), new String[]{StringUtils.formatString(Messages.get("FormulaSpecProperty"), "BackgroundColor"), Messages.get("TypeString")}));
            }
        }


        // check FormulaLVLabels

        FormulaIndexedLabel label;
        // Shared holder for every label formula. After each parse its item is copied into the
        // label's own formula holder, so the next parse can reuse it.
        ItemHolder labelValueExpr = new ItemHolder();
        int lineUsage[] = {0, 0, 0, 0, 0, 0};       // six lines of labels, numbered 1 to 6
        int totalPercentage[] = {0, 0, 0, 0, 0, 0};


        for (int i = 0; i < labels.size(); i++) {
            // Every entry in labels must be a FormulaIndexedLabel, or this cast throws.
            label = (FormulaIndexedLabel) getLabels().get(i);

            // A line outside 1..6 is reported and never used as an index. This keeps lineUsage and
            // totalPercentage in bounds.
            boolean lineValid = label.getLine() >= 1 && label.getLine() <= 6;
            if (!lineValid) {
                AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.formatInt("One of the list view labels has invalid line index {0}.", label.getLine()));
            } else {
                lineUsage[label.getLine() - 1]++;
            }
            // Valid order indexes are 0 and 1, which fits the limit of two labels per line checked
            // after the loop.
            if (label.getIndex() < 0 || label.getIndex() > 1) {
                AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format("A list view label from line {0} has an invalid order index {1}.", new String[]{String.valueOf(label.getLine()), String.valueOf(label.getIndex())}));
            }
            // A percentage counts toward its line's total only when it is within 0..100 and the
            // line index is valid.
            if (label.getPercentage() < 0 || label.getPercentage() > 100) {
                AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format("A list view label from line {0} has an invalid percentage {1}.", new String[]{String.valueOf(label.getLine()), String.valueOf(label.getPercentage())}));
            } else if (lineValid) {
                totalPercentage[label.getLine() - 1] += label.getPercentage();
            }

            // Each label has five formulas: text, font family, font size, foreground and
            // background. Every one takes the evalContext fallback on result 1, and only font size
            // must give a number.
            res = FormulaParser.parseCore(app, label.text, null, labelValueExpr, tempStart, tempEnd);

            if (res == 1) {
                labelValueExpr.item = app.evalContext.item;
            } else if (res != 0) {
                AppDefinition.appendFormulaError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("FormulaLVLText"), new String[]{String.valueOf(label.getLine()), String.valueOf(label.getIndex()), "Text"}), res, label.text, tempStart.value, tempEnd.value);

            } else {
                if (labelValueExpr.item.getResultType() != Value.TEXT) {
                    AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), new String[]{StringUtils.format(Messages.get("FormulaLVLText"), new String[]{String.valueOf(label.getLine()), String.valueOf(label.getIndex()), "Text"}), Messages.get("TypeString")}));
                }
            }
            // Assigned whatever the parse result, so after result 1 the label holds
            // app.evalContext.item.
            label.textFormula.item = labelValueExpr.item;

            res = FormulaParser.parseCore(app, label.fontFamily, null, labelValueExpr, tempStart, tempEnd);

            if (res == 1) {
                labelValueExpr.item = app.evalContext.item;
            } else if (res != 0) {
                AppDefinition.appendFormulaError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("FormulaListViewLabelProp"), new String[]{String.valueOf(label.getLine()), String.valueOf(label.getIndex()), "FontFamily"}), res, label.fontFamily, tempStart.value, tempEnd.value);
            } else {
                if (labelValueExpr.item.getResultType() != Value.TEXT) {
                    AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), new String[]{Messages.get("FormulaListViewLabelProp"), String.valueOf(label.getLine()), String.valueOf(label.getIndex()), "FontFamily", Messages.get("TypeString")}));
                }
            }
            label.fontFamilyFormula.item = labelValueExpr.item;

            res = FormulaParser.parseCore(app, label.fontSize, null, labelValueExpr, tempStart, tempEnd);

            if (res == 1) {
                labelValueExpr.item = app.evalContext.item;
            } else if (res != 0) {
                AppDefinition.appendFormulaError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("FormulaListViewLabelProp"), new String[]{String.valueOf(label.getLine()), String.valueOf(label.getIndex()), "FontSize"}), res, label.fontSize, tempStart.value, tempEnd.value);

            } else {
                if (labelValueExpr.item.getResultType() != Value.NUMBER) {
                    AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), new String[]{Messages.get("FormulaListViewLabelProp"), String.valueOf(label.getLine()), String.valueOf(label.getIndex()), "FontSize", Messages.get("TypeNumber")}));
                }
            }
            label.fontSizeFormula.item = labelValueExpr.item;

            res = FormulaParser.parseCore(app, label.foregroundColor, null, labelValueExpr, tempStart, tempEnd);

            if (res == 1) {
                labelValueExpr.item = app.evalContext.item;
            } else if (res != 0) {
                AppDefinition.appendFormulaError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("FormulaListViewLabelProp"), new String[]{String.valueOf(label.getLine()), String.valueOf(label.getIndex()), "ForegroundColor"}), res, label.foregroundColor, tempStart.value, tempEnd.value);

            } else {
                if (labelValueExpr.item.getResultType() != Value.TEXT) {
                    AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), new String[]{Messages.get("FormulaListViewLabelProp"), String.valueOf(label.getLine()), String.valueOf(label.getIndex()), "ForegroundColor", Messages.get("TypeString")}));
                }
            }
            label.foregroundFormula.item = labelValueExpr.item;

            res = FormulaParser.parseCore(app, label.backgroundColor, null, labelValueExpr, tempStart, tempEnd);

            if (res == 1) {
                labelValueExpr.item = app.evalContext.item;
            } else if (res != 0) {
                AppDefinition.appendFormulaError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("FormulaListViewLabelProp"), new String[]{String.valueOf(label.getLine()), String.valueOf(label.getIndex()), "BackgroundColor"}), res, label.backgroundColor, tempStart.value, tempEnd.value);

            } else {
                if (labelValueExpr.item.getResultType() != Value.TEXT) {
                    AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), new String[]{Messages.get("FormulaListViewLabelProp"), String.valueOf(label.getLine()), String.valueOf(label.getIndex()), "BackgroundColor", Messages.get("TypeString")}));
                }
            }
            label.backgroundFormula.item = labelValueExpr.item;

        }
        // Per-line totals are checked only once all labels have been counted. A line over 100% or
        // with more than two labels is reported once.
        for (int i = 0; i < 6; i++) {

            if (totalPercentage[i] > 100) {
                AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format("The label percentages for line {0} add up to {1}%.", new String[]{String.valueOf(i + 1), String.valueOf(totalPercentage[i])}));
            }
            if (lineUsage[i] > 2) {
                AppDefinition.appendValidationError(errors, subPrefix, "", getKind(), name, StringUtils.format("Line {0} has {1} labels on it.", new String[]{String.valueOf(i + 1), String.valueOf(lineUsage[i])}));
            }
        }
        // The base class's checks are appended last, so this control's messages come first in the
        // returned text.
        return errors.append(super.checkFormulas(app, subPrefix)).toString();
    }
    //endregion

    public List<ItemBase> getLabels() {
        // Returns the field itself, so changes made through the returned list change this
        // control's labels.
        return labels;
    }


    //region Backend Execution

    @Override
    public boolean applyColors(ClientSession session) {

        // One PageHolder is reused for every evaluation. Its page is read and stored right after
        // each calculate call.
        PageHolder temp = new PageHolder();


        // Each parsed holder is evaluated in a fixed order. The first non-zero result adds an
        // error line and returns false, and values already put into handlers for earlier
        // properties stay there.
        int res = actionTextExpr.item.calculate(session, temp);
        if (res != 0) {
            session.addErrorLine(StringUtils.formatString(Messages.lookup(0, "EvalFormulaErr"), StringUtils.formatString(Messages.lookup(0, "FormulaSpecProperty"), "ActionText")));
            return false;
        }
        // Keys are the control name plus a property suffix. For a control named "List1" this entry
        // is "List1.ActionText".
        session.clientState.handlers.put(this.name + ".ActionText", temp.page);


        res = rowColorPrimaryExpr.item.calculate(session, temp);
        if (res != 0) {
            session.addErrorLine(StringUtils.formatString(Messages.lookup(0, "EvalFormulaErr"), StringUtils.formatString(Messages.lookup(0, "FormulaSpecProperty"), "RowColorPrimary")));
            return false;
        }
        session.clientState.handlers.put(this.name + ".RowColorPrimary", temp.page);


        res = rowColorSecondaryExpr.item.calculate(session, temp);
        if (res != 0) {
            session.addErrorLine(StringUtils.formatString(Messages.lookup(0, "EvalFormulaErr"), StringUtils.formatString(Messages.lookup(0, "FormulaSpecProperty"), "RowColorSecondary")));
            return false;
        }
        session.clientState.handlers.put(this.name + ".RowColorSecondary", temp.page);


        res = selectedRowBackgroundColorExpr.item.calculate(session, temp);
        if (res != 0) {
            session.addErrorLine(StringUtils.formatString(Messages.lookup(0, "EvalFormulaErr"), StringUtils.formatString(Messages.lookup(0, "FormulaSpecProperty"), "SelectedRowBackgroundColor")));
            return false;
        }
        session.clientState.handlers.put(this.name + ".SelectedRowBackgroundColor", temp.page);


        res = selectedRowForegroundExpr.item.calculate(session, temp);
        if (res != 0) {
            session.addErrorLine(StringUtils.formatString(Messages.lookup(0, "EvalFormulaErr"), StringUtils.formatString(Messages.lookup(0, "FormulaSpecProperty"), "SelectedRowForegroundColor")));
            return false;
        }
        session.clientState.handlers.put(this.name + ".SelectedRowForegroundColor", temp.page);


        // The gutter default images come from leftGroupInfo and rightGroupInfo, parsed in
        // checkFormulas.
        res = leftGutterImageExpr.item.calculate(session, temp);
        if (res != 0) {
            session.addErrorLine(StringUtils.formatString(Messages.lookup(0, "EvalFormulaErr"), StringUtils.formatString(Messages.lookup(0, "FormulaSpecProperty"), "LeftGutterDefaultImage")));
            return false;
        }
        session.clientState.handlers.put(this.name + ".LeftGutterDefaultImage", temp.page);


        res = rightGutterImageExpr.item.calculate(session, temp);
        if (res != 0) {
            session.addErrorLine(StringUtils.formatString(Messages.lookup(0, "EvalFormulaErr"), StringUtils.formatString(Messages.lookup(0, "FormulaSpecProperty"), "RightGutterDefaultImage")));
            return false;
        }
        session.clientState.handlers.put(this.name + ".RightGutterDefaultImage", temp.page);


        res = pullDownTextExpr.item.calculate(session, temp);
        if (res != 0) {
            session.addErrorLine(StringUtils.formatString(Messages.lookup(0, "EvalFormulaErr"), StringUtils.formatString(Messages.lookup(0, "FormulaSpecProperty"), "PullDownText")));
            return false;
        }
        session.clientState.handlers.put(this.name + ".PullDownText", temp.page);


        res = releaseTextExpr.item.calculate(session, temp);
        if (res != 0) {
            session.addErrorLine(StringUtils.formatString(Messages.lookup(0, "EvalFormulaErr"), StringUtils.formatString(Messages.lookup(0, "FormulaSpecProperty"), "ReleaseText")));
            return false;
        }
        session.clientState.handlers.put(this.name + ".ReleaseText", temp.page);


        // Group header values are published under keys that start with GroupHeader. For the
        // colours, the error text uses the shorter ForegroundColor and BackgroundColor labels.
        res = groupHeaderFontSizeExpr.item.calculate(session, temp);
        if (res != 0) {
            session.addErrorLine(StringUtils.formatString(Messages.lookup(0, "EvalFormulaErr"), StringUtils.formatString(Messages.lookup(0, "FormulaSpecProperty"), "GroupHeaderFontSize")));
            return false;
        }
        session.clientState.handlers.put(this.name + ".GroupHeaderFontSize", temp.page);


        res = groupHeaderFontExpr.item.calculate(session, temp);
        if (res != 0) {
            session.addErrorLine(StringUtils.formatString(Messages.lookup(0, "EvalFormulaErr"), StringUtils.formatString(Messages.lookup(0, "FormulaSpecProperty"), "GroupHeaderFont")));
            return false;
        }
        session.clientState.handlers.put(this.name + ".GroupHeaderFont", temp.page);


        res = groupHeaderForegroundExpr.item.calculate(session, temp);
        if (res != 0) {
            session.addErrorLine(StringUtils.formatString(Messages.lookup(0, "EvalFormulaErr"), StringUtils.formatString(Messages.lookup(0, "FormulaSpecProperty"), "ForegroundColor")));
            return false;
        }
        session.clientState.handlers.put(this.name + ".GroupHeaderForegroundColor", temp.page);


        res = groupHeaderBackgroundExpr.item.calculate(session, temp);
        if (res != 0) {
            session.addErrorLine(StringUtils.formatString(Messages.lookup(0, "EvalFormulaErr"), StringUtils.formatString(Messages.lookup(0, "FormulaSpecProperty"), "BackgroundColor")));
            return false;
        }
        session.clientState.handlers.put(this.name + ".GroupHeaderBackgroundColor", temp.page);


        FormulaIndexedLabel label;

        // Same requirement as in checkFormulas: every label must be a FormulaIndexedLabel.
        for (int i = 0; i < labels.size(); i++) {
            label = (FormulaIndexedLabel) getLabels().get(i);
            if (!label.applyColors(session)) {
                return false;
            }
        }
        // The base class is reached only after every formula here and every label has evaluated
        // without error.
        return super.applyColors(session);

    }

    /**
     * Splits each token at its first ':' into a key and a value, so "at:\"a:b\"" gives key at and
     * value "\"a:b\"". A token without ':' becomes a key with an empty value, and one starting
     * with ':' is skipped. Keys are matched exactly and case-sensitively. Keys this method does
     * not handle go to setProperty.
     */
    public void loadProperties(ArrayList<String> attributeList) {
        String token, tokenIndex;
        int vp;

        for (int i = 0; i < attributeList.size(); i++) {
            token = attributeList.get(i);
            vp = token.indexOf(':');

            if (vp == -1) {
                tokenIndex = token;
                token = "";
            } else if (vp == 0) {
                continue;
            } else {
                tokenIndex = token.substring(0, vp);
                token = token.substring(vp + 1, token.length());
            }

            // ds is stored raw, while most other text values pass through AppDefinition.unquote.
            if (tokenIndex.equals("ds")) {
                dataSource = token;
            } else if (tokenIndex.equals("dv")){
                dataValue = AppDefinition.unquote(token);
            } else if (tokenIndex.equals("rf")) {
                recordFilter = AppDefinition.unquote(token);
            } else if (tokenIndex.equals("sf")) {
                statusFilter = AppDefinition.unquote(token);
            } else if (tokenIndex.equals("sv")) {
                selectedValue = AppDefinition.unquote(token);
            } else if (tokenIndex.equals("pr")) {
                rowColorPrimary = AppDefinition.unquote(token);
            } else if (tokenIndex.equals("sr")) {
                rowColorSecondary = AppDefinition.unquote(token);
            } else if (tokenIndex.equals("at")) {
                actionText = AppDefinition.unquote(token);
            } else if (tokenIndex.equals("af")) {
                actionForeground = AppDefinition.unquote(token);
            } else if (tokenIndex.equals("ab")) {
                actionBackground = AppDefinition.unquote(token);
            } else if (tokenIndex.equals("lvgl")) {
                parseGroupSection(false, attributeList);
            } else if (tokenIndex.equals("lvgr")) {
                parseGroupSection(true, attributeList);

            } else if (tokenIndex.equals("tl")) {
                try {
                    topLeftMargin = Integer.parseInt(AppDefinition.unquote(token));
                } catch (NumberFormatException e) {
                    topLeftMargin = 0;
                    e.printStackTrace();
                }
            } else if (tokenIndex.equals("tr")) {
                try {
                    topRightMargin = Integer.parseInt(AppDefinition.unquote(token));
                } catch (NumberFormatException e) {
                    topRightMargin = 0;
                    e.printStackTrace();
                }
            } else if (tokenIndex.equals("bl")) {
                try {
                    bottomLeftMargin = Integer.parseInt(AppDefinition.unquote(token));
                } catch (NumberFormatException e) {
                    bottomLeftMargin = 0;
                    e.printStackTrace();
                }
            } else if (tokenIndex.equals("br")) {
                try {
                    bottomRightMargin = Integer.parseInt(AppDefinition.unquote(token));
                } catch (NumberFormatException e) {
                    bottomRightMargin = 0;
                    e.printStackTrace();
                }
            } else if (tokenIndex.equals("bt")) {
                // Clamped only after a successful parse. For example bt:150 stores 100 and bt:-5
                // stores 0.
                try {
                    backgroundTransparency = Integer.parseInt(AppDefinition.unquote(token));
                    clampBackgroundTransparency(backgroundTransparency);
                } catch (NumberFormatException e) {
                    backgroundTransparency = 0;
                    e.printStackTrace();
                }
            } else if (tokenIndex.equals("ms")) {
                // Yes/no flags use parseYesNo with false as the fallback.
                multiSelect = AppDefinition.parseYesNo(token, false);
            } else if (tokenIndex.equals("pd")) {
                pullDownText = AppDefinition.unquote(token);
            } else if (tokenIndex.equals("rt")) {
                releaseText = AppDefinition.unquote(token);
            } else if (tokenIndex.equals("gpv")) {
                groupingValue = AppDefinition.unquote(token);
            } else if (tokenIndex.equals("gphfs")) {
                groupHeaderFontSize = AppDefinition.unquote(token);
            } else if (tokenIndex.equals("gphff")) {
                groupHeaderFont = AppDefinition.unquote(token);
            } else if (tokenIndex.equals("gphf")) {
                groupHeaderForeground = AppDefinition.unquote(token);
            } else if (tokenIndex.equals("gphb")) {
                groupHeaderBackground = AppDefinition.unquote(token);
            } else if (tokenIndex.equals("gphfi")) {
                groupHeaderFontItalic = AppDefinition.parseYesNo(token, false);
            } else if (tokenIndex.equals("gphfb")) {
                groupHeaderFontBold = AppDefinition.parseYesNo(token, false);
            } else if (tokenIndex.equals("gphfl")) {
                groupHeaderFontUnderline = AppDefinition.parseYesNo(token, false);
            } else if (tokenIndex.equals("gphj")) {

                // Lowercasing with Locale.US makes "L", "R" and "C" match no matter what the
                // default locale is.
                if (token.toLowerCase(Locale.US).equals("l")) {
                    groupHeaderJustification = 0;

                } else if (token.toLowerCase(Locale.US).equals("r")) {
                    groupHeaderJustification = 1;

                } else if (token.toLowerCase(Locale.US).equals("c")) {
                    groupHeaderJustification = 2;
                }

            } else if (tokenIndex.equals("srbc")) {
                selectedRowBackground = AppDefinition.unquote(token);
            } else if (tokenIndex.equals("srfc")) {
                selectedRowForeground = AppDefinition.unquote(token);
            } else if (tokenIndex.equals("div")) {
                rowDividers = AppDefinition.parseYesNo(token, false);
            } else {
                setProperty(tokenIndex, token);
            }
        }
    }

    /**
     * Rescans the full attribute list for gutter settings and stores them on the side chosen by
     * rightSide. gw gives the width, gdi the default image formula text, and gci the label groups.
     * The width and image text are written only at the end, so the last gw and gdi tokens in the
     * list win.
     */
    public void parseGroupSection(boolean rightSide, ArrayList<String> attributeList) {


        String token, tokenValue;
        int vp;

        String groupInfo = "";
        int groupWidth = 0;

        String groupInfoToken;
        ArrayList<String> groupInfoTokens;

        for (int i = 0; i < attributeList.size(); i++) {
            token = attributeList.get(i);
            vp = token.indexOf(':');

            if (vp == -1) {
                tokenValue = token;
                token = "";
            } else if (vp == 0) {
                continue;
            } else {
                tokenValue = token.substring(0, vp);
                token = token.substring(vp + 1, token.length());
            }

            // 50 is set before parsing so an unparsable gw still gives 50. A valid number replaces
            // it.
            if (tokenValue.equals("gw")) {
                groupWidth = 50;
                try {
                    groupWidth = Integer.parseInt(token);
                } catch (Exception e) {
                    // no error
                }

            } else if (tokenValue.equals("gdi")) {

                groupInfo = AppDefinition.unquote(token);


            } else if (tokenValue.equals("gci")) {

                int terminatorIndex;

                while (true) {
                    terminatorIndex = token.indexOf(';');
                    if (terminatorIndex == -1) break;
                    groupInfoToken = token.substring(0, terminatorIndex);
                    token = token.substring(terminatorIndex + 1, token.length());   //skip ';'

                    groupInfoTokens = new ArrayList<String>();
                    StringUtils.splitIntoList(groupInfoToken, '~', groupInfoTokens);

                    parseLabelGroups(rightSide, groupInfoTokens);
                }

                // Handles the part after the last ';', or the whole value when it has no ';'.
                groupInfoTokens = new ArrayList<String>();

                StringUtils.splitIntoList(token, '~', groupInfoTokens);

                parseLabelGroups(rightSide, groupInfoTokens);

            }
        }  // end of loop over all the tokens


        // Without gdi or gw tokens the chosen side gets empty image text and width 0.
        if (rightSide) {
            rightGroupInfo = groupInfo;
            rightGroupWidth = groupWidth;
        } else {
            leftGroupInfo = groupInfo;
            leftGroupWidth = groupWidth;
        }


    }


    /**
     * The argument is not read. The bounds are applied to the backgroundTransparency field set
     * just before the call.
     */
    private void clampBackgroundTransparency(int transparency) {
        // keep the value within 0 to 100
        if (backgroundTransparency < 0) {
            backgroundTransparency = 0;
        } else if (backgroundTransparency > 100) {
            backgroundTransparency = 100;
        }
    }
    //endregion Backend Execution


    @Override
    public String getKind() {
        // This kind string is passed with every validation message this control reports.
        return "FCListView";
    }


    /**
     * Every entry is cast to FormulaIndexedLabel in checkFormulas and applyColors, so any other
     * ItemBase here causes a ClassCastException.
     */
    private List<ItemBase> labels;


}
