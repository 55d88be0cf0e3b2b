/*
 * Implements a list-box form control that either shows a fixed list of items or binds to a named
 * data source with columns. loadProperties fills the fields from "key:value" strings, storing
 * formulas as text. checkFormulas then compiles and type-checks those formulas into the ItemHolder
 * fields and returns every problem as newline-joined messages. applyColors evaluates the compiled
 * style formulas for one client session and publishes each result under "name.Property" in the
 * session's handler map. In the shown code the private style holders get their items only in
 * checkFormulas, so applyColors relies on checkFormulas having run first.
 */
package app.form.controls;

import app.engine.AppDefinition;
import app.flow.step.ColumnSet;
import app.flow.step.FlowItem;
import app.flow.step.InputMode;
import app.flow.step.ItemBase;
import app.flow.step.QuerySource;
import app.flow.step.StepBinding;
import app.flow.step.StepDefinition;
import app.flow.step.TableItem;
import app.flow.step.DownloadCommand;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.StateHolder;
import app.util.StringUtils;
import app.util.NumberFormatter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A leading identifier character in dataSource selects the data-bound mode, validated against
 * columns. Anything else selects the fixed mode, validated against listItems.
 */
public final class ListBoxControl extends ItemBase
{
	/**
	 * Set from the "bld", "und" and "itl" keys in loadProperties through parseYesNo with a default
	 * of false.
	 */
	public boolean bold=false, underline=false, italic=false;
	// 0 left, 1 right, 2 center
	public int justification=0;

	/**
	 * These start as empty strings, so an unset style property still reaches
	 * FormulaParser.parseCore as text rather than null.
	 */
	public String fontSizeFormula="",fontFamilyFormula="";
	/**
	 * Compiled by checkFormulas into the matching private holder below.
	 */
	public String foregroundColorFormula="", backgroundColorFormula="";
	/**
	 * dataSource is stored as given, while the other strings here pass through
	 * AppDefinition.unquote when loaded. dataSource also decides which validation branch runs.
	 */
	public String dataSource="", valueFormula, recordFilterFormula, statusFilterFormula,
		selectedValue;

	/**
	 * Set from "rh" and "hh" by NumberFormatter.parseIntOr with a fallback of 0.
	 */
	public int rowHeight, headerHeight;
	public String selectedRowForegroundColorFormula="", selectedRowBackgroundColorFormula="";
	public String headerForegroundColorFormula="", headerBackgroundColorFormula="";

	/**
	 * Filled by checkFormulas only in the data-bound branch. An empty record filter still leaves
	 * recordFilterResult holding a compiled constant.
	 */
	public ItemHolder valueResult=new ItemHolder(), recordFilterResult=new ItemHolder(),
		statusCharacterResult=new ItemHolder();
	/**
	 * One holder per style formula. checkFormulas stores either the compiled formula or a default
	 * item, and applyColors calls calculate on each stored item.
	 */
	private ItemHolder fontFamilyFormulaValue=new ItemHolder(), fontSizeFormulaValue=new ItemHolder(),
		foregroundColorFormulaValue=new ItemHolder(), backgroundColorFormulaValue=new ItemHolder(),
		headerForegroundColorFormulaValue=new ItemHolder(), headerBackgroundColorFormulaValue=new ItemHolder(),
		selectedRowForegroundColorFormulaValue=new ItemHolder(),
		selectedRowBackgroundColorFormulaValue=new ItemHolder();

	/**
	 * Fixed entries from the "it" key. checkFormulas reads key as the text formula and value as
	 * the value formula, compiling them into primary and secondary.
	 */
	public ArrayList<StepBinding> listItems;
	/**
	 * Columns from the "col" key. checkFormulas compiles description as the header formula into
	 * secondValue and label as the cell value formula into firstValue.
	 */
	public ArrayList<StepDefinition> columns;

	/**
	 * Registers the property descriptors and event names this control exposes. It also starts both
	 * lists empty so that loadProperties can append to them.
	 */
	public ListBoxControl()
	{
		properties.add(new ControlProperty("TabIndex",2,0));
		properties.add(new ControlProperty("SelectedValue",1,0));
		properties.add(new ControlProperty("Items",8,2));
		properties.add(new ControlProperty("Columns",8,2));
		properties.add(new ControlProperty("DataSource",1,2));
		properties.add(new ControlProperty("DataValue",6,2));
		properties.add(new ControlProperty("RecordFilter",6,2));
		properties.add(new ControlProperty("StatusFilter",6,2));
		properties.add(new ControlProperty("HasFocus",3,0));
		properties.add(new ControlProperty("FontSize",6,0));
		properties.add(new ControlProperty("FontFamily",6,0));
		properties.add(new ControlProperty("ForegroundColor",6,0));
		properties.add(new ControlProperty("BackgroundColor",6,0,true));
		properties.add(new ControlProperty("Bold",3,0));
		properties.add(new ControlProperty("Italic",3,0));
		properties.add(new ControlProperty("Underline",3,0));
		properties.add(new ControlProperty("Justification",7,0));
		properties.add(new ControlProperty("Dialable",3,0));
		properties.add(new ControlProperty("Underline",3,0));

		properties.add(new ControlProperty("HeaderForegroundColor",6,0));
		properties.add(new ControlProperty("HeaderBackgroundColor",6,0));
		properties.add(new ControlProperty("SelectedRowForegroundColor",6,0));
		properties.add(new ControlProperty("SelectedRowBackgroundColor",6,0));
		properties.add(new ControlProperty("HeaderHeight",2,0));
		properties.add(new ControlProperty("RowHeight",2,0));

		flags.add(new ControlEvent("GotFocus"));
		flags.add(new ControlEvent("LostFocus"));
		flags.add(new ControlEvent("Changed"));
		flags.add(new ControlEvent("KeyPress"));
		flags.add(new ControlEvent("ActUpon"));
		flags.add(new ControlEvent("Selected"));
		flags.add(new ControlEvent("SelectionChanged"));
		flags.add(new ControlEvent("CellEdited"));

		listItems=new ArrayList<StepBinding>();
		columns=new ArrayList<StepDefinition>();
	}

	/**
	 * Used as the kind label in every validation and formula error this class reports.
	 */
	@Override
	public String getKind() { return "FCListBox"; }

	/**
	 * Returns an empty string when no problem is found, otherwise one message per problem, joined
	 * by newlines. Besides validating, it leaves compiled formulas in the holders, which
	 * applyColors later evaluates.
	 */
	@Override
	public String checkFormulas(AppDefinition appDef, String prefix)
	{
		String s;
		StringBuilder result=new StringBuilder();
		StateHolder state;
		// The same pair is passed to every parseCore call. Each failed parse overwrites the span,
		// so it is read immediately after the call that set it.
		IntHolder ichStart=new IntHolder(),ichEnd=new IntHolder();
		ColumnSet columnSet;
		FlowItem item;
		int ndx, ichDot, form;
		boolean isEmpty, isQualified;
		StepBinding listItem;
		StepDefinition column;

		isEmpty=StringUtils.isEmpty(dataSource);
		// For example, "Orders.Lines" is qualified. An empty string, or one starting with a
		// non-identifier character, falls through to the fixed-list branch.
		isQualified=!isEmpty && isIdentifierChar(dataSource.charAt(0));

		if(isQualified)
		{
			// The handle is the text before the first dot. "Orders.Lines" looks up "Orders" and
			// keeps "Lines" as a field path, while "Orders" alone is looked up whole.
			ichDot=dataSource.indexOf('.');
			if(ichDot==-1) s=dataSource;
			else s=dataSource.substring(0,ichDot);
			// Only download commands, query sources and table items carry a column set. Any other
			// item type is reported as not being a data source.
			item=appDef.items.findByHandle(s);
			if(item==null)
			{
				AppDefinition.appendValidationError(result,prefix,"",getKind(),name,
					Messages.get("ValidErr_DataSourceUnrecognized"));
				columnSet=null;
			}
			else if(item instanceof DownloadCommand)
				columnSet=((DownloadCommand)item).columns;
			else if(item instanceof QuerySource)
				columnSet=((QuerySource)item).columns;
			else if(item instanceof TableItem)
				columnSet=((TableItem)item).fieldList;
			else
			{
				AppDefinition.appendValidationError(result,prefix,"",getKind(),name,
					Messages.get("ValidErr_DataSourceNotDataSource"));
				columnSet=null;
			}

			// The field path is resolved only when there is both a column set and a dot. An
			// unknown handle therefore yields a single error, not two.
			if(columnSet!=null && ichDot>-1)
			{
				state=new StateHolder();
				if(!columnSet.resolveFieldPath(dataSource.substring(ichDot+1),
					state))
				{
					AppDefinition.appendValidationError(result,prefix,"",getKind(),name,
						Messages.get("ValidErr_DataSourceUnrecognized"));
				}
				else
				{
					// The resolved field must report state type 3. Any other type is rejected with
					// the not-a-data-source message.
					if(state.state.type!=3)
					{
						AppDefinition.appendValidationError(result,prefix,"",getKind(),name,
							Messages.get("ValidErr_DataSourceNotDataSource"));
					}
				}
			}

			// In data-bound mode the value formula is required and must produce text.
			if(StringUtils.isEmpty(valueFormula))
			{
				AppDefinition.appendValidationError(result,prefix,"",getKind(),name,
					Messages.get("ValidErr_ListValueNotDef"));
			}
			else
			{
				ndx=FormulaParser.parseCore(appDef,valueFormula,null,
					valueResult,ichStart,ichEnd);
				// A nonzero return is the parser's error code, reported together with the
				// character span of the offending part.
				if(ndx!=0)
				{
					AppDefinition.appendFormulaError(result,prefix,"",
						getKind(),name,Messages.get("FormulaValue"),
						ndx,valueFormula,ichStart.value,ichEnd.value);
				}
				else
				{
					// result type 1 is a string, 2 a number
					if(valueResult.item.getResultType()!=Value.TEXT)
					{
						AppDefinition.appendValidationError(result,prefix,"",getKind(),name,
							StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),
							new String[] { Messages.get("FormulaValue"),
							Messages.get("TypeString") }));
					}
				}
			}

			// The filter must compile to a number. Parsing the constant when the filter is empty
			// ensures recordFilterResult always holds an item in this branch. The return code of
			// that constant parse is not checked.
			if(StringUtils.isEmpty(recordFilterFormula))
				// An empty filter is parsed as the constant 1.
				FormulaParser.parseCore(appDef,"1",null,
					recordFilterResult,ichStart,ichEnd);
			else
			{
				ndx=FormulaParser.parseCore(appDef,recordFilterFormula,
					null,recordFilterResult,ichStart,ichEnd);
				if(ndx!=0)
				{
					AppDefinition.appendFormulaError(result,prefix,"",
						getKind(),name,Messages.get("FormulaFilter"),
						ndx,recordFilterFormula,ichStart.value,ichEnd.value);
				}
				else
				{
					if(recordFilterResult.item.getResultType()!=Value.NUMBER)
					{
						AppDefinition.appendValidationError(result,prefix,"",getKind(),name,
							StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),
							new String[] { Messages.get("FormulaFilter"),
							Messages.get("TypeNumber") }));
					}
				}
			}

			// The status filter is handled by the shared helper, which also places its compiled
			// result in statusCharacterResult.
			AppDefinition.validateStatusChar(appDef,
				result,prefix,"",getKind(),name,
				statusFilterFormula,
				Messages.get("FormulaStatusCharacter"),statusCharacterResult,true);

			// Each column needs a header formula and a value formula, and both must produce text.
			// Column numbers in these messages come from formatInt with the zero-based index, so
			// the first column is reported as 0.
			for(ndx=0; ndx<columns.size(); ++ndx)
			{
				column=columns.get(ndx);

				if(StringUtils.isEmpty(column.description))
				{
					AppDefinition.appendValidationError(result,prefix,"",getKind(),name,
						StringUtils.formatInt(Messages.get("ValidErr_ColumnHeaderNotDef"),ndx));
				}
				else
				{
					form=FormulaParser.parseCore(appDef,column.description,null,
						column.secondValue,ichStart,ichEnd);
					if(form!=0)
					{
						AppDefinition.appendFormulaError(result,prefix,"",
							getKind(),name,StringUtils.formatInt(
							Messages.get("FormulaColumnHeaderSpec"),ndx),
							form,column.description,ichStart.value,ichEnd.value);
					}
					else
					{
						if(column.secondValue.item.getResultType()!=Value.TEXT)
						{
							AppDefinition.appendValidationError(result,prefix,"",getKind(),name,
								StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),
								new String[] { StringUtils.formatInt(
								Messages.get("FormulaColumnHeaderSpec"),ndx),
								Messages.get("TypeString") }));
						}
					}
				}

				if(StringUtils.isEmpty(column.label))
				{
					AppDefinition.appendValidationError(result,prefix,"",getKind(),name,
						StringUtils.formatInt(Messages.get("ValidErr_ColumnValueNotDef"),ndx));
				}
				else
				{
					form=FormulaParser.parseCore(appDef,column.label,null,
						column.firstValue,ichStart,ichEnd);
					if(form!=0)
					{
						AppDefinition.appendFormulaError(result,prefix,"",
							getKind(),name,StringUtils.formatInt(
							Messages.get("FormulaColumnValueSpec"),ndx),
							form,column.label,ichStart.value,ichEnd.value);
					}
					else
					{
						if(column.firstValue.item.getResultType()!=Value.TEXT)
						{
							AppDefinition.appendValidationError(result,prefix,"",getKind(),name,
								StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),
								new String[] { StringUtils.formatInt(
								Messages.get("FormulaColumnValueSpec"),ndx),
								Messages.get("TypeString") }));
						}
					}
				}
			}
		}
		else
		{
			// Fixed-list branch: columns, the value formula and the filters are not checked here.
			// Item numbers in messages are ndx+1, so the first item is reported as 1.
			for(ndx=0; ndx<listItems.size(); ++ndx)
			{
				listItem=listItems.get(ndx);

				// An empty text formula is reported without a number, so several empty items give
				// identical messages.
				if(StringUtils.isEmpty(listItem.key))
				{
					AppDefinition.appendValidationError(result,prefix,"",getKind(),name,
						Messages.get("ValidErr_ListTextNotDef"));
				}
				else
				{
					form=FormulaParser.parseCore(appDef,listItem.key,null,
						listItem.primary,ichStart,ichEnd);
					if(form!=0)
					{
						AppDefinition.appendFormulaError(result,prefix,"",
							getKind(),name,StringUtils.format(
							Messages.get("FormulaForNumberedItem"),new String[] {
							Messages.get("FormulaLine"),String.valueOf(ndx+1) }),
							form,listItem.key,ichStart.value,ichEnd.value);
					}
					else
					{
						if(listItem.primary.item.getResultType()!=Value.TEXT)
						{
							AppDefinition.appendValidationError(result,prefix,"",getKind(),name,
								StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),
								new String[] { StringUtils.format(
								Messages.get("FormulaForNumberedItem"),new String[] {
								Messages.get("FormulaLine"),String.valueOf(ndx+1) }),
								Messages.get("TypeString") }));
						}
					}
				}

				// The value formula of each item is required as well and must also produce text.
				if(StringUtils.isEmpty(listItem.value))
				{
					AppDefinition.appendValidationError(result,prefix,"",getKind(),name,
						Messages.get("ValidErr_ListValueNotDef"));
				}
				else
				{
					form=FormulaParser.parseCore(appDef,listItem.value,null,
						listItem.secondary,ichStart,ichEnd);
					if(form!=0)
					{
						AppDefinition.appendFormulaError(result,prefix,"",
							getKind(),name,StringUtils.format(
							Messages.get("FormulaForNumberedItem"),new String[] {
							Messages.get("FormulaValue"),String.valueOf(ndx+1) }),
							form,listItem.value,ichStart.value,ichEnd.value);
					}
					else
					{
						if(listItem.secondary.item.getResultType()!=Value.TEXT)
						{
							AppDefinition.appendValidationError(result,prefix,"",getKind(),name,
								StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),
								new String[] { StringUtils.format(
								Messages.get("FormulaForNumberedItem"),new String[] {
								Messages.get("FormulaValue"),String.valueOf(ndx+1) }),
								Messages.get("TypeString") }));
						}
					}
				}
			}
		}

		// A parse result of 1 falls back to a default value.
		form=FormulaParser.parseCore(appDef,fontFamilyFormula,null,
			fontFamilyFormulaValue,ichStart,ichEnd);
		// For the colour and font-family formulas, the default is the item currently held by
		// appDef.evalContext.
		if(form==1)
			fontFamilyFormulaValue.item=appDef.evalContext.item;
		else if(form!=0)
		{
			AppDefinition.appendFormulaError(result,prefix,"",
				getKind(),name,StringUtils.formatString(Messages.get(
				"FormulaSpecProperty"),"FontFamily"),
				form,fontFamilyFormula,ichStart.value,ichEnd.value);
		}
		else
		{
			if(fontFamilyFormulaValue.item.getResultType()!=Value.TEXT)
			{
				AppDefinition.appendValidationError(result,prefix,"",getKind(),name,
					StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),
					new String[] { StringUtils.formatString(Messages.get(
					"FormulaSpecProperty"),"FontFamily"),
					Messages.get("TypeString") }));
			}
		}

		// Font size must be a number. Its default is made by compiling the constant "-1" rather
		// than by taking the evaluation context item.
		form=FormulaParser.parseCore(appDef,fontSizeFormula,null,
			fontSizeFormulaValue,ichStart,ichEnd);
		if(form==1)
			FormulaParser.parseCore(appDef,"-1",null,
				fontSizeFormulaValue,ichStart,ichEnd);
		else if(form!=0)
		{
			AppDefinition.appendFormulaError(result,prefix,"",getKind(),name,
				StringUtils.formatString(Messages.get("FormulaSpecProperty"),"FontSize"),
				form,fontSizeFormula,ichStart.value,ichEnd.value);
		}
		else
		{
			if(fontSizeFormulaValue.item.getResultType()!=Value.NUMBER)
			{
				AppDefinition.appendValidationError(result,prefix,"",getKind(),name,
					StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),
					new String[] { StringUtils.formatString(Messages.get("FormulaSpecProperty"),
					"FontSize"),Messages.get("TypeNumber") }));
			}
		}

		form=FormulaParser.parseCore(appDef,foregroundColorFormula,null,
			foregroundColorFormulaValue,ichStart,ichEnd);
		if(form==1)
			foregroundColorFormulaValue.item=appDef.evalContext.item;
		else if(form!=0)
		{
			AppDefinition.appendFormulaError(result,prefix,"",getKind(),name,
				StringUtils.formatString(Messages.get("FormulaSpecProperty"),"ForegroundColor"),
				form,foregroundColorFormula,ichStart.value,ichEnd.value);
		}
		else
		{
			if(foregroundColorFormulaValue.item.getResultType()!=Value.TEXT)
			{
				AppDefinition.appendValidationError(result,prefix,"",getKind(),name,
					StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),
					new String[] { StringUtils.formatString(Messages.get("FormulaSpecProperty"),
					"ForegroundColor"),Messages.get("TypeString") }));
			}
		}

		form=FormulaParser.parseCore(appDef,backgroundColorFormula,null,
			backgroundColorFormulaValue,ichStart,ichEnd);
		if(form==1)
			backgroundColorFormulaValue.item=appDef.evalContext.item;
		else if(form!=0)
		{
			AppDefinition.appendFormulaError(result,prefix,"",getKind(),name,
				StringUtils.formatString(Messages.get("FormulaSpecProperty"),"BackgroundColor"),
				form,backgroundColorFormula,ichStart.value,ichEnd.value);
		}
		else
		{
			if(backgroundColorFormulaValue.item.getResultType()!=Value.TEXT)
			{
				AppDefinition.appendValidationError(result,prefix,"",getKind(),name,
					StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),
					new String[] { StringUtils.formatString(Messages.get("FormulaSpecProperty"),
					"BackgroundColor"),Messages.get("TypeString") }));
			}
		}

		// Selected-row background is checked before selected-row foreground. This order only
		// affects the order of the messages.
		form=FormulaParser.parseCore(appDef,selectedRowBackgroundColorFormula,null,
			selectedRowBackgroundColorFormulaValue,ichStart,ichEnd);
		if(form==1)
			selectedRowBackgroundColorFormulaValue.item=appDef.evalContext.item;
		else if(form!=0)
		{
			AppDefinition.appendFormulaError(result,prefix,"",getKind(),name,
				StringUtils.formatString(Messages.get("FormulaSpecProperty"),"SelectedRowBackgroundColor"),
				form,selectedRowBackgroundColorFormula,ichStart.value,ichEnd.value);
		}
		else
		{
			if(selectedRowBackgroundColorFormulaValue.item.getResultType()!=Value.TEXT)
			{
				AppDefinition.appendValidationError(result,prefix,"",getKind(),name,
					StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),
					new String[] { StringUtils.formatString(Messages.get("FormulaSpecProperty"),
					"SelectedRowBackgroundColor"),Messages.get("TypeString") }));
			}
		}

		form=FormulaParser.parseCore(appDef,selectedRowForegroundColorFormula,null,
			selectedRowForegroundColorFormulaValue,ichStart,ichEnd);
		if(form==1)
			selectedRowForegroundColorFormulaValue.item=appDef.evalContext.item;
		else if(form!=0)
		{
			AppDefinition.appendFormulaError(result,prefix,"",getKind(),name,
				StringUtils.formatString(Messages.get("FormulaSpecProperty"),"SelectedRowForegroundColor"),
				form,selectedRowForegroundColorFormula,ichStart.value,ichEnd.value);
		}
		else
		{
			if(selectedRowForegroundColorFormulaValue.item.getResultType()!=Value.TEXT)
			{
				AppDefinition.appendValidationError(result,prefix,"",getKind(),name,
					StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),
					new String[] { StringUtils.formatString(Messages.get("FormulaSpecProperty"),
					"SelectedRowForegroundColor"),Messages.get("TypeString") }));
			}
		}

		form=FormulaParser.parseCore(appDef,headerForegroundColorFormula,null,
			headerForegroundColorFormulaValue,ichStart,ichEnd);
		if(form==1)
			headerForegroundColorFormulaValue.item=appDef.evalContext.item;
		else if(form!=0)
		{
			AppDefinition.appendFormulaError(result,prefix,"",getKind(),name,
				StringUtils.formatString(Messages.get("FormulaSpecProperty"),"HeaderForegroundColor"),
				form,headerForegroundColorFormula,ichStart.value,ichEnd.value);
		}
		else
		{
			if(headerForegroundColorFormulaValue.item.getResultType()!=Value.TEXT)
			{
				AppDefinition.appendValidationError(result,prefix,"",getKind(),name,
					StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),
					new String[] { StringUtils.formatString(Messages.get("FormulaSpecProperty"),
					"HeaderForegroundColor"),Messages.get("TypeString") }));
			}
		}

		form=FormulaParser.parseCore(appDef,headerBackgroundColorFormula,null,
			headerBackgroundColorFormulaValue,ichStart,ichEnd);
		if(form==1)
			headerBackgroundColorFormulaValue.item=appDef.evalContext.item;
		else if(form!=0)
		{
			AppDefinition.appendFormulaError(result,prefix,"",getKind(),name,
				StringUtils.formatString(Messages.get("FormulaSpecProperty"),"HeaderBackgroundColor"),
				form,headerBackgroundColorFormula,ichStart.value,ichEnd.value);
		}
		else
		{
			if(headerBackgroundColorFormulaValue.item.getResultType()!=Value.TEXT)
			{
				AppDefinition.appendValidationError(result,prefix,"",getKind(),name,
					StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),
					new String[] { StringUtils.formatString(Messages.get("FormulaSpecProperty"),
					"HeaderBackgroundColor"),Messages.get("TypeString") }));
			}
		}

		// The base class's messages come after this control's own. A newline is inserted only when
		// both parts are non-empty.
		s=super.checkFormulas(appDef,prefix);
		if(!StringUtils.isEmpty(s))
		{
			if(result.length()>0) result.append('\n');
			result.append(s);
		}

		return result.toString();
	}

	/**
	 * Evaluates the eight style formulas in a fixed order. On the first failure it adds one error
	 * line and returns false, keeping values already stored but skipping the remaining properties
	 * and the base class call.
	 */
	@Override
	public boolean applyColors(ClientSession session)
	{
		// One holder is reused for every evaluation. Its page is read right after each calculate,
		// before the next call overwrites it.
		PageHolder value=new PageHolder();
		String property;

		property="FontFamily";
		if(fontFamilyFormulaValue.item.calculate(session,value)!=0)
		{
			session.addErrorLine(StringUtils.formatString(Messages.get(0,
				"EvalFormulaErr"),StringUtils.formatString(Messages.get(0,
				"FormulaSpecProperty"),property)));
			return false;
		}
		// A control named "lst1" stores this value under "lst1.FontFamily", and likewise for each
		// later property.
		session.clientState.handlers.put(name+"."+property,value.page);

		property="FontSize";
		if(fontSizeFormulaValue.item.calculate(session,value)!=0)
		{
			session.addErrorLine(StringUtils.formatString(Messages.get(0,
				"EvalFormulaErr"),StringUtils.formatString(Messages.get(0,
				"FormulaSpecProperty"),property)));
			return false;
		}
		session.clientState.handlers.put(name+"."+property,value.page);

		property="ForegroundColor";
		if(foregroundColorFormulaValue.item.calculate(session,value)!=0)
		{
			session.addErrorLine(StringUtils.formatString(Messages.get(0,
				"EvalFormulaErr"),StringUtils.formatString(Messages.get(0,
				"FormulaSpecProperty"),property)));
			return false;
		}
		session.clientState.handlers.put(name+"."+property,value.page);

		property="BackgroundColor";
		if(backgroundColorFormulaValue.item.calculate(session,value)!=0)
		{
			session.addErrorLine(StringUtils.formatString(Messages.get(0,
				"EvalFormulaErr"),StringUtils.formatString(Messages.get(0,
				"FormulaSpecProperty"),property)));
			return false;
		}
		session.clientState.handlers.put(name+"."+property,value.page);

		property="HeaderForegroundColor";
		if(headerForegroundColorFormulaValue.item.calculate(session,value)!=0)
		{
			session.addErrorLine(StringUtils.formatString(Messages.get(0,
				"EvalFormulaErr"),StringUtils.formatString(Messages.get(0,
				"FormulaSpecProperty"),property)));
			return false;
		}
		session.clientState.handlers.put(name+"."+property,value.page);

		property="HeaderBackgroundColor";
		if(headerBackgroundColorFormulaValue.item.calculate(session,value)!=0)
		{
			session.addErrorLine(StringUtils.formatString(Messages.get(0,
				"EvalFormulaErr"),StringUtils.formatString(Messages.get(0,
				"FormulaSpecProperty"),property)));
			return false;
		}
		session.clientState.handlers.put(name+"."+property,value.page);

		property="SelectedRowForegroundColor";
		if(selectedRowForegroundColorFormulaValue.item.calculate(session,value)!=0)
		{
			session.addErrorLine(StringUtils.formatString(Messages.get(0,
				"EvalFormulaErr"),StringUtils.formatString(Messages.get(0,
				"FormulaSpecProperty"),property)));
			return false;
		}
		session.clientState.handlers.put(name+"."+property,value.page);

		property="SelectedRowBackgroundColor";
		if(selectedRowBackgroundColorFormulaValue.item.calculate(session,value)!=0)
		{
			session.addErrorLine(StringUtils.formatString(Messages.get(0,
				"EvalFormulaErr"),StringUtils.formatString(Messages.get(0,
				"FormulaSpecProperty"),property)));
			return false;
		}
		session.clientState.handlers.put(name+"."+property,value.page);

		// Reached only after all eight properties were stored; the result then depends on the base
		// class.
		return super.applyColors(session);
	}

	/**
	 * Each entry is "key:value", split at the first colon. An entry with no colon becomes a key
	 * with an empty value, and one starting with a colon is skipped. Keys not handled here go to
	 * setProperty, and later entries overwrite earlier ones for the same scalar key.
	 */
	public void loadProperties(ArrayList<String> fields)
	{
		int ndx, ndx2, ndxEq;
		String key,value, key2,value2, unparsed;
		String text,fieldValue2;
		// These values are reset before each column, so these initial values are never used.
		String columnJustification="c", cellJustification="c";
		boolean dialable, updateable, canCheck, sclFlag;
		int width;
		ArrayList<String> parts,subParts;
		InputMode fieldInputMode;
		StepDefinition stepField;

		for(ndx=0; ndx<fields.size(); ++ndx)
		{
			unparsed=fields.get(ndx);
			ndx2=unparsed.indexOf(':');
			if(ndx2==-1) { key=unparsed; value=""; }
			else if(ndx2==0) continue;
			else
			{
				key=unparsed.substring(0,ndx2);
				value=unparsed.substring(ndx2+1);
			}

			// "ds" is kept verbatim. Only its leading character and dot position are examined
			// later, in checkFormulas.
			if(key.equals("ds"))
				dataSource=value;
			else if(key.equals("dv"))
				valueFormula=AppDefinition.unquote(value);
			else if(key.equals("rf"))
				recordFilterFormula=AppDefinition.unquote(value);
			else if(key.equals("sf"))
				statusFilterFormula=AppDefinition.unquote(value);
			else if(key.equals("sv"))
				selectedValue=AppDefinition.unquote(value);
			else if(key.equals("it"))
			{
				// The value lists items separated by ';'. Each item has '~'-separated name=value
				// pairs, with names matched case-insensitively. For example,
				// "t=Red~v=R;t=Blue~v=B" adds two items.
				try
				{
					parts=AppDefinition.splitFields(value,';');
					for(ndx2=0; ndx2<parts.size(); ++ndx2)
					{
						subParts=AppDefinition.splitFields(parts.get(ndx2),'~');

						text="";
						value2="";

						for(int ndx3=0; ndx3<subParts.size(); ++ndx3)
						{
							key2=subParts.get(ndx3);
							ndxEq=key2.indexOf('=');
							// Skips pairs whose '=' is missing, first or last, so "t", "=x" and
							// "t=" are all ignored.
							if(ndxEq<1 || ndxEq==key2.length()-1) continue;
							key2=key2.substring(0,ndxEq).toLowerCase(Locale.US);
							if(key2.equals("t"))
								text=AppDefinition.unquote(subParts.get(ndx3).substring(ndxEq+1));
							else if(key2.equals("v"))
								value2=AppDefinition.unquote(subParts.get(ndx3).substring(ndxEq+1));
						}

						// An item is added even when neither t nor v was found, with empty
						// strings, which checkFormulas then reports as missing formulas.
						listItems.add(new StepBinding(text,value2));
					}
				}
				// a malformed entry ends parsing of this list
				catch(Exception exc) { }
			}
			else if(key.equals("col"))
			{
				// Columns use the same ';' and '~' layout as items. A failure partway through
				// drops the failing column and all later ones in this entry, while keeping the
				// columns already added.
				try
				{
					parts=AppDefinition.splitFields(value,';');
					for(ndx2=0; ndx2<parts.size(); ++ndx2)
					{
						unparsed=parts.get(ndx2);

						// Per-column defaults: centre ("c") justification for header and cells,
						// width 50, and all flags off.
						fieldInputMode=new InputMode();
						cellJustification="c";
						columnJustification="c";
						dialable=updateable=canCheck=sclFlag=false;
						text="";
						value2="";
						width=50;

						subParts=AppDefinition.splitFields(unparsed,'~');
						for(int ndx3=0; ndx3<subParts.size(); ++ndx3)
						{
							unparsed=subParts.get(ndx3);
							ndxEq=unparsed.indexOf('=');
							if(ndxEq<1 || ndxEq==unparsed.length()-1) continue;
							key2=unparsed.substring(0,ndxEq).toLowerCase(Locale.US);
							fieldValue2=AppDefinition.unquote(unparsed.substring(ndxEq+1));

							if(key2.equals("h"))
								text=fieldValue2;
							else if(key2.equals("v"))
								value2=fieldValue2;
							else if(key2.equals("dw"))
								width=Integer.parseInt(fieldValue2);
							else if(key2.equals("cjs"))
								columnJustification=fieldValue2;
							else if(key2.equals("dial"))
								dialable=AppDefinition.parseYesNo(fieldValue2,false);
							else if(key2.equals("ed"))
								updateable=AppDefinition.parseYesNo(fieldValue2,false);
							else if(key2.equals("cb"))
								canCheck=AppDefinition.parseYesNo(fieldValue2,false);
							else if(key2.equals("kt"))
								fieldInputMode.setTypeByName(fieldValue2);
							else if(key2.equals("scl"))
								sclFlag=AppDefinition.parseYesNo(fieldValue2,false);
							else if(key2.equals("chtj"))
								cellJustification=fieldValue2;
						}

						stepField=new StepDefinition(value2,text,width,columnJustification,
							dialable,updateable,canCheck,sclFlag,cellJustification);
						// The input type from "kt" is attached only to editable columns that are
						// not checkboxes. Otherwise it is parsed but left unused.
						if(updateable && !canCheck) stepField.setSource(fieldInputMode);
						columns.add(stepField);
					}
				}
				// a malformed entry ends parsing of this list
				catch(Exception exc) { }
			}
			else if(key.equals("fsz"))
				fontSizeFormula=AppDefinition.unquote(value);
			else if(key.equals("ffm"))
				fontFamilyFormula=AppDefinition.unquote(value);
			else if(key.equals("fgc"))
				foregroundColorFormula=AppDefinition.unquote(value);
			else if(key.equals("bkc"))
				backgroundColorFormula=AppDefinition.unquote(value);
			else if(key.equals("itl"))
				italic=AppDefinition.parseYesNo(value,false);
			else if(key.equals("bld"))
				bold=AppDefinition.parseYesNo(value,false);
			else if(key.equals("und"))
				underline=AppDefinition.parseYesNo(value,false);
			else if(key.equals("stk"))
				AppDefinition.parseYesNo(value,false);
			else if(key.equals("jst"))
			{
				// Letters are matched case-insensitively. Any other value keeps the current
				// justification, which starts at 0.
				if(value.toLowerCase(Locale.US).equals("l")) justification=0;
				else if(value.toLowerCase(Locale.US).equals("r")) justification=1;
				else if(value.toLowerCase(Locale.US).equals("c")) justification=2;
			}
			else if(key.equals("rh"))
			{
				rowHeight=NumberFormatter.parseIntOr(value,0);
			}
			else if(key.equals("hh"))
			{
				headerHeight=NumberFormatter.parseIntOr(value,0);
			}
			else if(key.equals("hfc"))
				headerForegroundColorFormula=AppDefinition.unquote(value);
			else if(key.equals("hbc"))
				headerBackgroundColorFormula=AppDefinition.unquote(value);
			else if(key.equals("srbc"))
				selectedRowBackgroundColorFormula=AppDefinition.unquote(value);
			else if(key.equals("srfc"))
				selectedRowForegroundColorFormula=AppDefinition.unquote(value);
			else setProperty(key,value);
		}
	}
}
