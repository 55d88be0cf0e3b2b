/*
 * Date picker control that declares its properties and events, loads its settings from "key:value"
 * lines, and checks its date range and its formula-based font and colour properties.
 * loadProperties fills the text fields and date bounds. checkFormulas parses the four font and
 * colour strings into their holders. applyColors then calculates the items those holders carry
 * against a client session and stores each result under the control's name. The constructor's
 * default range from DateUtils.minDate() and DateUtils.maxDate() is what later comparisons treat
 * as "not set".
 */
package app.form.controls;

import app.engine.AppDefinition;
import app.flow.step.ItemBase;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.DateUtils;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * Element de control de tipus selector de data
 */
public final class DatePickerControl extends ItemBase {

	public Date value;
	public boolean useLongFormat=false;
	public int justification=0;
	public String fontSize="";
	public String fontFamily="";
	public String foregroundColor="";
	public String backgroundColor="";
	private ItemHolder fontFamilyFormula=new ItemHolder();
	private ItemHolder fontSizeFormula=new ItemHolder();
	private ItemHolder foregroundFormula=new ItemHolder();
	private ItemHolder backgroundFormula=new ItemHolder();

	/**
	 * Inclusive-looking bounds that start at the DateUtils sentinel range. An unchanged maxDate
	 * disables the max-before-min check in checkFormulas.
	 */
	public Date minDate;
	public Date maxDate;

	/**
	 * Constructor
	 */
	public DatePickerControl()
	{
		super();
		properties.add(new ControlProperty("TabIndex",2,0));
		properties.add(new ControlProperty("Value",5,0));
		properties.add(new ControlProperty("UseLongFormat",3,0));
		properties.add(new ControlProperty("MinDate",5,0));
		properties.add(new ControlProperty("MaxDate",5,0));
		properties.add(new ControlProperty("FontSize",6,0));
		properties.add(new ControlProperty("FontFamily",6,0));
		properties.add(new ControlProperty("ForegroundColor",6,0));
		properties.add(new ControlProperty("BackgroundColor",6,0,true));
		properties.add(new ControlProperty("Bold",3,0));
		properties.add(new ControlProperty("Italic",3,0));
		properties.add(new ControlProperty("Underline",3,0));
		properties.add(new ControlProperty("Justification",7,0));
		properties.add(new ControlProperty("HasFocus",3,0));
		flags.add(new ControlEvent("GotFocus"));
		flags.add(new ControlEvent("LostFocus"));
		flags.add(new ControlEvent("Changed"));
		bordered=true;
		minDate=DateUtils.minDate();
		maxDate=DateUtils.maxDate();
	}

	/*
	 * (non-Javadoc)
	 * @see app.flow.step.ItemBase#checkFormulas(app.engine.AppDefinition, java.lang.String)
	 */
	@Override
	public String checkFormulas(AppDefinition app,String error)
	{
		StringBuilder res=new StringBuilder();
		IntHolder sp=new IntHolder();
		IntHolder sl=new IntHolder();
		String s="";
		// The range error is raised only when maxDate was changed from its default. For example,
		// if min is loaded but max is not, a min later than the default max gives no error.
		if((DateUtils.compareDates(maxDate, DateUtils.maxDate())!=0)&&(DateUtils.compareDates(maxDate, minDate)<0))
		{
			s=Messages.get("ValidErr_MaxDateLTMinDate");
			AppDefinition.appendValidationError(res, error,"",this.getKind(),this.name,s);
		}
		// Result 1 makes the holder share app.evalContext.item. Any other nonzero code is a parse
		// error reported with the position and length in sp and sl. Result 0 requires a text-typed
		// result.
		int r=FormulaParser.parseCore(app, this.fontFamily, null, this.fontFamilyFormula, sp, sl);
		if(r==1)
			this.fontFamilyFormula.item=app.evalContext.item;
		else if(r!=0)
		{
			s=StringUtils.formatString(Messages.get("FormulaSpecProperty"),"FontFamily");
			AppDefinition.appendFormulaError(res, error, "", this.getKind(), this.name,
					s,r,this.fontFamily,sp.value,sl.value);
		}
		else if(fontFamilyFormula.item.getResultType()!=Value.TEXT)
		{
			String[] args={
					StringUtils.formatString(Messages.get("FormulaSpecProperty"),"FontFamily"),
					Messages.get("TypeString")
			};
			s=StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),args);
			AppDefinition.appendValidationError(res, error, "", this.getKind(), this.name,s);
		}
		// FontSize differs from the other three properties: on result 1 it does not share the
		// context item but is parsed again from the constant "-1". It must also have a number
		// type, not text.
		r=FormulaParser.parseCore(app, this.fontSize, null, this.fontSizeFormula, sp, sl);
		if(r==1)
		{
			r=FormulaParser.parseCore(app, "-1", null, this.fontSizeFormula, sp, sl);
		}
		else if(r!=0)
		{
			s=StringUtils.formatString(Messages.get("FormulaSpecProperty"),"FontSize");
			AppDefinition.appendFormulaError(res, error, "", this.getKind(), this.name,
					s,r,this.fontSize,sp.value,sl.value);
		}
		else if(fontSizeFormula.item.getResultType()!=Value.NUMBER)
		{
			String[] args={
					StringUtils.formatString(Messages.get("FormulaSpecProperty"),"FontSize"),
					Messages.get("TypeNumber")
			};
			s=StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),args);
			AppDefinition.appendValidationError(res, error, "", this.getKind(), this.name,s);
		}
		r=FormulaParser.parseCore(app, this.foregroundColor, null, this.foregroundFormula, sp, sl);
		if(r==1)
			this.foregroundFormula.item=app.evalContext.item;
		else if(r!=0)
		{
			s=StringUtils.formatString(Messages.get("FormulaSpecProperty"),"ForegroundColor");
			AppDefinition.appendFormulaError(res, error, "", this.getKind(), this.name,
					s,r,this.foregroundColor,sp.value,sl.value);
		}
		else if(foregroundFormula.item.getResultType()!=Value.TEXT)
		{
			String[] args={
					StringUtils.formatString(Messages.get("FormulaSpecProperty"),"ForegroundColor"),
					Messages.get("TypeString")
			};
			s=StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),args);
			AppDefinition.appendValidationError(res, error, "", this.getKind(), this.name,s);
		}
		r=FormulaParser.parseCore(app, this.backgroundColor, null, this.backgroundFormula, sp, sl);
		if(r==1)
			this.backgroundFormula.item=app.evalContext.item;
		else if(r!=0)
		{
			s=StringUtils.formatString(Messages.get("FormulaSpecProperty"),"BackgroundColor");
			AppDefinition.appendFormulaError(res, error, "", this.getKind(), this.name,
					s,r,this.backgroundColor,sp.value,sl.value);
		}
		else if(backgroundFormula.item.getResultType()!=Value.TEXT)
		{
			String[] args={
					StringUtils.formatString(Messages.get("FormulaSpecProperty"),"BackgroundColor"),
					Messages.get("TypeString")
			};
			s=StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),args);
			AppDefinition.appendValidationError(res, error, "", this.getKind(), this.name,s);
		}
		// The inherited messages are appended directly after this control's messages, with no
		// separator.
		res.append(super.checkFormulas(app, error));
		return res.toString();
	}

	@Override
	public boolean applyColors(ClientSession ses)
	{
		// One holder serves all four evaluations. Each pag.page is put into the map before the
		// next calculate reuses the holder.
		PageHolder pag=new PageHolder();
		// Properties are evaluated in this order: FontFamily, FontSize, ForegroundColor,
		// BackgroundColor. On the first failure an error line is added and false is returned,
		// values already stored stay, and later ones are not evaluated.
		int r=fontFamilyFormula.item.calculate(ses, pag);
		if(r!=0)
		{
			String a=StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"),"FontFamily");
			ses.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"),a));
			return false;
		}
		// For a control named "dp1" this key is "dp1.FontFamily".
		ses.clientState.handlers.put(this.name+".FontFamily", pag.page);
		r=fontSizeFormula.item.calculate(ses, pag);
		if(r!=0)
		{
			String a=StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"),"FontSize");
			ses.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"),a));
			return false;
		}
		ses.clientState.handlers.put(this.name+".FontSize", pag.page);
		r=foregroundFormula.item.calculate(ses, pag);
		if(r!=0)
		{
			String a=StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"),"ForegroundColor");
			ses.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"),a));
			return false;
		}
		ses.clientState.handlers.put(this.name+".ForegroundColor", pag.page);
		r=backgroundFormula.item.calculate(ses, pag);
		if(r!=0)
		{
			String a=StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"),"BackgroundColor");
			ses.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"),a));
			return false;
		}
		ses.clientState.handlers.put(this.name+".BackgroundColor", pag.page);
		// The inherited evaluation runs only after all four succeed, and its result becomes this
		// method's result.
		return super.applyColors(ses);
	}

	/**
	 * Llegeix les propietats del control a partir de línies "nom:valor"
	 */
	public void loadProperties(ArrayList<String> lines)
	{
		// Lines are applied in order, so a repeated key keeps its last value.
		for(int p=0;p<lines.size();p++)
		{
			String l=lines.get(p);
			String n="";
			String v="";
			// The split happens only at the first ':', so a value may contain colons. A line with
			// no ':' becomes a key with an empty value, and a line starting with ':' is skipped.
			int q=l.indexOf(':');
			if(q==-1)
				n=l;
			else if(q==0)
				continue;
			else
			{
				n=l.substring(0, q);
				v=l.substring(q+1);
			}
			if(n.equals("max"))
			{
				// An empty value leaves the current bound unchanged rather than clearing it.
				if(!StringUtils.isEmpty(v))
					this.maxDate=DateUtils.parseDate(v,"");
			}
			else if(n.equals("min"))
			{
				if(!StringUtils.isEmpty(v))
					this.minDate=DateUtils.parseDate(v,"");
			}
			else if(n.equals("long"))
				this.useLongFormat=AppDefinition.parseYesNo(v, false);
			else if(n.equals(""))
				this.fontSize=AppDefinition.unquote(v);
			else if(n.equals(""))
				this.fontFamily=AppDefinition.unquote(v);
			else if(n.equals(""))
				this.foregroundColor=AppDefinition.unquote(v);
			else if(n.equals(""))
				this.backgroundColor=AppDefinition.unquote(v);
			else if(n.equals(""))
				AppDefinition.parseYesNo(v, false);
			else if(n.equals(""))
				AppDefinition.parseYesNo(v, false);
			else if(n.equals(""))
				AppDefinition.parseYesNo(v, false);
			else if(n.equals(""))
			{
				if(v.toLowerCase().equals(""))
					this.justification=0;
				else if(v.toLowerCase().equals(""))
					this.justification=1;
				else if(v.toLowerCase().equals(""))
					this.justification=2;
			}
			else
				this.setProperty(n, v);
		}
		if(DateUtils.compareDates(this.maxDate, DateUtils.minDate())==0)
			this.maxDate=DateUtils.maxDate();
	 }
	/*
	 * (non-Javadoc)
	 * @see app.flow.step.ItemBase#getKind()
	 */
	@Override
	public String getKind()
	{
		// This kind string names the control type in every message checkFormulas produces.
		return "FCDatePicker";
	}
}
