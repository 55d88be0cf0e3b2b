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
import app.util.PageHolder;
import app.util.StringHolder;
import app.util.StringUtils;
import app.util.Stopwatch;
import com.brinetia.mobileclient.shared.metrics.Metrics;

import java.util.ArrayList;
import java.util.Locale;

/**
 * TableRecordAdd flow item. Adds a record to a table record set.
 * 
 */
public final class TableRecordAddItem extends FlowItem
{
	/** Next connector value */
	private StringPair nextConnector;
	/** Business object name/ID */
	private String targetId;
	/** Target status character value, formula or field name */
	private String targetStatus;
	/** Parsed target status formula */
	private ItemHolder statusFormula = new ItemHolder();
	/**
	 * Collection of field values/formulas on Input page, one entry per field.
	 * Fields without an expression hold an empty string.
	 */
	private ArrayList<String> fieldExprs = new ArrayList<String>();
	/**
	 * Collection of parsed formulas. Fields without a supplied formula get a
	 * parsed empty string literal.
	 */
	private ArrayList<FormulaParser> fieldFormulas = new ArrayList<FormulaParser>();
    
	/**
	 * Creates a new instance of TableRecordAddItem class
	 * 
	 * @param name Item name/ID
	 * @param label Item label
	 */
	public TableRecordAddItem(String itemId, String itemName)
	{
		super(itemId, itemName);
		// execute calls statusFormula.item.calculate whenever the status is longer than one
		// character, and validateStatusChar receives this holder. The parser therefore has to
		// exist from construction on.
		statusFormula.item = new FormulaParser();
	}

	/**
	 * Gets the 'next' item name to render into string
	 * 
	 * @return Next items name/ID. Returns empty string if next not given
	 */
	private String getNextName()
	{
		return nextConnector == null ? "" : nextConnector.label;
	}

    /**
	 * Renders this item into a string
     * 
     * @param appDef Parsed application definition object.
     * @param context Prefix for formla error messages.
     * @param location Suffix for formla error messages.
	 * 
	 * @return String representation of this item.
	 */
	@Override
	public String render(
        AppDefinition appDef, String context, String location, int subroutine)
	{
		int errPos;
		StringBuilder sb = new StringBuilder();
		ItemHolder frmlInfo = new ItemHolder();
		IntHolder errorPos = new IntHolder();
		IntHolder errorLen = new IntHolder();

		if (StringUtils.isEmpty(targetId))
		{			
			AppDefinition.appendValidationError(
				sb, context, location, this.getTypeName(),
				this.getName(), Messages.get("ValidErr_TargetDataSetNotDefined"));
		}
		else
		{
			FlowItem item = appDef.items.findByHandle(targetId);
			if (item == null)
			{
				AppDefinition.appendValidationError(
					sb, context, location, this.getTypeName(), this.getName(),
					StringUtils.formatString(
						Messages.get("ValidErr_ItemDoesNotExist"), targetId));
			}
			else if (item instanceof TableItem)
			{
				TableItem tStp = (TableItem)item;
				// execute reads the schema fields and fieldFormulas by the same index as
				// fieldExprs, so the value count must equal the table's field count. On a mismatch
				// no value is parsed at all.
				if (fieldExprs.size() != tStp.fieldList.fields.size())
				{
					AppDefinition.appendValidationError(
						sb, context, location, this.getTypeName(), this.getName(),
						Messages.get("ValidErr_ValueCountNotFieldCount"));
				}
				else
				{//Parse every value to calculate its type
					// This loop fills fieldFormulas in field order, adding one entry for each
					// value that parses. execute depends on that list, so render has to run before
					// execute.
					for (int ix = 0; ix < fieldExprs.size(); ix++)
					{
						String fieldFrml = "";
						if (StringUtils.isEmpty(fieldExprs.get(ix)))
						{//if there is no expression then default alphaNumeric FormulaParser
							// A missing value becomes an empty string literal, so every field
							// still gets a parsed formula. At execute that value is padded to the
							// field width.
							fieldFrml = "\"\"";
							errPos = FormulaParser.parseCore(appDef, fieldFrml, null, frmlInfo, errorPos, errorLen);
							if (errPos != 0)
							{
								AppDefinition.appendFormulaError(
									sb, context, location, this.getTypeName(), this.getName(), 
									Messages.get("FormulaField"), errPos, fieldExprs.get(ix), errorPos.value, errorLen.value);
							}
						else
						{
							fieldFormulas.add(frmlInfo.item);
						}
						}
						else
						{
							errPos = FormulaParser.parseCore(appDef, fieldExprs.get(ix), null, frmlInfo, errorPos, errorLen);
							if (errPos != 0)
							{
								AppDefinition.appendFormulaError(
									sb, context, location, this.getTypeName(), this.getName(), 
									Messages.get("FormulaField"), errPos, fieldExprs.get(ix), errorPos.value, errorLen.value);
							}
							else if(frmlInfo.item.getResultType() != Value.TEXT)
							{
								AppDefinition.appendValidationError(
									sb, context, location, this.getTypeName(), 
									this.getName(), StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), 
									Messages.get("FormulaField"), 
									Messages.get("TypeString")));
							}
							else
							{
								fieldFormulas.add(frmlInfo.item);
							}
						}
					}
				}
			}
			else
			{
				AppDefinition.appendValidationError(
					sb, context, location, this.getTypeName(), this.getName(),
					StringUtils.format(Messages.get("ValidErr_ItemNotOneItem"), targetId, "Table"));
			}
		}
			
		// The status character is checked even when the target failed, so one render reports every
		// error it finds.
		AppDefinition.validateStatusChar(appDef, sb, context, location, this.getTypeName(), 
			this.getName(), targetStatus, Messages.get("FormulaTargetStatusCharacter"), statusFormula, false);
		

		AppDefinition.validateItemReference(
			appDef, sb, context, location, this.getTypeName(), this.getName(), 
			this.getNextName(), Messages.get("NextItem_Next"), subroutine);

		return sb.toString();
	}

	/**
	 * Detail string definition used in UI
	 * 
	 * @return Detail string
	 */
	@Override
	public String getDetail()
	{
		return String.format("Target ID [%s];Target Status [%s];", targetId, targetStatus);
	}

	/**
	 * Loads a saved flow item into this object
	 * 
	 * @param clientSess Client session context
	 * @param fields Flow item definition lines, including type declaration
	 * 
	 * @return Always true
	 */
	@Override
	public boolean load(ClientSession clientSess, ArrayList<String> fields)
	{
		String key, value;
		int indxPos;
		String strLoadItem;//the flow item line

		for (int ix = 0; ix < fields.size(); ix++)
		{
			strLoadItem = fields.get(ix);
			// A line without a colon is a bare key with an empty value. A line that starts with a
			// colon has no key and is skipped.
			indxPos = strLoadItem.indexOf(':');			
			if(indxPos == -1)
			{
				key = strLoadItem;
				value = "";
			}
			else if(indxPos == 0)
			{
				continue;
			}
			else
			{
				// Keys are lowercased with Locale.US, so "DS:orders" and "ds:orders" both set the
				// target.
				key = strLoadItem.substring(0, indxPos).toLowerCase(Locale.US);
				value = strLoadItem.substring(indxPos + 1);
			}

			if (key.equals("ds"))
			{
				// Target ID 
				targetId = value;
			}
			else if(key.equals("st"))
			{
				targetStatus = AppDefinition.unquote(value);
			}
			else if(key.equals("next"))
			{// the target item name/ID for the Next connector. 
				nextConnector = FlowItem.parseConnector(value, "NextConnector");				
			}
			else if(key.equals("f"))
			{//Field values and/or formulas
				try
				{
					ArrayList<String> fieldValues = AppDefinition.splitFields(value, ';');
					for(int ixFld= 0; ixFld < fieldValues.size(); ixFld++)
					{
						String fldValue = fieldValues.get(ixFld);
						// Each "f" line appends to fieldExprs, so several lines build one value
						// list in order.
						fieldExprs.add(AppDefinition.unquote(fldValue));
					}
				}
				catch (Exception e)
				{				
					// A malformed field list is ignored
				}
			}
			else if (key.equals("met"))
			{
				metricsEnabled = AppDefinition.parseYesNo(value, true);
			}
		}
		return true;
	}

	/**
	 * Call-back for item validation.
	 * 
	 * @param clientSess Client session context.
	 * @param fields The item's further fields, each "name:value".
	 * 
	 * @return True if validation passed, false otherwise
	 */
	@Override
	public boolean validate(ClientSession clientSess, ArrayList<String> fields)
	{
		return true;
	}

	@Override
	public boolean execute(ClientSession clientSess, AppDefinition appDef)
	{
        PageHolder value = new PageHolder();
        boolean success = true;
		ObjectHolder recordSetObj = new ObjectHolder();
        StringHolder statusName = new StringHolder();
		boolean doMetrics = shouldLogMetric(appDef);
		Stopwatch sw = new Stopwatch(doMetrics);
	
		try
		{
			// Besides the record set, the lookup fills recordSetObj with the definition found for
			// the ID and statusName with any status given with the ID.
			RecordSet target = RecordSet.lookupRecordSet(clientSess, targetId, recordSetObj , statusName);
			if (null == target)
				{
					clientSess.addErrorLine(StringUtils.formatString(Messages.get(
						0, "InvalidRecSet"), targetId));
					success = false;					
				}
                else if (!(recordSetObj.value instanceof TableItem))
				{
                    // The found object is not a Table.
					clientSess.addErrorLine(StringUtils.formatString(Messages.get(
						0, "ItemNotATable"), targetId));
					success = false;					
				}
				else if (!StringUtils.isEmpty(statusName.value))
				{
					clientSess.addErrorLine(StringUtils.formatString(Messages.get(
						0, "InvalidRecSet"), targetId));
					success = false;					
				}
				else if (!target.isOpen())
				{
					clientSess.addErrorLine(StringUtils.formatString(Messages.get(
						0, "RecordSetNotOpen"), targetId));
					success = false;
				}
				else
				{//Evaluate the formula and construct a string with the values to add(Status now + Table schema + data from entry), 
				 //store it in DataSet
					char charStatus = 0;
                    // The extra character holds the status that leads every record. For example,
                    // recordLength 20 gives a capacity of 21.
                    StringBuffer sbFlds = new StringBuffer(target.schema.recordLength + 1);
					// A one-character status is taken literally. Anything longer is evaluated as
					// the status formula, whose result must be exactly one character and must not
					// be '*'.
					if(targetStatus.length() == 1)
					{
						charStatus = targetStatus.charAt(0);
					}
					else
					{
						int errPos = statusFormula.item.calculate(clientSess, value);
						if (errPos != 0)
						{
							clientSess.addErrorLine(StringUtils.formatString(
								Messages.get(0, "EvalFormulaErr"), 
								Messages.get(0, "FormulaStatusCharacter")));
							success = false;
						}
						else if(value.page.text.length() != 1)
						{
							clientSess.addErrorLine(StringUtils.formatString(
								Messages.get(0, "ValidErr_StatusCharBadData"), 
								Messages.get(0, "FormulaStatusCharacter")));
							success = false;
						}
						else
						{//Record status character formula should give us exact one value
							charStatus = value.page.text.charAt(0);
							if(charStatus == '*')
							{
								clientSess.addErrorLine(StringUtils.formatString(
									Messages.get(0, "ValidErr_StatusCharAllStatus"), 
									Messages.get(0, "FormulaStatusCharacter")));
								success = false;
							}
						}
					}
					// The status is written first. Once success is false, the field loop and the
					// add are skipped as well.
					if(success)
					{
						sbFlds.append(charStatus);
					}
					ColumnSet schema = target.getSchema();					
					VariableValue fldInfo;
					// Fields are written in schema order, and the loop ends at the first field
					// that fails.
					for(int ixFld= 0; (ixFld < fieldExprs.size()) && success; ixFld++)
					{
						fldInfo = schema.fields.get(ixFld);
						int errPos = fieldFormulas.get(ixFld).calculate(clientSess, value);
						if (errPos != 0)
						{
							clientSess.addErrorLine(StringUtils.formatString(
								Messages.get(0, "EvalFormulaErr"), 
								StringUtils.formatString( Messages.get(0, "FormulaFieldSpec"),
								fldInfo.value)));
							success = false;
						}
						else if((success = value.page.text.length() <= fldInfo.precision))
						{
							sbFlds.append(StringUtils.padRight(value.page.text, fldInfo.precision));
						}
						else
						{
							clientSess.addErrorLine(StringUtils.formatString(
								Messages.get(0, "DataTooLongForField"), fldInfo.value));
						}
					}
					if(success)
					{
						success = clientSess.recordSets.get(targetId).addRecord(clientSess, sbFlds.toString());
					}
				}
                if (success)
				{
					// The next item is set only when the record was added. On failure nextItem is
					// left as it was.
					clientSess.clientState.token = this.getNextName();
				}	
			}
		finally
		{	
			// Metrics are recorded in finally, so failed runs and runs that throw are timed too.
			if(doMetrics)
			{
				long execTime = sw.elapsedMillis();
		        Log.d("TableRecordAdd", "Exec time is " + execTime);
		        Metrics.writeAppItemRecord(ActionType.TableRecordAdd, AppDefinition.unquote(this.getName()), 
		        	null, null, String.valueOf(execTime), null);
			}
		}		
		return success;
	}

	/**
	 * Returns the type of this item
	 * 
	 * @return Type name (displayed in print-outs)
	 */
	@Override
	public String getTypeName()
	{
		return "TableRecordAdd";
	}
}
