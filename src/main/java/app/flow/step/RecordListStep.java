package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.ObjectHolder;
import app.util.PageHolder;
import app.util.StateHolder;
import app.util.StringHolder;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

//A RecordListStep object defines a list of records from which user can select one.
public final class RecordListStep extends FlowItem {

    // Application specific public data.
    public String dataSourceId;
    public ItemHolder statusFormula;
    public ItemHolder lineFormula;
    public ItemHolder filterFormula;
    public int startRow;
    public int linesPerRecord;
    public char initialRecord;
    public String listText;          // Formula text that builds each listed line.
    public boolean echoEnabled;
    public String statusCharacter;
    public String filterText;        // the criteria that records must meet to be listed.
    //------------------

    // Private data.
    private StringPair nextConnector;
    private StringPair escapeConnector;
    private StringPair noDataConnector;
    public String description; // Description of last run of the item


    //Constructor:
    public RecordListStep(String itemId, String itemName) {
        super(itemId, itemName);
        // Perform application specific public instance variable initializations.
        description = "";
        statusFormula = new ItemHolder();
        lineFormula = new ItemHolder();
        filterFormula = new ItemHolder();
        startRow = 0;
        linesPerRecord = 1;
        initialRecord = 'f';
        listText = "";
        echoEnabled = false;
        statusCharacter = String.valueOf('*');
        filterText = "";
        //-------------------------------------------
    }


    // Private methods.
    private String getEscapeText() {
        return escapeConnector == null ? "" : escapeConnector.label;
    }

    private String getNextText() {
        return nextConnector == null ? "" : nextConnector.label;
    }

    private String getNoDataText() {
        return noDataConnector == null ? "" : noDataConnector.label;
    }
    //----------------------


    // Abstract method implementations.
    // render method returns warnings and errors in the item.
    @Override
    public String render(AppDefinition appDef, String context, String location, int subroutine) {
        StringBuilder result = new StringBuilder();
        IntHolder errOffsetHolder = new IntHolder();
        IntHolder errLengthHolder = new IntHolder();

        if(StringUtils.isEmpty(dataSourceId)) {
            AppDefinition.appendValidationError(result, context, location, getTypeName(), this.getName(), Messages.getString("ValidErr_DataSourceNotDefined"));
        }
        else {
            // The text before the first dot names the source item and the rest is a field path
            // inside it. For example, "Orders.Lines" looks up item "Orders" and path "Lines",
            // while an id with no dot uses the item itself.
            int pos = this.dataSourceId.indexOf('.');
            String src = (pos == -1) ? this.dataSourceId : this.dataSourceId.substring(0, pos);
            ColumnSet fieldList = null;
            FlowItem ai = appDef.items.findByHandle(src); // lookup item in source hash table using the string.
            if (ai == null) {
                AppDefinition.appendValidationError(result, context, location, getTypeName(), this.getName(), Messages.getString("ValidErr_DataSourceUnrecognized"));
            }
            else {
                if (ai instanceof DownloadCommand) {
                    fieldList = ((DownloadCommand) ai).columns;
                }
                else if (ai instanceof QuerySource) {
                    fieldList = ((QuerySource)ai).columns;
                }
                else if (ai instanceof TableItem) {
                    fieldList = ((TableItem) ai).fieldList;
                }
                else {
                    AppDefinition.appendValidationError(result, context, location, getTypeName(), this.getName(), Messages.getString("ValidErr_DataSourceNotDataSource"));
                }
            }
            // A field path is checked only when a dot was present and the item exposed a field
            // list. The resolved field must then report state type 3.
            if(fieldList != null && pos > -1) {
                StateHolder holder = new StateHolder();
                if(!fieldList.resolveFieldPath(dataSourceId.substring(pos + 1), holder)) {
                    AppDefinition.appendValidationError(result, context, location, getTypeName(), this.getName(), Messages.getString("ValidErr_DataSourceUnrecognized"));
                }
                if(holder.state != null && holder.state.type != 3) {
                    AppDefinition.appendValidationError(result, context, location, getTypeName(), this.getName(), Messages.getString("ValidErr_DataSourceNotDataSource"));
                }
            }
        }

        // The start row must lie between 1 and 80. load only rejects values below 1, so the upper
        // limit is checked nowhere but here.
        if (startRow < 1 || startRow > 80) {
            AppDefinition.appendValidationError(result, context, location, getTypeName(), this.getName(), Messages.getString("ValidErr_StartRowOutOfRange"));
        }

        if ((initialRecord != 'f') && (initialRecord != 'c')) {
            AppDefinition.appendValidationError(result, context, location, getTypeName(), this.getName(), Messages.getString("ValidErr_InitRecOptionBad"));
        }

        // Validate the list text formula.
        if (StringUtils.isEmpty(listText)) {
            AppDefinition.appendValidationError(result, context, location, getTypeName(), this.getName(), Messages.getString("ValidErr_ListTextNotDef"));
        }
        else {
            int err = FormulaParser.parseCore(appDef, this.listText, null, this.lineFormula, errOffsetHolder, errLengthHolder);
            if (err != 0) {
                AppDefinition.appendFormulaError(result, context, location, getTypeName(), this.getName(),
                        Messages.getString("FormulaLine"), err, this.listText, errOffsetHolder.value, errLengthHolder.value);
            }
            else if (this.lineFormula.item.getResultType() != Value.TEXT) {
                String[] parts = {Messages.getString("FormulaLine"), Messages.getString("TypeString")};
                AppDefinition.appendValidationError(result, context, location, getTypeName(), this.getName(),
                        StringUtils.format(Messages.getString("ValidErr_FormulaResWrongType"), parts));
            }
        }
        //-----------------------------------------------------

        //Validate the filter text formula.
        if (!StringUtils.isEmpty(this.filterText)) {
            int err = FormulaParser.parseCore(appDef, this.filterText, null, this.filterFormula, errOffsetHolder, errLengthHolder);
            if (err != 0) {
                AppDefinition.appendFormulaError(result, context, location, getTypeName(), this.getName(),
                        Messages.getString("FormulaFilter"), err, this.filterText, errOffsetHolder.value, errLengthHolder.value);
            } else if (this.filterFormula.item.getResultType() != Value.NUMBER) {
                String[] parts = {Messages.getString("FormulaFilter"), Messages.getString("TypeString")};
                AppDefinition.appendValidationError(result, context, location, getTypeName(), this.getName(),
                        StringUtils.format(Messages.getString("ValidErr_FormulaResWrongType"), parts));
            }
        }
        //-------------------------------------------

        AppDefinition.validateStatusChar(appDef, result, context, location, getTypeName(), this.getName(), this.statusCharacter, Messages.getString("FormulaStatusCharacter"), this.statusFormula, true);

        AppDefinition.validateItemReference(appDef, result, context, location, getTypeName(),this.getName(), getNextText(), Messages.getString("NextItem_Next"), subroutine);

        AppDefinition.validateItemReference(appDef, result, context, location, getTypeName(),this.getName(), getEscapeText(), Messages.getString("NextItem_Cancel"), subroutine);

        AppDefinition.validateItemReference(appDef, result, context, location, getTypeName(),this.getName(), getNoDataText(), Messages.getString("NextItem_NoData"), subroutine);

        return result.toString();
    }

    //Returns the description of the last run of the item. It is used to give auditors info about the item.
    //If the item contains no useful information it can return an empty string.
    @Override
    public String getDetail() {
        return description;
    }

    // load an array of strings read from connected client into item.
    @Override
    public boolean load(ClientSession sess, ArrayList<String> input) {
        for(int i=0; i < input.size(); i++) {
            String line = input.get(i);
            int colonpos = line.indexOf(':');
            // Skips lines with nothing before the colon, such as ":x", and lines with nothing
            // after it, such as "ds:".
            if(colonpos < 1 || colonpos == line.length()-1) {
                continue; // No property name or no properties value continue to next item.
            }
            // Lowercasing with Locale.US keeps keys like "i" and "line" matching under any default
            // locale, including ones with a dotless i.
            String name = line.substring(0,colonpos).toLowerCase(Locale.US);
            String value= line.substring(colonpos+1);
            if (name.equals("ds")) {
                this.dataSourceId = value;
            }
            else if (name.equals("fr")) {  //first row.
                try {
                    this.startRow = Integer.parseInt(value);
                }
                catch(Exception ex) {
                    // A start row that is not an integer, or is below 1, fails the whole load. A
                    // bad lines-per-record value does not.
                    String err = StringUtils.format(Messages.getString(0, "StringNotInteger"), value, Messages.getString(0, "Integer_ListRow"));
                    sess.addErrorLine(err);
                    return false;
                }
                if(this.startRow < 1) {
                    sess.addErrorLine(Messages.getString(0, "ValidErr_StartRowOutOfRange"));
                    return false;
                }
            }
            else if (name.equals("lpr")) {     //Lines per record.
                int reqLen = 1;
                try {
                    reqLen = Integer.parseInt(value);
                }
                catch (Exception ex) {
                    //Do nothing. Length keeps the default of 1.
                }
                // Lines per record never drops below 1. For example, "0", "-4" and "abc" all
                // become 1.
                if (reqLen < 1) {
                    reqLen = 1;
                }
                this.linesPerRecord = reqLen;
            }
            else if(name.equals("i")) {  // Initial Record selection
                // Only the first non-blank character is kept. It is not checked here, and render
                // reports anything other than 'f' or 'c'.
                if (!value.trim().isEmpty()) {
                    this.initialRecord = value.trim().charAt(0);
                }
            }
            else if (name.equals("line")) {
                this.listText = AppDefinition.unquote(value);
            }
            else if(name.equals("next")) {
                this.nextConnector = parseConnector(value, "NextConnector");
            }
            else if(name.equals("escnext")) {
                this.escapeConnector = parseConnector(value, "EscapeConnector");
            }
            else if(name.equals("nodnext")) {  // No Data Connector...
                this.noDataConnector = parseConnector(value, "NoDataConnector");
            }
            else if(name.equals("ec")) {     //Echo Write.
                this.echoEnabled = AppDefinition.parseYesNo(value, false);
            }
            else if(name.equals("st")) {
                this.statusCharacter = AppDefinition.unquote(value);
            }
            else if(name.equals("fltr")) {
                this.filterText = AppDefinition.unquote(value);
            }
        }
        // Fall back to the wildcard status character when none was given.
        if(StringUtils.isEmpty(this.statusCharacter)) {
            this.statusCharacter = String.valueOf('*');
        }
        return true;
    }

    // The execution method for a RecordListStep step.
    @Override
    public boolean execute(ClientSession sess, AppDefinition appDef) {
        PageHolder textHolder = new PageHolder();
        ObjectHolder recSetHolder = new ObjectHolder();
        StringHolder errInfo = new StringHolder();
        char statusChar;
        // Dataent item description...
        description = StringUtils.format("Source ID [{0}];Source Status [{1}];Selected Record [{2}];Display Formula [{3}];",
                new String[]{this.dataSourceId, statusCharacter, Character.toString(initialRecord), this.lineFormula.item.toString()});
        // A missing record set and a lookup that returns error text are reported the same way, and
        // both fail the step.
        RecordSet ds = RecordSet.lookupRecordSet(sess, this.dataSourceId, recSetHolder, errInfo);
        if(ds == null) {
            sess.addErrorLine(StringUtils.formatString(Messages.getString(0, "InvalidRecSet"), this.dataSourceId));
            return false;
        }
        if(!StringUtils.isEmpty(errInfo.value)) {
            sess.addErrorLine(StringUtils.formatString(Messages.getString(0, "InvalidRecSet"), this.dataSourceId));
            return false;
        }

        // if Recordset is not open, move to 'no data'
        if(!ds.isOpen()) {
            sess.clientState.token = this.getNoDataText();
            return true;
        }

        // Check if there are any records in the data source.
        if(ds.recordCount == 0) {
            sess.clientState.token = this.getNoDataText();
            return true;
        }

        // Check the status characters
        if(this.statusCharacter.length() == 1) {
            statusChar = this.statusCharacter.charAt(0);
        }
        else {
            int err = this.statusFormula.item.calculate(sess,textHolder);
            if(err != 0) {
                sess.addErrorLine(StringUtils.formatString(Messages.getString(0, "EvalFormulaErr"), Messages.getString(0, "FormulaStatusCharacter")));
                return false;
            }
            if(textHolder.page.text.length() != 1) {
                sess.addErrorLine(StringUtils.formatString(Messages.getString(0, "ValidErr_StatusCharBadData"), Messages.getString(0, "FormulaStatusCharacter")));
                return false;
            }
            statusChar = textHolder.page.text.charAt(0);
        }
        //--------------------------------------------------------

        long currRecNum = ds.currentIndex;
        String sKey = ds.currentData;
        // Return all records of the ds that are selected.
        StringHolder output = new StringHolder();
        // Set the state for session iteration.
        sess.listStartRow = this.startRow - 1;
        sess.listLinesPerRecord = this.linesPerRecord;
        sess.listMode = 1;
        sess.listEcho = echoEnabled;
        // A new Vector each run keeps lines from an earlier list out of this one.
        sess.listLines = new Vector();
        sess.listSelection = 0;
        // lastKey is preset to Escape, so unless showList records another key, the outcome is
        // treated as a cancel.
        sess.lastKey = '\u001b';  // Escape key.
        //-------------------------------------------------

        long currentEntry = 0;  // Current record in original record set.
        int curr = 0;
        // At most every record qualifies, so recordCount slots are enough. The index is the list
        // position and the value is the record number.
        long[] foundRecords = new long[(int)ds.recordCount];  // Record numbers of the listed entries.
        // Rewinding to record 0 keeps currentEntry equal to the number of the record that readRecord
        // just returned.
        ds.seekRecord(sess, 0);
        // Loop through the record set finding all qualifying records.
        while(currentEntry < ds.recordCount) {
            RecordSet.ResultCode res = ds.readRecord(sess, output);
            if(res == RecordSet.ResultCode.fileError) {
                sess.addErrorLine(Messages.getString(0, "ReadingFromSource"));
                return false;
            }
            boolean isMatch = false;
            // Check if the entry is a match
            if(statusChar == '*' || output.value.charAt(0) == statusChar) {
                isMatch = true;
            }
            //Get the value for filter
            if(isMatch) {
                if (!StringUtils.isEmpty(this.filterText)) {
                    int err = this.filterFormula.item.calculate(sess);
                    if (err != 0) {
                        sess.addErrorLine(StringUtils.formatString(Messages.getString(0, "EvalFormulaErr"), Messages.getString(0, "FormulaFilter")));
                        return false;
                    }
                    //Skip records whose filter evaluates to 0 (false):
                    if (filterFormula.item.getNumber() == 0d) {
                        isMatch = false;
                    }
                }
            }
            //Get the values for visible lines
            if(isMatch) {
                int err = this.lineFormula.item.calculate(sess);
                if(err != 0) {
                    sess.addErrorLine(StringUtils.formatString(Messages.getString(0, "EvalFormulaErr"), Messages.getString(0, "FormulaLine")));
                    return false;
                }

                // With 'c', the cursor starts on the line of the record that was current before
                // the scan. With 'f', listSelection stays 0, the first listed line.
                if(currentEntry == currRecNum && initialRecord == 'c') {
                    sess.listSelection = curr;  // Set the initial record.
                }
                // Add the item to the vector
                sess.listLines.addElement(this.lineFormula.item.getText());
                // This maps list lines back to records. For example, if records 1 and 3 qualify,
                // foundRecords holds {1, 3}, and picking the second line moves to record 3.
                foundRecords[curr] = currentEntry;
                currentEntry++;
                curr++;
            }
            else {
                currentEntry++;
            }
            //------------------------------------------------------------
        }
        // Check if any records were found.
        if(curr == 0) {
            sess.clientState.token = this.getNoDataText();  // Move the no data connector
        }
        else {
            sess.hostWaitForKey();  // Get the user selection. Pause till one is selected.
            if(sess.lastKey != '\u001b') {
                description = StringUtils.formatString("{0} Escape Key Pressed [False];", description);
                // The chosen record is read again so that output holds its data for the
                // description. A read error fails the step.
                ds.seekRecord(sess, foundRecords[sess.listSelection]);
                RecordSet.ResultCode res = ds.readRecord(sess, output);
                if(res == RecordSet.ResultCode.fileError) {
                    sess.addErrorLine(Messages.getString(0, "ReadingFromSource"));
                    return false;
                }
                // move to next item
                sess.clientState.token = this.getNextText();
                description = StringUtils.format("{0} Data of Selected Row [{1}];", new String[] {description, output.value});
            }
            else {
                // On escape, the position and key saved before the scan are restored, so the
                // source looks untouched.
                ds.seekRecord(sess, currRecNum);
                ds.setCurrentData(sess, sKey);
                sess.clientState.token = this.getEscapeText();  // move to cancel item.
                description = StringUtils.formatString("{0} Escape Key Pressed [True];", description);
            }
        }
        return true;
    }

    // Validate an array of strings. This method does not appear to do anything.
    @Override
    public boolean validate(ClientSession sess, ArrayList<String> input) {
        return true;
    }

    // Returns the serialized type text.
    @Override
    public String getTypeName() {
        return "RecordList";
    }


}
