package app.flow.step;

import android.util.Log;

import app.device.ActionType;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.ItemHolder;
import app.util.IntHolder;
import app.util.LongHolder;
import app.util.ObjectHolder;
import app.util.PageHolder;
import app.util.StateHolder;
import app.util.StringHolder;
import app.util.StringUtils;
import app.util.Stopwatch;
import com.brinetia.mobileclient.shared.metrics.Metrics;

import java.util.ArrayList;

public final class RecordSeek extends FlowItem
{
  private String dataSource = "";
  private ArrayList<String>        fieldNames    = new ArrayList<String>();  // the names of the fields in the source of the seek criteria.
  private ArrayList<Integer>       fieldOps      = new ArrayList<Integer>(); // how each field is compared with its search value.
  private ArrayList<FormulaParser> fieldFormulas = new ArrayList<FormulaParser>();
  private StringPair       noDataConnector;
  private ItemHolder       evaluator     = new ItemHolder();
  private ArrayList<CellPosition> seekFields = new ArrayList<CellPosition>(); // position, length and comparison of each seek field.
  private StringPair       nextConnector;     // The item or Exit point to jump to when a record is found.
  private String statusChar = "";
  private String criteria;
  private String message    = "";  // message to be used for execution time metric.


  public RecordSeek(String itemId, String itemName)
  {
    super(itemId, itemName);
  }



  /**
   * the name of the item(s)  to jump to when a record is found (label)
   * @return the label of the connector
   */
  private String getNextText()
  {
    // A connector that was never loaded gives an empty label.
    return (this.nextConnector == null ? "" : this.nextConnector.label);
  }



  /**
   * the name of the item(s)  to jump to when no record is found (label)
   * @return the label of the connector
   */
  private String getNoDataText()
  {
    return (this.noDataConnector == null ? "" : this.noDataConnector.label);
  }



  /**
   * see {@link FlowItem#render(AppDefinition, String, String, int)}
   */
  @Override
  public String render(AppDefinition appDef,
                       String        context,         /** Text that starts each error line. */
                       String        location,        /** Text that follows it, before the item type. */
                       int           subroutine)
  {
    StringBuilder errMsg = new StringBuilder();  // error messages will be appended to this.
    IntHolder     errPos = new IntHolder();
    IntHolder     errLen = new IntHolder();
    ArrayList<String> columns = new ArrayList<String>();
    
    // Collects every problem into errMsg instead of stopping at the first, so an empty string
    // means the item passed all checks.
    if(StringUtils.isEmpty(this.dataSource))
    {
      AppDefinition.appendValidationError(errMsg, context, location, this.getTypeName(), this.getName(),
                                          Messages.getText("ValidErr_DataSourceNotDefined"));
    }
    else
    {
      // A data source may be "item" or "item.column"; only the first '.' splits them, so the rest
      // of the name is taken as the column.
      int    pos     = this.dataSource.indexOf('.');
      String dsName  = (pos == -1 ? this.dataSource : this.dataSource.substring(0,pos));
      ColumnSet columnSet = null;
      FlowItem  item  = appDef.items.findByHandle(dsName); // make sure the data source is valid.

      if(item == null)
      {
        AppDefinition.appendValidationError(errMsg, context, location, this.getTypeName(), this.getName(),
                                            Messages.getText("ValidErr_DataSourceUnrecognized"));
        columnSet = null;
      }
      else if(item instanceof DownloadCommand)
      {
        columnSet = ((DownloadCommand)item).columns;
      }
      else if(item instanceof QuerySource)
      {
        columnSet = ((QuerySource)item).columns;
      }
      else if(item instanceof TableItem)
      {
        columnSet = ((TableItem)item).fieldList;
        if(((TableItem)item).sortFields != null && ((TableItem)item).sortFields.length > 0)
        {
          String[] columnNames = ((TableItem)item).sortFields;
          for(int i=0; i < columnNames.length; ++i)
          {
            columns.add(columnNames[i]); // add each column to the columns.
          }
        }
      }
      else
      {
        // The Column Id is for an item but its not a Data Source item.
        AppDefinition.appendValidationError(errMsg, context, location, this.getTypeName(), this.getName(),
                                            Messages.getText("ValidErr_DataSourceNotDataSource"));
        columnSet = null;
      }
      // If a reference to a dataset column make sure the column exists.
      if(columnSet != null && pos > -1)
      {
        StateHolder col = new StateHolder();
        if(columnSet.resolveFieldPath(this.dataSource.substring(pos+1), col) == false)
        {
          AppDefinition.appendValidationError(errMsg, context, location, this.getTypeName(), this.getName(),
                                              Messages.getText("ValidErr_DataSourceUnrecognized"));
        }
        if(col.state != null && col.state.type != 3)
          AppDefinition.appendValidationError(errMsg, context, location, this.getTypeName(), this.getName(),
                                              Messages.getText("ValidErr_DataSourceNotDataSource"));
      }
    }
    // Clear the set of seek fields.
    this.fieldNames.clear();
    this.fieldOps.clear();
    this.fieldFormulas.clear();
    // Lets check that we can work out a valid formula.
    if(StringUtils.isEmpty(this.criteria) == false)
    {
      int parseErr = FormulaParser.parseCore(appDef,
                                             this.criteria,
                                             null,
                                             this.evaluator, 
                                             errPos, 
                                             errLen);
      if(parseErr != 0)
      {
        AppDefinition.appendFormulaError(errMsg,
                                         context,
                                         location,
                                         this.getTypeName(),
                                         this.getName(),
                                         Messages.getText("FormulaSeekCriteria"),
                                         parseErr,
                                         this.criteria,
                                         errPos.value,
                                         errLen.value);
      }
      // Does the criteria return a numeric result?
      else if(this.evaluator.item.getResultType() != Value.NUMBER)
      {
        String[] args = 
        { Messages.getText("FormulaSeekCriteria"),
          Messages.getText("TypeNumber")
        };
        AppDefinition.appendValidationError(errMsg, context, location, this.getTypeName(), this.getName(),
                                            StringUtils.format(Messages.getText("ValidErr_FormulaResWrongType"),
                                                               args));
      }
      // Collect the columns that the criteria compares, stopping at the first one that cannot be used.
      else if(columns.size() > 0)
      {
        ItemHolder ih = new ItemHolder();
        for(int i=0; i < columns.size();++i)
        {
          String columnName = columns.get(i);
          int    ret = this.evaluator.item.findMatchingField(this.dataSource + '.' + columnName, ih);
          if(ret == 0 || ret == 7 || FormulaParser.isValidExpression(ih.item.toString(), this.dataSource))
            break;
          this.fieldNames.add(columnName);
          // The returned code becomes the comparison operator used in execute: 6 for equality, 8
          // to 11 for ordered comparisons.
          this.fieldOps.add(new Integer(ret));
          this.fieldFormulas.add(ih.item);
        }
      }
    }
    AppDefinition.checkStatusChar(appDef, errMsg, context, location, this.getTypeName(), this.getName(), 
                                     this.statusChar, Messages.getText("FormulaStatusCharacter"), true);
    AppDefinition.validateItemReference(appDef, errMsg, context, location, this.getTypeName(), this.getName(), 
                                    this.getNextText(), Messages.getText("NextItem_Next"), subroutine);
    AppDefinition.validateItemReference(appDef, errMsg, context, location, this.getTypeName(), this.getName(), 
                                    this.getNoDataText(), Messages.getText("NextItem_NoData"), subroutine);
    return(errMsg.toString());
  }



  @Override
  public String getDetail()
  {
    return(this.message);
  }



  /**
   * see {@link FlowItem#load(ClientSession, ArrayList)}
   */
  @Override
  public boolean load(ClientSession     session,
                      ArrayList<String> params)
  {
    // Load the input parameters.
    for(int i=0; i < params.size(); ++i)
    {
      String token = params.get(i);
      int    pos   = token.indexOf(':');
      // A token must be "key:value" with a non-empty key and value; anything else is skipped. Keys
      // are matched case-insensitively, values keep their case.
      if(pos < 1 || pos == token.length() - 1)
        continue;
      String p     = token.substring(0,pos).toLowerCase();
      String value = token.substring(pos+1);
      
      if(p.equals("ds"))
        this.dataSource = value;
      else if(p.equals("st"))
        this.statusChar = AppDefinition.unquote(value);
      else if(p.equals("next"))
        this.nextConnector = FlowItem.parseConnector(value, "NextConnector");
      else if(p.equals("nodnext"))
        this.noDataConnector = FlowItem.parseConnector(value, "NoDataConnector");
      else if(p.equals("crit"))
        this.criteria = AppDefinition.unquote(value);
      else if(p.equals("met"))
        this.metricsEnabled = AppDefinition.parseYesNo(value, true);
    }
    // '*' is the default status and means any status; execute skips the status check for it.
    if(StringUtils.isEmpty(this.statusChar))
      this.statusChar = String.valueOf('*');
    return(true);
  }



  /**
   * see {@link FlowItem#execute(ClientSession, AppDefinition)}
   */
  @Override
  public boolean execute(ClientSession session,
                         AppDefinition appDef)
  {
    boolean            metric         = this.shouldLogMetric(appDef);
    Stopwatch          stopwatch      = new Stopwatch(metric);

    // The finally block logs the metric on every exit, including early returns and exceptions.
    try
    {
      StringHolder  lockKey = new StringHolder();
      ObjectHolder  subKeys = new ObjectHolder();

      // The detail text is rebuilt on each execute and returned by getDetail.
      this.message = StringUtils.format("Source Id[{0}];Record Status [{1}];NoDataFound GOTO ID [{2}];Criteria Formula [{3}];",
                                        this.dataSource, this.statusChar, this.getNoDataText(), this.criteria);
      
      RecordSet recordSet = RecordSet.lookupRecordSet(session, this.dataSource, subKeys, lockKey);
      if(recordSet == null)
      {
        session.addErrorLine(StringUtils.formatString(Messages.getIndexedText(0,"InvalidRecSet"), this.dataSource));
        return false;
      }
      else if(StringUtils.isEmpty(lockKey.value) == false)
      {
        session.addErrorLine(StringUtils.formatString(Messages.getIndexedText(0,"InvalidRecSet"), this.dataSource));
        return false;
      }
      else if(recordSet.isOpen() == false)
      {
        session.clientState.token = this.getNoDataText();
        return true;
      }
      long startPos = 0L; // where the record by record search starts.
      if(recordSet.recordCount == 0L)
      {
        session.clientState.token = this.getNoDataText();
        return true;
      }

      ArrayList<String> searchValues     = new ArrayList<String>();
      StringHolder      searchKeyHolder  = new StringHolder();
      StringHolder      recordText       = new StringHolder();
      ItemHolder        statusCharHolder = new ItemHolder();
      ItemHolder        criteriaHolder   = new ItemHolder();
      
      // Reset on each run so the positions always match the current field lists.
      this.seekFields = new ArrayList<CellPosition>();

      if(this.buildSeekKeys(session,
                            recordSet,
                            searchValues,
                            this.seekFields, 
                            searchKeyHolder) == false)
        return false;

      if(StringUtils.isEmpty(this.criteria) == false)
      {
        // Parsed formulas are cached per run state under the item name plus a suffix, so each one
        // is parsed once and then reused.
        String label = this.getLabel() + "+crit"; // this is just a unique label to the criteria within the item.
        if(session.clientState.passwordErrors.containsKey(label) == true)
        {
          criteriaHolder.item = session.clientState.passwordErrors.get(label);
        }
        else
        {
          FormulaParser.parseAndReport(session, appDef, this.criteria, this.dataSource, criteriaHolder);
          session.clientState.passwordErrors.put(label, criteriaHolder.item);
        }
        // The criteria is evaluated once before any record is read, so an evaluation error stops
        // the step before the search starts.
        if(criteriaHolder.item.calculate(session) != 0)
        {
          session.addErrorLine(StringUtils.formatString(Messages.getIndexedText(0,"EvalFormulaErr"), Messages.getIndexedText(0,"FormulaSeekCriteria")));
          return false;
        }
      }

      char statusChar;
      // A one-character status is used as a literal; anything longer is a formula whose text must
      // come out as exactly one character.
      if(this.statusChar.length() == 1)
      {
        statusChar = this.statusChar.charAt(0);
      }
      else
      {
        String label = this.getLabel() + "+*"; // this is just a unique label to the status formula within the item.

        if(session.clientState.passwordErrors.containsKey(label) == true)
        {
          statusCharHolder.item = session.clientState.passwordErrors.get(label);
        }
        else
        {
          FormulaParser.parseAndReport(session, appDef, this.statusChar, null, statusCharHolder);
          session.clientState.passwordErrors.put(label, statusCharHolder.item);
        }
        if(statusCharHolder.item.calculate(session) != 0)
        {
          session.addErrorLine(StringUtils.formatString(Messages.getIndexedText(0,"EvalFormulaErr"), Messages.getIndexedText(0,"FormulaStatusCharacter")));
          return false;
        }
        this.message = StringUtils.format("{0} Criteria Formula Result [{1}];",
                                          new String[] { this.message, StringUtils.trimTrailingSpaces(statusCharHolder.item.getText()) });

        if(statusCharHolder.item.getText().length() != 1)
        {
          session.addErrorLine(StringUtils.formatString(Messages.getIndexedText(0,"ValidErr_StatusCharBadData"), 
                                                       Messages.getIndexedText(0,"FormulaStatusCharacter")));
          return false;
        }
        statusChar = statusCharHolder.item.getText().charAt(0);
      }
      // The current record and key are saved so a failed search can put the set back where it was.
      long savedRecordIndex = recordSet.currentIndex;

      LongHolder   recordPos  = new LongHolder();
      String       recordKey  = recordSet.currentData;
      StringHolder fieldValue = new StringHolder();
      if(this.fieldNames.size() > 0)
      {
        // Fast path: the assembled key gives a starting position in the sorted part of the set,
        // and -1 means there is no position to start from.
        if(recordSet.search(session, searchKeyHolder.value, this.seekFields, recordPos) == RecordSet.ResultCode.fileError)
          return false;

        if(recordPos.value != -1L)
        {
          // The search keys are not an exact match but we should still check the record as we may not find
          // this record by searching forward.
          boolean isMatch = true;
          while(isMatch == true)
          {
            //If we have reached the end of the searchable records then we did not find the record.
            if (recordPos.value >= recordSet.sortedCount)
              break;

            recordSet.seekRecord(session, recordPos.value);
            recordSet.readRecord(session, recordText);

            boolean found = true;
            // Values are compared as padded strings, so ordering is textual. For example, "10"
            // sorts before "9 " because '1' < '9'.
            for(int i=0; i < this.fieldNames.size(); ++i)
            {
              recordSet.readField(session, this.fieldNames.get(i), fieldValue);
              if(this.fieldOps.get(i) == 6)
              {
                if(fieldValue.value.equals(searchValues.get(i)) == false)
                  isMatch = false;
              }
              else
              {
                int comparison = fieldValue.value.compareTo(searchValues.get(i));
                switch(this.fieldOps.get(i))
                {
                  // 8 matches field < value, 9 field > value, 10 field <= value, and 11 field >=
                  // value.
                  case 8:
                  {
                    if (comparison >= 0) isMatch = false;
                    else              isMatch = true;
                    break;
                  }
                  case 9:
                  {
                    if (comparison <= 0) isMatch = false;
                    else              isMatch = true;
                    break;
                  }
                  case 10:
                  {
                    if (comparison > 0)  isMatch = false;
                    else              isMatch = true;
                    break;
                  }
                  case 11:
                  {
                    if (comparison < 0)  isMatch = false;
                    else              isMatch = true;
                    break;
                  }
                }
              }
              // The first key field that does not match ends the sorted scan. The linear scan then
              // starts at sortedCount and so covers only the records outside the sorted range.
              if(isMatch == false)
              {
                startPos = recordSet.sortedCount;
                found = false;
                break;
              }
            }
            // The status character must match as well.
            if(statusChar != '*' && recordText.value.charAt(0) != statusChar)
            {
              found = false;
            }
            // If all the search conditions are met then also lets check if the criteria is met.
            if(found == true && StringUtils.isEmpty(this.criteria) == false)
            {
              if(criteriaHolder.item.calculate(session) != 0)
              {
                session.addErrorLine(StringUtils.formatString(Messages.getIndexedText(0,"EvalFormulaErr"), Messages.getIndexedText(0,"FormulaSeekCriteria")));
                return false;
              }
              if(criteriaHolder.item.getNumber() == 1.0)
              {
                session.clientState.token = this.getNextText();
                return true;
              }
              // The keys matched but the criteria did not, so the linear scan resumes after this
              // record.
              startPos = recordPos.value + 1L;
            }
            recordPos.value += 1; // lets keep searching with the next record.
          }
        }
      }

      // Check the remaining records one by one.
      recordPos.value = startPos;
      // The set is positioned only once before the loop; recordPos is advanced alongside each read
      // so the final seek lands on the matching record.
      if(recordPos.value < recordSet.recordCount)
      {
        recordSet.seekRecord(session, recordPos.value);
      }
      while(recordPos.value < recordSet.recordCount)
      {
        recordSet.readRecord(session, recordText);

        // This scan tests only the criteria and the status, not the key fields.
        boolean isMatch = true;
        // Check if the criteria is met.
        if(StringUtils.isEmpty(this.criteria) == false)
        {
          if(criteriaHolder.item.calculate(session) != 0)
          {
            session.addErrorLine(StringUtils.formatString(Messages.getIndexedText(0,"EvalFormulaErr"), Messages.getIndexedText(0,"FormulaSeekCriteria")));
            return false;
          }
          if(criteriaHolder.item.getNumber() != 1.0)
          {
            isMatch = false;
          }
        }

        if(isMatch == true && statusChar != '*')
        {
          if(recordText.value.charAt(0) != statusChar)
          {
            isMatch = false;
          }
        }
        if(isMatch == true)   // Record found, so break the loop.
        {
          // Seeks back onto the match so it is left as the current record.
          recordSet.seekRecord(session, recordPos.value);
          session.clientState.token = this.getNextText();
          return true;
        }
         // Lets try the next record.
        recordPos.value += 1;
      }
      // Nothing found, so restore the previous record.
      recordSet.seekRecord(session, savedRecordIndex);
      // Writes back the key that was current on entry, together with the saved record index.
      recordSet.setCurrentData(session, recordKey);
      session.clientState.token = this.getNoDataText();
      return true;
    }
    finally
    {
      if(metric)
      {
        long time = stopwatch.elapsedMillis();
        Log.d("RecordSeek","Exec time is " + time);
        Metrics.writeAppItemRecord(ActionType.RecordSeek, AppDefinition.unquote(getName()),null,null,String.valueOf(time),null);
      }
    }
  }



  /**
   * this function is used to build the keys required to perform a fast key based search.
   */
  private boolean buildSeekKeys(ClientSession     session,
                                RecordSet         recordSet,
                                ArrayList<String> seekValues,
                                ArrayList<CellPosition> seekFields,
                                StringHolder      seekKey)
  {
    // The key mirrors the record text: the '*' fills the status position and blanks fill the
    // record. Each field value is spliced in at its record offset.
    StringBuffer keyBuffer = new StringBuffer();
    keyBuffer.append('*');
    keyBuffer.append(StringUtils.padRightChar("", recordSet.schema.recordLength, ' ')); // a blank record behind the leading '*'.

    PageHolder ph       = new PageHolder();
    IntHolder  fieldCol = new IntHolder();
    IntHolder  fieldType = new IntHolder();
    IntHolder  recStart = new IntHolder();
    IntHolder  recLen    = new IntHolder();

    ColumnSet colInfo = recordSet.getSchema();
    for(int i=0; i < this.fieldNames.size(); ++i)
    {
      colInfo.findFieldOffsets(this.fieldNames.get(i), fieldCol, fieldType, recStart, recLen);
      // create the search value.
      // Execute the formula.
      if(this.fieldFormulas.get(i).calculate(session, ph) != 0)
      {
        session.addErrorLine(StringUtils.formatString(Messages.getIndexedText(0,"ExecSeekFrm"), this.fieldNames.get(i)));
        // On failure the key is cleared and nothing is searched; seekValues and seekFields may
        // already hold the earlier fields.
        seekKey.value = "";
        return false;
      }
      // Trailing spaces are trimmed before the length check, so only significant characters count
      // against the field width.
      String sValue = StringUtils.trimTrailingSpaces(ph.page.text);
      String rfValue;
      if(sValue.length() > recLen.value)
      {
        session.addErrorLine(StringUtils.formatString(Messages.getIndexedText(0,"SeekFldTooLOng"), this.fieldNames.get(i)));
        seekKey.value = "";
        return false;
      }
      // Padding to exactly recLen keeps the delete and insert below from changing the key's
      // length. For example, recStart 3, recLen 4 and value "AB" replace characters 3 to 6 with
      // "AB  ".
      rfValue = StringUtils.padRight(sValue, recLen.value);
      seekValues.add(rfValue);
      // remember where the field is in the record and how it is compared.
      seekFields.add(new CellPosition(recStart.value, recLen.value, this.fieldOps.get(i)));
      
      // build up the seek key for a fast seek.
      keyBuffer.delete(recStart.value, recStart.value + recLen.value);
      keyBuffer.insert(recStart.value, seekValues.get(i));
    }
    seekKey.value = keyBuffer.toString();
    return true;
  }



  /**
   * see {@link FlowItem#validate(ClientSession, ArrayList)}
   */
   @Override
   public boolean validate(ClientSession     session,
                          ArrayList<String> params)
   {
     return(true);
   }



   /**
    * returns the type name of this item
    * @return RecordSeek
    */
   @Override
   public String getTypeName()
   {
     return("RecordSeek");
   }
}
