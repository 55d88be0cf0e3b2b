/*
 * Defines a radio button form control whose Text, FontFamily, FontSize, ForegroundColor and
 * BackgroundColor are formulas. loadProperties fills the raw formula texts from "key:value" lines,
 * checkFormulas parses them into the five private holders and reports errors, and applyColors
 * later evaluates those holders against a ClientSession. Each evaluated value is published under
 * the control's name, so the holders only make sense after checkFormulas has run. The selected
 * flag is read once at load time and is not formula-driven.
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
 * Both checkFormulas and applyColors handle the five formula properties in the same fixed order
 * and then defer to ItemBase.
 */
public final class RadioButtonControl extends ItemBase {
	/**
	 * Set only from the "sel" line through parseYesNo, which falls back to false.
	 */
	public boolean selected = false;

	/**
	 * Holds raw formula source, not a finished value. Each of these five strings is unquoted at
	 * load time and parsed by checkFormulas into the matching holder below.
	 */
	public String fontSize = "";
	public String fontFamily = "";
	public String foregroundColor = "";
	public String backgroundColor = "";
	public String text = "";

	// Dynamic property expression objects.
	private ItemHolder textFormula = new ItemHolder();
	/**
	 * Each holder receives its item from checkFormulas, and applyColors calls calculate on
	 * whatever item was left here.
	 */
	private ItemHolder fontFamilyFormula = new ItemHolder();
	private ItemHolder fontSizeFormula = new ItemHolder();
	private ItemHolder foregroundFormula = new ItemHolder();
	private ItemHolder backgroundFormula = new ItemHolder();

	/**
	 * Declares the property names and the events this control exposes to ItemBase.
	 */
	public RadioButtonControl() {
        properties.add(new ControlProperty("TabIndex", 2, 0));
        properties.add(new ControlProperty("Text", 6, 0));
        properties.add(new ControlProperty("Selected", 3, 0));
        properties.add(new ControlProperty("HasFocus", 3, 0));
        properties.add(new ControlProperty("FontSize", 6, 0));
        properties.add(new ControlProperty("FontFamily", 6, 0));
        properties.add(new ControlProperty("ForegroundColor", 6, 0));
        properties.add(new ControlProperty("BackgroundColor", 6, 0, true));
        properties.add(new ControlProperty("Bold", 3, 0));
        properties.add(new ControlProperty("Italic", 3, 0));
        properties.add(new ControlProperty("Underline", 3, 0));
        properties.add(new ControlProperty("Justification", 7, 0));

	    // Registers the events the control can raise.
	    flags.add(new ControlEvent("GotFocus"));
	    flags.add(new ControlEvent("LostFocus"));
	    flags.add(new ControlEvent("Selected"));
	}

	@Override
	public String checkFormulas(AppDefinition def, String moduleName) {
		// We'll gather error messages and return them as one string.
		StringBuilder b = new StringBuilder();
		// These holders are shared by every parseCore call below. appendFormulaError reads them
		// right after a failed call to locate the error inside that property's source.
		IntHolder index = new IntHolder();
		IntHolder len = new IntHolder();
		int res = 0;
		
		// Check the Text property.
		res = FormulaParser.parseCore(
				def, 
				text,
				null,
				textFormula,
				index,
				len);
		// A return of 1 keeps def.evalContext.item instead of a parsed item, and no result-type
		// check follows. Any other non-zero code is a parse error.
		if (res == 1) {
			this.textFormula.item = def.evalContext.item;
		} else if (res != 0) {
			AppDefinition.appendFormulaError(
					b,
					moduleName,
					"",
					getKind(),
					name,
					StringUtils.formatString(Messages.get("FormulaSpecProperty"), "Text"),
					res,
					text,
					index.value,
					len.value);
		} else if (this.textFormula.item.getResultType() != Value.TEXT) {
			// Fills two placeholders for ValidErr_FormulaResWrongType: the property label and the
			// expected type name.
			String[] p = new String[2];
			p[0] = StringUtils.formatString(Messages.get("FormulaSpecProperty"), "Text");
			p[1] = Messages.get("TypeString");
			AppDefinition.appendValidationError(b, moduleName, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), p));
		}
		
		// Check the FontFamily property.
		res = FormulaParser.parseCore(
				def, 
				fontFamily,
				null,
				fontFamilyFormula,
				index,
				len);
		if (res == 1) {
			this.fontFamilyFormula.item = def.evalContext.item;
		} else if (res != 0) {
			AppDefinition.appendFormulaError(
					b,
					moduleName,
					"",
					getKind(),
					name,
					StringUtils.formatString(Messages.get("FormulaSpecProperty"), "FontFamily"),
					res,
					fontFamily,
					index.value,
					len.value);
		} else if (this.fontFamilyFormula.item.getResultType() != Value.TEXT) {
			String[] p = new String[2];
			p[0] = StringUtils.formatString(Messages.get("FormulaSpecProperty"), "FontFamily");
			p[1] = Messages.get("TypeString");
			AppDefinition.appendValidationError(b, moduleName, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), p));
		}
		
		// Check the FontSize property.
		res = FormulaParser.parseCore(
				def, 
				fontSize,
				null,
				fontSizeFormula,
				index,
				len);
		// FontSize handles a return of 1 differently from the other four properties. It parses the
		// literal "-1" into the holder instead of taking def.evalContext.item. The second call's
		// return code is ignored, and index and len are overwritten.
		if (res == 1) { // Fall back to a font size of -1.
			FormulaParser.parseCore(
					def, 
					"-1",
					null,
					fontSizeFormula,
					index,
					len);
		} else if (res != 0) {
			AppDefinition.appendFormulaError(
					b,
					moduleName,
					"",
					getKind(),
					name,
					StringUtils.formatString(Messages.get("FormulaSpecProperty"), "FontSize"),
					res,
					fontSize,
					index.value,
					len.value);
		} else if (this.fontSizeFormula.item.getResultType() != Value.NUMBER) {
			String[] p = new String[2];
			p[0] = StringUtils.formatString(Messages.get("FormulaSpecProperty"), "FontSize");
			p[1] = Messages.get("TypeNumber");
			AppDefinition.appendValidationError(b, moduleName, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), p));
		}
		
		// Check the ForegroundColor property.
		res = FormulaParser.parseCore(
				def, 
				foregroundColor,
				null,
				foregroundFormula,
				index,
				len);
		if (res == 1) {
			this.foregroundFormula.item = def.evalContext.item;
		} else if (res != 0) {
			AppDefinition.appendFormulaError(
					b,
					moduleName,
					"",
					getKind(),
					name,
					StringUtils.formatString(Messages.get("FormulaSpecProperty"), "ForegroundColor"),
					res,
					foregroundColor,
					index.value,
					len.value);
		} else if (this.foregroundFormula.item.getResultType() != Value.TEXT) {
			String[] p = new String[2];
			p[0] = StringUtils.formatString(Messages.get("FormulaSpecProperty"), "ForegroundColor");
			p[1] = Messages.get("TypeString");
			AppDefinition.appendValidationError(b, moduleName, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), p));
		}
		
		// Check the BackgroundColor property.
		res = FormulaParser.parseCore(
				def, 
				backgroundColor,
				null,
				backgroundFormula,
				index,
				len);
		if (res == 1) {
			this.backgroundFormula.item = def.evalContext.item;
		} else if (res != 0) {
			AppDefinition.appendFormulaError(
					b,
					moduleName,
					"",
					getKind(),
					name,
					StringUtils.formatString(Messages.get("FormulaSpecProperty"), "BackgroundColor"),
					res,
					backgroundColor,
					index.value,
					len.value);
		} else if (this.backgroundFormula.item.getResultType() != Value.TEXT) {
			String[] p = new String[2];
			p[0] = StringUtils.formatString(Messages.get("FormulaSpecProperty"), "BackgroundColor");
			p[1] = Messages.get("TypeString");
			AppDefinition.appendValidationError(b, moduleName, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), p));
		}
		
		// Call the common implementation.
		b.append(super.checkFormulas(def, moduleName));
		
        // The inherited messages are appended straight after this control's messages with no
        // separator, so an empty string means every check passed.
        return b.toString();
	}
	
	/**
	 * Each value is stored in s.clientState.handlers under "<name>.<Property>"; e.g. a control
	 * named "rb1" writes "rb1.Text". On the first failure an error is shown and false is returned.
	 * Properties evaluated before it stay stored, and the later ones are not touched.
	 */
	@Override
	/**
	 * Use this method to evaluate any formula-based properties of the
	 * control in order to assign values to properties.
	 * @return Returns false if an error occurs and execution should not continue. A message will have been shown to the user.
	 */
	public boolean applyColors(ClientSession s) {
		// The one PageHolder is reused for all five calculations. Each put stores pvalue.page as
		// it stands right after that property's calculate call.
		PageHolder pvalue = new PageHolder();
		
		// Evaluate the properties in this order: Text, FontFamily, FontSize, ForegroundColor, BackgroundColor.
		if (this.textFormula.item.calculate(s, pvalue) != 0) {
			s.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"), StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"), "Text")));
			return false;
		}
		String key = name + ".Text";
		s.clientState.handlers.put(key, pvalue.page);

		if (this.fontFamilyFormula.item.calculate(s, pvalue) != 0) {
			s.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"), StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"), "FontFamily")));
			return false;
		}
		key = name + ".FontFamily";
		s.clientState.handlers.put(key, pvalue.page);

		if (this.fontSizeFormula.item.calculate(s, pvalue) != 0) {
			s.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"), StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"), "FontSize")));
			return false;
		}
		key = name + ".FontSize";
		s.clientState.handlers.put(key, pvalue.page);

		if (this.foregroundFormula.item.calculate(s, pvalue) != 0) {
			s.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"), StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"), "ForegroundColor")));
			return false;
		}
		key = name + ".ForegroundColor";
		s.clientState.handlers.put(key, pvalue.page);

		if (this.backgroundFormula.item.calculate(s, pvalue) != 0) {
			s.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"), StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"), "BackgroundColor")));
			return false;
		}
		key = name + ".BackgroundColor";
		s.clientState.handlers.put(key, pvalue.page);
		
		// The inherited evaluation runs only after all five properties succeed, and its result
		// becomes this method's result.
		return super.applyColors(s);
	}
	
    /**
     * Parses lines such as "fsz:12", which gives key "fsz" and sets fontSize to unquote("12").
     */
    public void loadProperties(ArrayList<String> props) {
    	for (int i = 0; i < props.size(); i++) {
    		String line = props.get(i);
    		// Only the first colon splits the line. For "txt:a:b" the key is "txt" and the value
    		// is "a:b".
    		int pos = line.indexOf(':');
    		String key = line;
    		String val = "";
    	    // A line without a colon is treated as a key with an empty value. For example, "sel"
    	    // sets selected to parseYesNo("", false).
    	    if (pos == -1) {
    	      val = "";
    	    } else if (pos == 0) {
    	    	continue;
    	    } else {
    	      key = line.substring(0, pos);
    	      val = line.substring(pos + 1);
    	    }
    	    if (key.equals("txt")) {
    	      this.text = AppDefinition.unquote(val);
    	    } else if (key.equals("sel")) {
    	      this.selected = AppDefinition.parseYesNo(val, false);
    	    } else if (key.equals("fsz")) { // Font size for the text.
    	      this.fontSize = AppDefinition.unquote(val);
    	    } else if (key.equals("ffm")) { // Font family (name) for the text.
    	      this.fontFamily = AppDefinition.unquote(val);
    	    } else if (key.equals("fgc")) { // Text color.
    	      this.foregroundColor = AppDefinition.unquote(val);
    	    } else if (key.equals("bkc")) { // Background color.
    	      this.backgroundColor = AppDefinition.unquote(val);
    	    } else if (key.equals("itl")) { // Italic (font style)
    	      AppDefinition.parseYesNo(val, false);
    	    } else if (key.equals("bld")) { // Bold (font style)
    	      AppDefinition.parseYesNo(val, false);
    	    } else if (key.equals("und")) { // Underline (font style)
    	      AppDefinition.parseYesNo(val, false);
    	    } else if (key.equals("stk")) { // Strike through (font style)
    	      AppDefinition.parseYesNo(val, false);
    	    } else if (key.equals("jst")) { // Justification (L, R, C for left, right, center); read but not stored.
    	      if (val.toLowerCase().equals("l")) {
    	      } else if (val.toLowerCase().equals("r")) {
    	      } else if (val.toLowerCase().equals("c")) {
    	      }
    	    } else {
				// Unrecognised keys go to the inherited setProperty with the value still quoted.
				this.setProperty(key, val);
    	    }
    	}
    }
    
	@Override
	public String getKind() {
		// This kind string is what checkFormulas passes into every error and validation message.
		return "FCRadioButton";
	}

}
