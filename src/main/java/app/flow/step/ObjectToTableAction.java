/*
 * Builds one record from a status character and a list of per-field formulas, and appends it to a
 * record set that is backed by a table in the app definition. load reads the "name:value"
 * definition fields into the source id, the target table id, the status text, the raw child
 * formulas and two connectors. render checks those settings against the app definition and, when
 * the target is a table with a matching field count, parses each child value into childFormulas.
 * execute depends on that list: it evaluates the status and each formula by position, turns dates
 * and numbers into text, fits each field to its width, adds the record and routes to the next or
 * error connector. When metrics are enabled, the run time is logged in a finally block.
 */
package app.flow.step;

import android.util.Log;
import app.device.ActionType;
import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.DateUtils;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.LongHolder;
import app.util.ObjectHolder;
import app.util.PageHolder;
import app.util.Stopwatch;
import app.util.StringHolder;
import app.util.StringUtils;
import com.brinetia.mobileclient.shared.metrics.Metrics;
import java.util.ArrayList;
import java.util.Locale;

public class ObjectToTableAction extends FlowItem
{
	private StringPair nextConnector;
	private StringPair errConnector;

	/**
	 * Returns the label of the loaded next connector, or an empty string when no "next" field was
	 * read.
	 */
	private String nextTarget()
	{
		return (nextConnector == null) ? "" : nextConnector.label;
	}

	/**
	 * Returns the label of the loaded error connector, or an empty string when no "errnext" field
	 * was read; execute also routes here when a value does not fit its field.
	 */
	private String errNextTarget()
	{
		return (errConnector == null) ? "" : errConnector.label;
	}

	/**
	 * Set only by load; stays null when the matching field is absent, and render reports that
	 * case.
	 */
	private String sourceObjectId;
	private String targetTableId;
	/**
	 * Stored unquoted; when it is exactly one character execute uses it literally, otherwise
	 * execute evaluates statusFormula.
	 */
	private String tableStatus;

	// Fields we can only fill in during validation
	private ItemHolder statusFormula = new ItemHolder();
	/**
	 * One parsed formula per child value, appended by render in childValues order; execute reads
	 * it by the same index, so render must have run before execute.
	 */
	private ArrayList<FormulaParser> childFormulas = new ArrayList<FormulaParser>();

	/**
	 * The status holder gets its own FormulaParser here, so execute can call calculate on
	 * statusFormula.item without a null check.
	 */
	public ObjectToTableAction(String itemId, String itemName)
	{
		super(itemId, itemName);
		statusFormula.item = new FormulaParser();
	}

	/**
	 * Raw formula text for each target field, in table field order, with quotes removed.
	 */
	private ArrayList<String> childValues = new ArrayList<String>();

	private String sourceKey = "";
	/**
	 * Compared against the lowercased field name, so "TT:Orders" sets targetTableId to "Orders".
	 */
	private String targetKey = "tt";
	private String statusKey = "";
	private String childKey = "";

	@Override
	public boolean load(ClientSession session, ArrayList<String> fields)
	{
		// Each entry is split into a lowercased name and a raw value; names that match no branch
		// are ignored, and load always returns true.
		for (int i = 0; i < fields.size(); i++)
		{
			String item = fields.get(i);
			String fieldName;
			String value;
			// Only the first colon splits, so a value may itself contain colons: "next:a:b" gives
			// name "next" and value "a:b".
			int sep = item.indexOf(':');

			if (sep == -1)
			{
				fieldName = item;
				value = "";
			}
			else if (sep == 0)
				continue; // Ignore empty key names
			else
			{
				// Locale.US keeps the lowercasing the same on devices whose default locale has
				// special case rules.
				fieldName = item.substring(0, sep).toLowerCase(Locale.US);
				value = item.substring(sep + 1);
			}

			if (fieldName.equals(sourceKey))
			{
				sourceObjectId = value;
			}
			else if (fieldName.equals(targetKey))
			{
				targetTableId = value;
			}
			else if (fieldName.equals(statusKey))
			{
				tableStatus = AppDefinition.unquote(value);
			}
			else if (fieldName.equals("errnext"))
			{
				errConnector = parseConnector(value, "OnErrorConnector");
			}
			else if (fieldName.equals("next"))
			{
				nextConnector = parseConnector(value, "NextConnector");
			}
			else if (fieldName.equals(childKey))
			{
				try
				{
					// The value is a ';'-separated list and each entry is appended, so repeating
					// this field adds more child values rather than replacing them.
					ArrayList<String> childFields = AppDefinition.splitFields(value,
							';');
					for (int j = 0; j < childFields.size(); j++)
					{
						item = childFields.get(j);
						childValues.add(AppDefinition.unquote(item));
					}
				}
				catch (Exception e)
				{
					// After a split failure loading continues, and entries added before the
					// failure stay in childValues.
					e.printStackTrace();
				}
			}
			else if (fieldName.equals(""))
			{
				metricsEnabled = AppDefinition.parseYesNo(value, true);
			}
			else
			{
				// ignore the item
			}
		}

		return true;
	}

	@Override
	protected String getDetail()
	{
		// Labels and values are joined without separators; a field that was never loaded appears
		// as "null".
		StringBuilder sb = new StringBuilder();
		sb.append("ObjectToTable");
		sb.append("Source Object ID :");
		sb.append(sourceObjectId);
		sb.append("Target Table ID :");
		sb.append(targetTableId);
		sb.append("Table Status :");
		sb.append(tableStatus);

		// Child nodes
		for (String child : childValues) {
			sb.append("Child Node - Field ID : ");
			sb.append(child);
		}

		return sb.toString();
	}

	@Override
	public boolean validate(ClientSession session, ArrayList<String> fields)
	{
		// Performs no checks; the definition checks for this step are in render.
		return true;
	}

	@Override
	public String render(AppDefinition app, String context, String location, int subroutine)
	{
		// Each failed check appends a message to sb and the checks continue, so one call reports
		// every problem.
		StringBuilder sb = new StringBuilder();
		// Output holders reused across every parseCore call: the parsed formula lands in ih.item,
		// and the error position lands in line and column.
		ItemHolder ih = new ItemHolder();
		IntHolder line = new IntHolder();
		IntHolder column = new IntHolder();

		// Make sure we have an object ID.
		if (StringUtils.isEmpty(sourceObjectId))
			AppDefinition.appendValidationError(sb, context, location, getTypeName(), "",
					Messages.get("ValidErr_DataSourceNotDefined"));

		// Make sure the table exists.
		if (StringUtils.isEmpty(targetTableId))
			AppDefinition.appendValidationError(sb, context, location, getTypeName(), "",
					Messages.get("ValidErr_TargetDataSetNotDefined"));
		else
		{
			// Three outcomes follow: no item with this handle, a TableItem, or some other kind of
			// item.
			FlowItem target = app.items.findByHandle(targetTableId);

			if (target == null)
				AppDefinition.appendValidationError(
						sb,
						context,
						location,
						getTypeName(),
						getName(),
						StringUtils.formatString(
								Messages.get("ValidErr_ItemDoesNotExist"),
								targetTableId));
			else if (target instanceof TableItem)
			{
				// No formulas are parsed unless the counts match: a 4-field table needs exactly 4
				// child values.
				TableItem table = (TableItem) target;

				// Check to see if we have formulas for the child values that map to fields
				if (childValues.size() != table.fieldList.fields.size())
					AppDefinition.appendValidationError(sb, context, location, getTypeName(), getName(),
							Messages.get("ValidErr_ValueCountNotFieldCount"));
				else
				{
					// Now see if all the field formulas validate.

					for (int i = 0; i < childValues.size(); i++)
					{
						// An empty entry is parsed as a literal empty-string formula, so the field
						// still gets a formula in its position.
						if (StringUtils.isEmpty(childValues.get(i)))
						{
							// Map empty field to empty string
							int code = FormulaParser.parseCore(app, "\"\"", null, ih, line, column);
							// A nonzero code means the parse failed; the error is reported with
							// its line and column, and nothing is added for this entry.
							if (code != 0)
								AppDefinition.appendFormulaError(sb, context, location,
										getTypeName(), getName(), Messages.get("FormulaField"), code,
										childValues.get(i), line.value, column.value);
							else
								childFormulas.add(ih.item);
						}
						else
						{
							// ih is shared, so the item added below is whatever parseCore stored
							// on this call.
							int code = FormulaParser.parseCore(app, childValues.get(i), null,
									ih, line, column);
							if (code != 0)
								AppDefinition.appendFormulaError(sb, context, location,
										getTypeName(), getName(), Messages.get("FormulaField"), code,
										childValues.get(i), line.value, column.value);
							else
								childFormulas.add(ih.item);
						}

					}
				}
			}
			else
			{
				// The item exists but is not a table.
				String args[] = { targetTableId, "" };

				AppDefinition.appendValidationError(sb, context, location, getTypeName(), getName(),
						StringUtils.format(Messages.get("ValidErr_ItemNotOneItem"), args));
			}
		}
		// statusFormula is handed to validateStatusChar together with the status text.
		AppDefinition.validateStatusChar(app, sb, context, location, getTypeName(), getName(),
				tableStatus, Messages.get("FormulaTargetStatusCharacter"), statusFormula, false);

		// Validate next and errNext targets
		AppDefinition.validateItemReference(app, sb, context, location, getTypeName(), getName(),
				nextTarget(), Messages.get("NextItem_Next"), subroutine);
		AppDefinition.validateItemReference(app, sb, context, location, getTypeName(), getName(),
				errNextTarget(), Messages.get("NextItem_Err"), subroutine);

		return sb.toString();
	}

	@Override
	public boolean execute(ClientSession session, AppDefinition app)
	{
		// result receives each formula's value in turn, and datalen counts the fields copied so
		// far for the metrics record.
		PageHolder result = new PageHolder();
		ObjectHolder errorItem = new ObjectHolder();
		StringHolder error = new StringHolder();
		LongHolder datalen = new LongHolder();
		IntHolder outputlen = new IntHolder();
		boolean logtime = shouldLogMetric(app);
		// The stopwatch is created with logtime, so timing is tied to whether a metric will be
		// written.
		Stopwatch sw = new Stopwatch(logtime);

		try
		{
			// First, we need to evaluate the formulas for each child value, and make sure
			// they are the correct length before they get put into the table.
			RecordSet rs = RecordSet.lookupRecordSet(session, targetTableId, errorItem, error);

			// The checks run in this order: no record set, item not a table, error text set, set
			// not open; each adds an error line and returns false.
			if (rs == null)
			{
				session.addErrorLine(StringUtils.formatString(Messages.getString(0, "InvalidRecSet"), targetTableId));
				return false;
			}

			// lookupRecordSet puts the looked-up definition item in errorItem.value; anything
			// other than a TableItem is rejected.
			if (!(errorItem.value instanceof TableItem))
			{
				session.addErrorLine(StringUtils.formatString(Messages.getString(0, "ItemNotATable"), targetTableId));
				return false;
			}

			if (!StringUtils.isEmpty(error.value))
			{
				session.addErrorLine(StringUtils.formatString(Messages.getString(0, "InvalidRecSet"), targetTableId));
				return false;
			}

			if (!rs.isOpen())
			{
				session.addErrorLine(StringUtils.formatString(Messages.getString(0, "RecordSetNotOpen"), targetTableId));
				return false;
			}
			else
			{
				// The extra 1 in the capacity is room for the status character that starts the
				// record.
				StringBuffer record = new StringBuffer(rs.schema.recordLength + 1);
				char tableStatusChar = '\0';

				// A literal status such as "A" gives 'A'. Otherwise the formula must give exactly
				// one character, so a result of "AB" is rejected.
				if (tableStatus.length() == 1)
					tableStatusChar = tableStatus.charAt(0);
				else if (statusFormula.item.calculate(session, result) != 0)
				{
					session.addErrorLine(StringUtils.formatString(Messages.getString(0, "EvalFormulaErr"),
							Messages.getString(0, "FormulaStatusCharacter")));
					return false;
				}
				else if (result.page.text.length() != 1)
				{
					session.addErrorLine(StringUtils.formatString(Messages.getString(0, "ValidErr_StatusCharBadData"),
							Messages.getString(0, "FormulaStatusCharacter")));
					return false;
				}
				else
				{
					tableStatusChar = result.page.text.charAt(0);

					// A computed '*' is rejected; the literal one-character branch above does not
					// make this check.
					if (tableStatusChar == '*')
					{
						session.addErrorLine(StringUtils.formatString(
								Messages.getString(0, "ValidErr_StatusCharAllStatus"),
								Messages.getString(0, "FormulaStatusCharacter")));
						return false;
					}
				}

				// Add the status to the record before anything else.
				record.append(tableStatusChar);
				outputlen.value++; // Status char is one character.

				ColumnSet schema = rs.getSchema();
				VariableValue field;

				for (int i = 0; i < childValues.size(); i++)
				{
					// Field i of the schema pairs with child formula i, and its precision is the
					// field width.
					field = schema.fields.get(i);

					// If any formula fails, execute returns false and no record is added.
					if (childFormulas.get(i).calculate(session, result) != 0)
					{
						session.addErrorLine(StringUtils.formatString(Messages.getString(0, "EvalFormulaErr"),
								StringUtils.formatString(Messages.getString(0, "FormulaFieldSpec"),
										field.value)));
						return false;
					}
					else
					{
						// Translate the result to the correct field type
						switch (result.page.type)
						{
						// Case 3 results are read from page.date and replaced by formatted text;
						// types not listed keep their text unchanged.
						case 3:
							result.page.text = DateUtils.formatDate(result.page.date, "");
							break;

						case 2:

							// Only format with decimals when there is a fractional part
							double fraction = result.page.number
									- (int) result.page.number;

							if (fraction != 0)
							{
								String format = String.format("",
										field.precision - 1);
								result.page.text = String.format(format,
										result.page.number);
								// For precision 5, "3.14159" has its point at index 1 and length
								// 7, so it is cut to "3.141". Trailing zeros are then removed, so
								// "2.500" becomes "2.5" and "3.000" becomes "3".
								int decimal = result.page.text.indexOf('.');
								int len = result.page.text.length();

								// Truncate value to field precision
								if (len > field.precision && decimal >= 0
										&& decimal < field.precision)
									result.page.text = result.page.text.substring(0,
											field.precision);

								// Trim trailing zeros, then trailing decimal point.
								while (result.page.text.endsWith("0"))
									result.page.text = result.page.text.substring(0,
											result.page.text.length() - 1);

								if (result.page.text.endsWith("."))
									result.page.text = result.page.text.substring(0,
											result.page.text.length() - 1);
							}
							else
								result.page.text = String.format("", (int) result.page.number);
							break;
						}

						// Does it fit in the field?
						if (result.page.text.length() > field.precision)
						{
							session.clientState.statusMessage = StringUtils.formatString(
									Messages.getString(0, "DataTooLongForField"), field.value);
							session.clientState.token = errNextTarget();
							return true;
						}

						// Copy the field into the record
						record = record.append(StringUtils.padRight(result.page.text, field.precision));
						outputlen.value += record.length();
						datalen.value += 1L;

					}
				}

				// Now add the record into the specified recordset
				RecordSet table = session.recordSets.get(targetTableId);
				boolean ok = table.addRecord(session, record.toString());

				if (ok)
				{
					session.clientState.token = nextTarget();
					return true;
				}
				else
					return false;
			}

		}
		finally
		{

			// The finally block runs on every return, so early exits are timed too, and datalen
			// reports only the fields copied before the exit.
			if (logtime)
			{
				long time = sw.elapsedMillis();
				Log.d("ObjectToTable", "Exec time is " + time);

				Metrics.writeAppItemRecord(
						ActionType.ObjectToTable,
						AppDefinition.unquote(getName()),
						null,
						String.valueOf(datalen.value),
						String.valueOf(time),
						null);
			}
		}

	}

	@Override
	public String getTypeName()
	{
		// This name is the type label passed with every validation message from render.
		return "ObjectToTable";
	}

}
