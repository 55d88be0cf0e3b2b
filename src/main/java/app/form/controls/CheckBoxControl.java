/*
 * Implements a check box form control. The constructor registers its properties and events.
 * loadProperties turns "name:value" lines into raw formula strings and flags. checkFormulas
 * compiles the Text, FontFamily, FontSize, ForegroundColor and BackgroundColor strings into
 * ItemHolders, collecting every error message. applyColors evaluates those compiled items at run
 * time and writes each result under its property name before deferring to the base class.
 * checkFormulas therefore has to run before applyColors.
 */
package app.form.controls;

import app.engine.AppDefinition;
import app.flow.step.ItemBase;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.StringUtils;

import java.util.ArrayList;

/**
 * Element de control de tipus casella
 */
public final class CheckBoxControl extends ItemBase {

	/**
	 * Style flags and justification returned by the getters below; they start as false and 0.
	 */
	private boolean bold = false;
	private boolean italic = false;
	private boolean underline = false;
	private boolean checked = false;
	private int justification = 0;
	/**
	 * Raw formula sources kept as unquoted text by loadProperties and compiled by checkFormulas.
	 */
	private String fontSize = "";
	private String fontFamily = "";
	private String foregroundColor = "";
	private String backgroundColor = "";

	private String text="";
	/**
	 * Compiled formula items filled by checkFormulas and evaluated by applyColors.
	 */
	public ItemHolder textFormula=new ItemHolder();
	public ItemHolder fontFamilyFormula=new ItemHolder();
	public ItemHolder fontSizeFormula=new ItemHolder();
	public ItemHolder foregroundFormula=new ItemHolder();
	public ItemHolder backgroundFormula=new ItemHolder();

	/**
	 * Constructor
	 */
	public CheckBoxControl()
	{
		super();
		// applyColors later writes five of these properties by the same names: Text, FontFamily,
		// FontSize, ForegroundColor and BackgroundColor.
		properties.add(new ControlProperty("TabIndex",2,0));
		properties.add(new ControlProperty("Text",6,0));
		properties.add(new ControlProperty("Checked",3,0));
		properties.add(new ControlProperty("HasFocus",3,0));
		properties.add(new ControlProperty("FontSize",6,0));
		properties.add(new ControlProperty("FontFamily",6,0));
		properties.add(new ControlProperty("ForegroundColor",6,0));
		properties.add(new ControlProperty("BackgroundColor",6,0,true));
		properties.add(new ControlProperty("Bold",3,0));
		properties.add(new ControlProperty("Italic",3,0));
		properties.add(new ControlProperty("Underline",3,0));
		properties.add(new ControlProperty("Justification",7,0));
		flags.add(new ControlEvent("GotFocus"));
		flags.add(new ControlEvent("LostFocus"));
		flags.add(new ControlEvent("Changed"));
	}

	/*
	 * (non-Javadoc)
	 * @see app.flow.step.ItemBase#checkFormulas(app.engine.AppDefinition, java.lang.String)
	 */
	@Override
	public String checkFormulas(AppDefinition app,String error)
	{
		// Errors for all five properties go into one builder, so a failure on one property does
		// not stop checking the others. The base class's own checks are appended last.
		StringBuilder res=new StringBuilder();
		IntHolder sp=new IntHolder();
		IntHolder sl=new IntHolder();
		// If parseCore returns 1, the holder takes app.evalContext.item. If it returns 0, the
		// parsed item's result type must be text. Any other code is reported as a formula error
		// with the position sp and length sl that parseCore gave back.
		int r=FormulaParser.parseCore(app, this.text, null, this.textFormula, sp, sl);
		if(r==1)
			this.textFormula.item=app.evalContext.item;
		else if(r!=0)
		{
			String s=StringUtils.formatString(Messages.get("FormulaSpecProperty"),"Text");
			AppDefinition.appendFormulaError(res, error, "", this.getKind(), this.name,
					s,r,this.text,sp.value,sl.value);
		}
		else if(textFormula.item.getResultType()!=Value.TEXT)
		{
			String[] args={
					StringUtils.formatString(Messages.get("FormulaSpecProperty"),"Text"),
					Messages.get("TypeString")
			};
			String s=StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),args);
			AppDefinition.appendValidationError(res, error, "", this.getKind(), this.name,s);
		}
		r=FormulaParser.parseCore(app, this.fontFamily, null, this.fontFamilyFormula, sp, sl);
		if(r==1)
			this.fontFamilyFormula.item=app.evalContext.item;
		else if(r!=0)
		{
			String s=StringUtils.formatString(Messages.get("FormulaSpecProperty"),"FontFamily");
			AppDefinition.appendFormulaError(res, error, "", this.getKind(), this.name,
					s,r,this.fontFamily,sp.value,sl.value);
		}
		else if(fontFamilyFormula.item.getResultType()!=Value.TEXT)
		{
			String[] args={
					StringUtils.formatString(Messages.get("FormulaSpecProperty"),"FontFamily"),
					Messages.get("TypeString")
			};
			String s=StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),args);
			AppDefinition.appendValidationError(res, error, "", this.getKind(), this.name,s);
		}
		r=FormulaParser.parseCore(app, this.fontSize, null, this.fontSizeFormula, sp, sl);
		// Unlike the other properties, a 1 for font size is not taken from the evaluation context.
		// The holder is parsed again from the constant formula "-1", and that call's code replaces
		// r with no further check.
		if(r==1)
		{
			r=FormulaParser.parseCore(app, "-1", null, this.fontSizeFormula, sp, sl);
		}
		else if(r!=0)
		{
			String s=StringUtils.formatString(Messages.get("FormulaSpecProperty"),"FontSize");
			AppDefinition.appendFormulaError(res, error, "", this.getKind(), this.name,
					s,r,this.fontSize,sp.value,sl.value);
		}
		else if(fontSizeFormula.item.getResultType()!=Value.NUMBER)
		{
			String[] args={
					StringUtils.formatString(Messages.get("FormulaSpecProperty"),"FontSize"),
					Messages.get("TypeNumber")
			};
			String s=StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),args);
			AppDefinition.appendValidationError(res, error, "", this.getKind(), this.name,s);
		}
		// Colors follow the same three cases as Text and must also give text.
		r=FormulaParser.parseCore(app, this.foregroundColor, null, this.foregroundFormula, sp, sl);
		if(r==1)
			this.foregroundFormula.item=app.evalContext.item;
		else if(r!=0)
		{
			String s=StringUtils.formatString(Messages.get("FormulaSpecProperty"),"ForegroundColor");
			AppDefinition.appendFormulaError(res, error, "", this.getKind(), this.name,
					s,r,this.foregroundColor,sp.value,sl.value);
		}
		else if(foregroundFormula.item.getResultType()!=Value.TEXT)
		{
			String[] args={
					StringUtils.formatString(Messages.get("FormulaSpecProperty"),"ForegroundColor"),
					Messages.get("TypeString")
			};
			String s=StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),args);
			AppDefinition.appendValidationError(res, error, "", this.getKind(), this.name,s);
		}
		r=FormulaParser.parseCore(app, this.backgroundColor, null, this.backgroundFormula, sp, sl);
		if(r==1)
			this.backgroundFormula.item=app.evalContext.item;
		else if(r!=0)
		{
			String s=StringUtils.formatString(Messages.get("FormulaSpecProperty"),"BackgroundColor");
			AppDefinition.appendFormulaError(res, error, "", this.getKind(), this.name,
					s,r,this.backgroundColor,sp.value,sl.value);
		}
		else if(backgroundFormula.item.getResultType()!=Value.TEXT)
		{
			String[] args={
					StringUtils.formatString(Messages.get("FormulaSpecProperty"),"BackgroundColor"),
					Messages.get("TypeString")
			};
			String s=StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"),args);
			AppDefinition.appendValidationError(res, error, "", this.getKind(), this.name,s);
		}
		res.append(super.checkFormulas(app, error));
		return res.toString();
	}

	/**
	 * @return el valor de si està en negreta
	 */
	public boolean isBold() {
		return bold;
	}

	/**
	 * @return el valor de si està en cursiva
	 */
	public boolean isItalic() {
		return italic;
	}

	/**
	 * @return el valor de si està subratllat
	 */
	public boolean isUnderline() {
		return underline;
	}

	/**
	 * @return la referència de si està clicat
	 */
	public boolean isChecked() {
		return checked;
	}

	/**
	 * @return el tipus de justificació del text
	 */
	public int getJustification() {
		return justification;
	}

	@Override
	public boolean applyColors(ClientSession ses)
	{
		// One PageHolder is reused: each calculate writes its result into pag.page, which is
		// stored before the next formula runs.
		PageHolder pag=new PageHolder();
		int r=textFormula.item.calculate(ses, pag);
		// At the first formula that fails, an error naming the property is added and false is
		// returned. Properties stored before it keep their new values, and the base class's
		// applyColors is not called.
		if(r!=0)
		{
			String a=StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"),"Text");
			ses.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"),a));
			return false;
		}
		this.putValue("Text", pag.page, ses);
		r=fontFamilyFormula.item.calculate(ses, pag);
		if(r!=0)
		{
			String a=StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"),"FontFamily");
			ses.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"),a));
			return false;
		}
		this.putValue("FontFamily", pag.page, ses);
		r=fontSizeFormula.item.calculate(ses, pag);
		if(r!=0)
		{
			String a=StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"),"FontSize");
			ses.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"),a));
			return false;
		}
		this.putValue("FontSize", pag.page, ses);
		r=foregroundFormula.item.calculate(ses, pag);
		if(r!=0)
		{
			String a=StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"),"ForegroundColor");
			ses.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"),a));
			return false;
		}
		this.putValue("ForegroundColor", pag.page, ses);
		r=backgroundFormula.item.calculate(ses, pag);
		if(r!=0)
		{
			String a=StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"),"BackgroundColor");
			ses.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"),a));
			return false;
		}
		this.putValue("BackgroundColor", pag.page, ses);
		// The base class is reached only after all five formulas have been evaluated and stored.
		return super.applyColors(ses);
	}
	/**
	 * Llegeix les propietats del control a partir de línies "nom:valor"
	 */
	public void loadProperties(ArrayList<String> lines)
	{
		// The value is everything after the first colon, so it may itself contain colons. A line
		// with no colon is read as a name with an empty value, and a line that starts with a colon
		// is skipped.
		for(int p=0;p<lines.size();p++)
		{
			String l=lines.get(p);
			String n="";
			String v="";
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
			// "txt" sets the raw Text formula after unquoting. A name that matches none of the
			// branches goes to setProperty with its raw value.
			if(n.equals("txt"))
				this.text=AppDefinition.unquote(v);
			else if(n.equals(""))
				this.checked=AppDefinition.parseYesNo(v, false);
			else if(n.equals(""))
				this.fontSize=AppDefinition.unquote(v);
			else if(n.equals(""))
				this.fontFamily=AppDefinition.unquote(v);
			else if(n.equals(""))
				this.foregroundColor=AppDefinition.unquote(v);
			else if(n.equals(""))
				this.backgroundColor=AppDefinition.unquote(v);
			else if(n.equals(""))
				this.underline=AppDefinition.parseYesNo(v, false);
			else if(n.equals(""))
				this.bold=AppDefinition.parseYesNo(v, false);
			else if(n.equals(""))
				this.italic=AppDefinition.parseYesNo(v, false);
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
	}
	/*
	 * (non-Javadoc)
	 * @see app.flow.step.ItemBase#getKind()
	 */
	@Override
	public String getKind()
	{
		// Kind string used in the error messages that checkFormulas builds.
		return "FCCheckBox";
	}
}
