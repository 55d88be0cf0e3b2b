/*
 * A drop-down control whose settings arrive as property:value strings through loadProperties, are
 * compiled by checkFormulas into ItemHolder expressions, and are evaluated by applyColors for
 * display. Entries come from one of two places: a data source, which is a step found by its handle
 * together with text, value, filter and status formulas, or a fixed list of StepBinding entries
 * whose key and value are formulas. Only checkFormulas assigns the parsed expressions, so it has
 * to run before applyColors calculates the font and color holders. Calculated display values are
 * stored in clientSession.clientState.handlers under keys formed as the control name plus "." plus
 * the property name.
 */
package app.form.controls;

import app.engine.AppDefinition;
import app.flow.step.ColumnSet;
import app.flow.step.DownloadCommand;
import app.flow.step.FlowItem;
import app.flow.step.ItemBase;
import app.flow.step.QuerySource;
import app.flow.step.StepBinding;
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

// DropDownList is a select box control (combo box).

public final class DropDownList extends ItemBase
{
	// Font settings.
	public boolean bold;
	public boolean underline;
	public boolean italic;
	/**
	 * Set by the "jst" property: 0 for "l", 1 for "r", 2 for "c".
	 */
	public int justification;
	public String fontSize;
	public String fontFamily;
	public String foregroundColor;
	public String backgroundColor;

	// Items settings.
	public String dataSource;
	/**
	 * When empty, checkFormulas compiles the constant "1" into filterExpr instead.
	 */
	public String recordFilter;
	public String statusFilter;
	public String listTextFormula;
	public String listValueFormula;
	public String selectedValue;
	/**
	 * Fixed entries used when there is no data source; each key is the text formula and each value
	 * is the value formula, and checkFormulas parses these into primary and secondary.
	 */
	public ArrayList<StepBinding> items;

	// Expression evaluation objects.
	public ItemHolder filterExpr;
	public ItemHolder listTextExpr;
	public ItemHolder listValueExpr;
	public ItemHolder statusExpr;

	/**
	 * Display holders that checkFormulas fills and applyColors calculates.
	 */
	private ItemHolder fontFamilyExpr;
	private ItemHolder fontSizeExpr;
	private ItemHolder foregroundColorExpr;
	private ItemHolder backgroundColorExpr;

	public DropDownList()
	{
		bold = false;
		underline = false;
		italic = false;
		justification = 0;
		fontSize = "";
		fontFamily = "";
		foregroundColor = "";
		backgroundColor = "";
		dataSource = "";
		selectedValue = "";
		filterExpr = new ItemHolder();
		listTextExpr = new ItemHolder();
		listValueExpr = new ItemHolder();
		statusExpr = new ItemHolder();
		fontFamilyExpr = new ItemHolder();
		fontSizeExpr = new ItemHolder();
		foregroundColorExpr = new ItemHolder();
		backgroundColorExpr = new ItemHolder();

		// Create properties.
		properties.add(new ControlProperty("TabIndex", 2, 0));
		properties.add(new ControlProperty("SelectedValue", 1, 0));
		properties.add(new ControlProperty("Items", 8, 2));
		properties.add(new ControlProperty("DataSource", 1, 2));
		properties.add(new ControlProperty("DataText", 6, 2));
		properties.add(new ControlProperty("DataValue", 6, 2));
		properties.add(new ControlProperty("RecordFilter", 6, 2));
		properties.add(new ControlProperty("StatusFilter", 6, 2));
		properties.add(new ControlProperty("HasFocus", 3, 0));
		properties.add(new ControlProperty("FontSize", 6, 0));
		properties.add(new ControlProperty("FontFamily", 6, 0));
		properties.add(new ControlProperty("ForegroundColor", 6, 0));
		properties.add(new ControlProperty("BackgroundColor", 6, 0, true));
		properties.add(new ControlProperty("Bold", 3, 0));
		properties.add(new ControlProperty("Italic", 3, 0));
		properties.add(new ControlProperty("Underline", 3, 0));
		properties.add(new ControlProperty("Justification", 7, 0));

		// Create events.
		flags.add(new ControlEvent("GotFocus"));
		flags.add(new ControlEvent("LostFocus"));
		flags.add(new ControlEvent("Changed"));
		flags.add(new ControlEvent("KeyPress"));

		// loadProperties appends to this list, so each "it" entry adds to the entries already
		// read.
		items = new ArrayList<StepBinding>();
	}

	@Override
	public String getKind()
	{
		return "FCDropDownList";
	}

	// Validate all formulas within the object.
	@Override
	public String checkFormulas(AppDefinition appDef, String subPrefix)
	{
		// Errors accumulate here rather than stopping at the first one; the base class's messages
		// are appended at the end.
		StringBuilder sb = new StringBuilder();

		// Shared by every parse below; after a failed parse they hold the span of the error that
		// is reported.
		IntHolder resStartPos = new IntHolder();
		IntHolder resEndPos = new IntHolder();

		// Evaluate the data source.
		boolean useDatasource = ! StringUtils.isEmpty(dataSource) &&
			ItemBase.isIdentifierChar(dataSource.charAt(0));

		// Data-source mode needs a non-empty dataSource that starts with an identifier character;
		// otherwise the fixed items are validated.
		if (useDatasource == true)
		{
			// Validate the field references.
			int prefixPos = dataSource.indexOf('.');
			// For "Orders.Lines" the root is "Orders" and the remaining path is "Lines"; for
			// "Orders" the root is the whole string and the path check below is skipped.
			String rootName = (prefixPos == -1 ? dataSource : dataSource.substring(0, prefixPos));

			FlowItem step = appDef.items.findByHandle(rootName);
			ColumnSet fieldList = null;

			// An unknown root is reported, but the text, value, filter and status formulas are
			// still checked.
			if (step == null)
			{
				AppDefinition.appendValidationError(sb, subPrefix, "", getKind(), name, Messages.getText("ValidErr_DataSourceUnrecognized"));
			}
			else
			{
				// Only these three step kinds supply a column list; any other kind is reported and
				// leaves fieldList null.
				if (step instanceof DownloadCommand)
				{
					fieldList = ((DownloadCommand)step).columns;
				}
				else if (step instanceof QuerySource)
				{
					fieldList = ((QuerySource)step).columns;
				}
				else if (step instanceof TableItem)
				{
					fieldList = ((TableItem)step).fieldList;
				}
				else
				{
					AppDefinition.appendValidationError(sb, subPrefix, "",	getKind(), name, Messages.getText("ValidErr_DataSourceNotDataSource"));
				}
			}

			// The dotted path is resolved only when a column list was found and the path is
			// present.
			if (fieldList != null && prefixPos > -1)
			{
				StateHolder pos = new StateHolder();

				if (fieldList.resolveFieldPath(dataSource.substring(prefixPos + 1), pos) == false)
				{
					AppDefinition.appendValidationError(sb, subPrefix, "",
						getKind(), name, Messages.getText("ValidErr_DataSourceUnrecognized"));
				}
				else if (pos.state.type != 3)
				{
					// A path that resolves to an entry whose state type isn't 3 is reported as not
					// being a data source.
					AppDefinition.appendValidationError(sb, subPrefix, "",
						getKind(), name, Messages.getText("ValidErr_DataSourceNotDataSource"));
				}
			}

			// Parse the data text formula.
			if (StringUtils.isEmpty(listTextFormula) == true)
			{
				AppDefinition.appendValidationError(sb, subPrefix, "",
					getKind(), name, Messages.getText("ValidErr_ListTextNotDef"));
			}
			else
			{
				// A parse failure is reported with its span; the result type is checked only after
				// a successful parse.
				int errorCode = FormulaParser.parseCore(appDef, listTextFormula, null,
					listTextExpr, resStartPos, resEndPos);

				if (errorCode != 0)
				{
					AppDefinition.appendFormulaError(sb, subPrefix, "", getKind(), name, Messages.getText("FormulaLine"), errorCode, listTextFormula, resStartPos.value, resEndPos.value);
				}
				else
				{
					if (listTextExpr.item.getResultType() != Value.TEXT)
					{
						String message = null;
						String[] parms = { Messages.getText("FormulaLine"), Messages.getText("TypeString") };
						message = StringUtils.format(Messages.getText("ValidErr_FormulaResWrongType"), parms);
						AppDefinition.appendValidationError(sb, subPrefix, "", getKind(), name,		message);
					}
				}
			}

			// Parse the data value formula.
			if (StringUtils.isEmpty(listValueFormula) == true)
			{
				AppDefinition.appendValidationError(sb, subPrefix, "",
					getKind(), name, Messages.getText("ValidErr_ListValueNotDef"));
			}
			else
			{
				// Same steps as the text formula, but labelled as the value formula.
				int errorCode = FormulaParser.parseCore(appDef, listValueFormula, null,
					listValueExpr, resStartPos, resEndPos);

				if (errorCode != 0)
				{
					AppDefinition.appendFormulaError(sb, subPrefix, "", getKind(), name, Messages.getText("FormulaValue"), errorCode, listValueFormula, resStartPos.value, resEndPos.value);
				}
				else
				{
					if (listValueExpr.item.getResultType() != Value.TEXT)
					{
						String message = null;
						String[] parms = { Messages.getText("FormulaValue"), Messages.getText("TypeString") };
						message = StringUtils.format(Messages.getText("ValidErr_FormulaResWrongType"), parms);
						AppDefinition.appendValidationError(sb, subPrefix, "", getKind(), name,		message);
					}
				}
			}

			// Parse the data filter formula.
			if (StringUtils.isEmpty(recordFilter) == true)
			{
				// An empty filter compiles the constant "1", so filterExpr still holds an
				// expression; the result code of this parse is not checked.
				FormulaParser.parseCore(appDef, "1", null, filterExpr,	resStartPos, resEndPos);
			}
			else
			{
				int errorCode = FormulaParser.parseCore(appDef, recordFilter, null,
					filterExpr, resStartPos, resEndPos);

				if (errorCode != 0)
				{
					AppDefinition.appendFormulaError(sb, subPrefix, "", getKind(), name, Messages.getText("FormulaFilter"), errorCode, recordFilter, resStartPos.value, resEndPos.value);
				}
				else
				{
					// The filter has to give a number, unlike the text and value formulas, which
					// have to give text.
					if (filterExpr.item.getResultType() != Value.NUMBER)
					{
						String message = null;
						String[] parms = { Messages.getText("FormulaFilter"), Messages.getText("TypeNumber") };
						message = StringUtils.format(Messages.getText("ValidErr_FormulaResWrongType"), parms);
						AppDefinition.appendValidationError(sb, subPrefix, "", getKind(), name,		message);
					}
				}
			}

			// Parse the status filter formula.
			AppDefinition.validateStatusChar(appDef, sb, subPrefix, "", getKind(), name, statusFilter, Messages.getText("FormulaStatusCharacter"), statusExpr, true);
		}
		else
		{
			// Validate the text and value formulas of every item.
			for (int i = 0; i < items.size(); i++)
			{
				// Each binding's key parses into primary and its value into secondary; a missing
				// key or value is reported separately.
				StepBinding binding = items.get(i);

				if (StringUtils.isEmpty(binding.key) == true)
				{
					AppDefinition.appendValidationError(sb, subPrefix, "",
						getKind(), name, Messages.getText("ValidErr_ListTextNotDef"));
				}
				else
				{
					int errorCode = FormulaParser.parseCore(appDef, binding.key, null,
						binding.primary, resStartPos,	resEndPos);

					if (errorCode != 0)
					{
						String message = null;
						// Item numbers in messages are 1-based, so the entry at index 0 is
						// reported as item 1.
						String[] parms = { Messages.getText("FormulaLine"),	String.valueOf(i + 1) };
						message = StringUtils.format(Messages.getText("FormulaForNumberedItem"), parms);
						AppDefinition.appendFormulaError(sb, subPrefix, "", getKind(), name, message, errorCode, binding.key, resStartPos.value, resEndPos.value);
					}
					else
					{
						if (binding.primary.item.getResultType() != Value.TEXT)
						{
							String message = null;
							String[] parms = { Messages.getText("FormulaLine"), String.valueOf(i + 1) };
							message = StringUtils.format(Messages.getText("FormulaForNumberedItem"), parms);
							// The numbered-item label is formatted first and then nested inside
							// the wrong-type message.
							String[] parms2 = { message, Messages.getText("TypeString") }; message =
								StringUtils.format(Messages.getText("ValidErr_FormulaResWrongType"),
								parms2);
							AppDefinition.appendValidationError(sb, subPrefix, "", getKind(), name,		message);
						}
					}
				}

				// The value formula is checked even when the text formula failed, so a single
				// entry can add two errors.
				if (StringUtils.isEmpty(binding.value) == true)
				{
					AppDefinition.appendValidationError(sb, subPrefix, "", getKind(), name, Messages.getText("ValidErr_ListValueNotDef"));
				}
				else
				{
					int errorCode = FormulaParser.parseCore(appDef, binding.value, null,
						binding.secondary, resStartPos,	resEndPos);

					if (errorCode != 0)
					{
						String message = null;
						String[] parms = { Messages.getText("FormulaValue"), String.valueOf(i + 1) };
						message = StringUtils.format(Messages.getText("FormulaForNumberedItem"), parms);
						AppDefinition.appendFormulaError(sb, subPrefix, "", getKind(), name, message, errorCode, binding.value, resStartPos.value, resEndPos.value);
					}
					else
					{
						if (binding.secondary.item.getResultType() != Value.TEXT)
						{
							String message = null;
							String[] parms = { Messages.getText("FormulaValue"), String.valueOf(i + 1) };
							message = StringUtils.format(Messages.getText("FormulaForNumberedItem"), parms);
							String[] parms2 = { message, Messages.getText("TypeString")};
							message = StringUtils.format(Messages.getText("ValidErr_FormulaResWrongType"), parms2);
							AppDefinition.appendValidationError(sb, subPrefix, "", getKind(), name,		message);
						}
					}
				}
			}

		}

		// Validate the font family.
		int errorCode = FormulaParser.parseCore(appDef, fontFamily, null,
				fontFamilyExpr, resStartPos,	resEndPos);

		if (errorCode == 1)
		{
			// Code 1 is not reported; use the application's shared item.
			fontFamilyExpr.item = appDef.evalContext.item;
		}
		else if (errorCode != 0)
		{
			// Any nonzero code other than 1 is reported with the failing span of the font family
			// formula.
			AppDefinition.appendFormulaError(sb, subPrefix, "", getKind(), name, StringUtils.formatString(Messages.getText("FormulaSpecProperty"), "FontFamily"), errorCode, fontFamily, resStartPos.value, resEndPos.value);
		}
		else if (fontFamilyExpr.item.getResultType() != Value.TEXT)
		{
			String message = null;
			String[] parms = { StringUtils.formatString(Messages.getText("FormulaSpecProperty"), "FontFamily"), Messages.getText("TypeString")	};
			message = StringUtils.format(Messages.getText("ValidErr_FormulaResWrongType"), parms);
			AppDefinition.appendValidationError(sb, subPrefix, "", getKind(), name, message);
		}

		// Validate the font size.
		errorCode = FormulaParser.parseCore(appDef, fontSize, null, fontSizeExpr, resStartPos,	resEndPos);

		if (errorCode == 1)
		{
			// Code 1 is not reported; fall back to -1.
			FormulaParser.parseCore(appDef, "-1", null, fontSizeExpr, resStartPos,	resEndPos);
		}
		else if (errorCode != 0)
		{
			// Any nonzero code other than 1 is reported with the failing span of the font size
			// formula.
			AppDefinition.appendFormulaError(sb, subPrefix, "", getKind(), name, StringUtils.formatString(Messages.getText("FormulaSpecProperty"), "FontSize"), errorCode, fontSize, resStartPos.value, resEndPos.value);
		}
		else if (fontSizeExpr.item.getResultType() != Value.NUMBER)
		{
			String message = null;
			String[] parms = { StringUtils.formatString(Messages.getText("FormulaSpecProperty"), "FontSize"),	Messages.getText("TypeNumber") };
			message = StringUtils.format(Messages.getText("ValidErr_FormulaResWrongType"), parms);
			AppDefinition.appendValidationError(sb, subPrefix, "", getKind(), name, message);
		}

		// Validate the foreground color.
		errorCode = FormulaParser.parseCore(appDef, foregroundColor, null,
				foregroundColorExpr, resStartPos,	resEndPos);

		if (errorCode == 1)
		{
			// Code 1 is not reported; use the application's shared item.
			foregroundColorExpr.item = appDef.evalContext.item;
		}
		else if (errorCode != 0)
		{
			AppDefinition.appendFormulaError(sb, subPrefix, "", getKind(), name, StringUtils.formatString(Messages.getText("FormulaSpecProperty"), "ForegroundColor"),	errorCode, foregroundColor, resStartPos.value, resEndPos.value);
		}
		else if (foregroundColorExpr.item.getResultType() != Value.TEXT)
		{
			String message = null;
			String[] parms = { StringUtils.formatString(Messages.getText("FormulaSpecProperty"), "ForegroundColor"), Messages.getText("TypeString") };
			message = StringUtils.format(Messages.getText("ValidErr_FormulaResWrongType"), parms);
			AppDefinition.appendValidationError(sb, subPrefix, "", getKind(), name, message);
		}

		// Validate the background color.
		errorCode = FormulaParser.parseCore(appDef, backgroundColor, null,	backgroundColorExpr, resStartPos, resEndPos);

		if (errorCode == 1)
		{
			// Code 1 is not reported; use the application's shared item.
			backgroundColorExpr.item = appDef.evalContext.item;
		}
		else if (errorCode != 0)
		{
			AppDefinition.appendFormulaError(sb, subPrefix, "", getKind(), name, StringUtils.formatString(Messages.getText("FormulaSpecProperty"), "BackgroundColor"),	errorCode, backgroundColor, resStartPos.value,	resEndPos.value);
		}
		else if (backgroundColorExpr.item.getResultType() != Value.TEXT)
		{
			String message = null;
			String[] parms = { StringUtils.formatString(Messages.getText("FormulaSpecProperty"), "BackgroundColor"), Messages.getText("TypeString") };
			message = StringUtils.format(Messages.getText("ValidErr_FormulaResWrongType"), parms);
			AppDefinition.appendValidationError(sb, subPrefix, "", getKind(), name, message);
		}

		// The base class's text is appended directly after this control's errors, with no
		// separator.
		sb.append(super.checkFormulas(appDef, subPrefix)); return sb.toString();
	}

	// Call this to recalc the control's display properties,
	// such as colors and fonts.
	// Return false if it's unable to set them.
	@Override
	public boolean applyColors(ClientSession clientSession)
	{
		// A single PageHolder is reused; each calculation overwrites page.page, so every result is
		// stored before the next one runs.
		PageHolder page = new PageHolder();
		// Get the font family.
		if (fontFamilyExpr.item.calculate(clientSession, page) != 0)
		{
			// On the first failure an error line is logged and false is returned; values stored
			// for earlier properties stay in the map.
			clientSession.addErrorLine(StringUtils.formatString(Messages.getTextFor(0,	"EvalFormulaErr"), StringUtils.formatString(Messages.getTextFor(0, "FormulaSpecProperty"), "FontFamily")));
			return false;
		}

		// For a control named "cbCity" this key is "cbCity.FontFamily".
		clientSession.clientState.handlers.put(name + ".FontFamily", page.page);

		// Get the font size.
		if (fontSizeExpr.item.calculate(clientSession, page) != 0)
		{
			clientSession.addErrorLine(StringUtils.formatString(Messages.getTextFor(0,	"EvalFormulaErr"), StringUtils.formatString(Messages.getTextFor(0, "FormulaSpecProperty"), "FontSize")));
			return false;
		}

		// The order is family, size, foreground, background; a failure in size leaves only
		// FontFamily stored.
		clientSession.clientState.handlers.put(name + ".FontSize", page.page);

		// Get the foreground color.
		if (foregroundColorExpr.item.calculate(clientSession, page) != 0)
		{
			clientSession.addErrorLine(StringUtils.formatString(Messages.getTextFor(0, "EvalFormulaErr"), StringUtils.formatString(Messages.getTextFor(0, "FormulaSpecProperty"), "ForegroundColor")));
			return false;
		}

		clientSession.clientState.handlers.put(name + ".ForegroundColor", page.page);

		// Get the background color.
		if (backgroundColorExpr.item.calculate(clientSession, page) != 0)
		{
			clientSession.addErrorLine(StringUtils.formatString(Messages.getTextFor(0, "EvalFormulaErr"), StringUtils.formatString(Messages.getTextFor(0, "FormulaSpecProperty"), "BackgroundColor")));
			return false;
		}

		clientSession.clientState.handlers.put(name + ".BackgroundColor", page.page);

		// Returns the base result, so a failure in the base class also gives false.
		return super.applyColors(clientSession);
	}

	// Give a vector in which each element is a property:value pair,
	// to update the object's properties.
	public void loadProperties(ArrayList<String> pairs)
	{
		for (int i = 0; i < pairs.size(); i++)
		{
			String currProperty = pairs.get(i);
			// Only the first colon splits the pair, so "sv:a:b" yields the name "sv" and the value
			// "a:b".
			int colonPos = currProperty.indexOf(':');
			String propName = null;
			String propValue = "";

			// A property without a colon gets an empty value;
			// one with an empty name is skipped.
			if (colonPos == -1)
			{
				propName = currProperty;
			}
			else if (colonPos == 0)
			{
				continue;
			}
			else
			{
				// A trailing colon is accepted here: "rf:" sets recordFilter from an empty value.
				propName = currProperty.substring(0, colonPos);
				propValue = currProperty.substring(colonPos + 1);
			}

			// Unlike the other text settings, the data source is stored without unquoting.
			if (propName.equals("ds"))
			{
				dataSource = propValue;
			}
			else if (propName.equals("dt"))
			{
				// Formula texts are unquoted before they are stored; checkFormulas parses them
				// later.
				listTextFormula = AppDefinition.unquote(propValue);
			}
			else if (propName.equals("dv"))
			{
				listValueFormula = AppDefinition.unquote(propValue);
			}
			else if (propName.equals("rf"))
			{
				recordFilter = AppDefinition.unquote(propValue);
			}
			else if (propName.equals("sf"))
			{
				statusFilter = AppDefinition.unquote(propValue);
			}
			else if (propName.equals("sv"))
			{
				selectedValue = AppDefinition.unquote(propValue);
			}
			else if (propName.equals("it"))
			{
				// Break the list of items.
				ArrayList<String> binds = null;

				// If splitting the list fails, no entries are added from this pair.
				try { binds = AppDefinition.splitFields(propValue, ';'); }
				catch (Exception ex) { binds = new ArrayList<String>(); }

				for (int j = 0; j < binds.size(); j++)
				{
					// Read the item text and value.
					String currBinding = binds.get(j);
					String itemText = ""; String itemValue = "";

					try
					{
						ArrayList<String> rates = AppDefinition.splitFields(currBinding, '~');

						for (int k = 0; k < rates.size(); k++)
						{
							String currData = rates.get(k);
							int equalsPos = currData.indexOf('=');

							// Perform a simple validation of the data found.
							if (equalsPos < 1 || equalsPos == currData.length() - 1)
							{
								continue;
							}

							// Keys are lowercased, so "T=" and "t=" both set the text; unknown
							// keys are ignored.
							String itemKey = currData.substring(0, equalsPos).toLowerCase();

							if (itemKey.equals("t"))
							{
								itemText = AppDefinition.unquote(currData.substring(equalsPos + 1));
							}
							else if (itemKey.equals("v"))
							{
								itemValue = AppDefinition.unquote(currData.substring(equalsPos + 1));
							}
						}
					}

					// Ignore parse errors and keep what was read so far.
					catch (Exception ex) { ; }

					// Add the just-read item.
					items.add(new StepBinding(itemText, itemValue));
				}
			}
			else if (propName.equals("fsz"))
			{
				fontSize = AppDefinition.unquote(propValue);
			}
			else if (propName.equals("ffm"))
			{
				fontFamily = AppDefinition.unquote(propValue);
			}
			else if (propName.equals("fgc"))
			{
				foregroundColor = AppDefinition.unquote(propValue);
			}
			else if (propName.equals("bkc"))
			{
				backgroundColor = AppDefinition.unquote(propValue);
			}
			else if (propName.equals("itl"))
			{
				// Values parseYesNo does not recognise give false.
				italic = AppDefinition.parseYesNo(propValue, false);
			}
			else if (propName.equals("bld"))
			{
				bold = AppDefinition.parseYesNo(propValue, false);
			}
			else if (propName.equals("und"))
			{
				underline = AppDefinition.parseYesNo(propValue, false);
			}
			else if (propName.equals("jst"))
			{
				// Matching ignores case; any other value leaves justification unchanged.
				if (propValue.toLowerCase().equals("l"))
				{
					justification = 0;
				}
				else if (propValue.toLowerCase().equals("r"))
				{
					justification = 1;
				}
				else if (propValue.toLowerCase().equals("c"))
				{
					justification = 2;
				}
			}
			else
			{
				// Any other name, including an empty value with no colon, goes to the inherited
				// setProperty.
				setProperty(propName, propValue);
			}
		}
	}

}
