/*
 * Defines a push-button form control whose text, image source, font and colors are each given as
 * formula text. loadProperties fills the raw strings and layout choices from short tagged entries,
 * checkFormulas parses each string into its matching ItemHolder and collects parse and result-type
 * errors, and applyColors evaluates the items held after that check for one session. Every
 * evaluated value is published in the session's client state under the control's name plus a
 * property suffix such as ".Text".
 */
package app.form.controls;

import app.engine.AppDefinition;
import app.flow.step.AlignmentOptions;
import app.flow.step.ItemBase;
import app.flow.step.VerticalPosition;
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
 * Button view class
 */
public final class ButtonView extends ItemBase {
	/**
	 * Raw image source formula text from the "is" tag; it starts as null, while the other text
	 * fields start empty.
	 */
	public String imageSource  = null;
	/**
	 * Defaults to the same alignment entry that the "jst:c" tag selects.
	 */
	public String justification = AlignmentOptions.alignments[2];
	public String verticalAlignment = VerticalPosition.positions[2];
	/**
	 * Formula text for the font size; it is the only property here whose formula must yield a
	 * number rather than text.
	 */
	public String fontSize = "";
	public String fontFamily = "";
	public String foregroundColor = "";
	public String backgroundColor = "";
  public String text = "";

	/**
	 * Image placement code from the "pl" tag: 0 by default and for unknown codes, and 1 to 5 for
	 * "f", "tl", "tr", "bl" and "br" in that order.
	 */
	private int placement = 0;
  /**
   * Each holder below pairs with the formula text field of the same name: checkFormulas parses the
   * text into it and applyColors evaluates it.
   */
  private ItemHolder textFormula = new ItemHolder();
  private ItemHolder imageSourceFormula = new ItemHolder();
  private ItemHolder fontFamilyFormula = new ItemHolder();
  private ItemHolder fontSizeFormula = new ItemHolder();
  private ItemHolder foregroundColorFormula = new ItemHolder();
  private ItemHolder backgroundColorFormula = new ItemHolder();
  
	public ButtonView() {
		super();
		// Registers the configurable properties and, below, the GotFocus, LostFocus, KeyPress and
		// Press events in lists inherited from the base class; the numeric arguments are passed to
		// ControlProperty as given.
		properties.add(new ControlProperty("TabIndex",        2, 0));
		properties.add(new ControlProperty("Text",            6, 0));
		properties.add(new ControlProperty("ImageSource",     6, 0));
    properties.add(new ControlProperty("HasFocus", 3, 0));
		properties.add(new ControlProperty("FontSize",        6, 0));
		properties.add(new ControlProperty("FontFamily",      6, 0));
		properties.add(new ControlProperty("ForegroundColor", 6, 0));
		// BackgroundColor is the only property registered with the extra true argument.
		properties.add(new ControlProperty("BackgroundColor", 6, 0, true));
		properties.add(new ControlProperty("Bold",            3, 0));
		properties.add(new ControlProperty("Italic",          3, 0));
		properties.add(new ControlProperty("Underline",       3, 0));
		properties.add(new ControlProperty("LockAspectRatio", 3, 0));
		properties.add(new ControlProperty("Justification",   7, 0));
		properties.add(new ControlProperty("VerticalAlign",   7, 0));
		properties.add(new ControlProperty("ImagePlacement",  7, 0));
    flags.add(new ControlEvent("GotFocus"));
    flags.add(new ControlEvent("LostFocus"));
    flags.add(new ControlEvent("KeyPress"));
    flags.add(new ControlEvent("Press"));

		// locked starts false and is changed later only by the "lar" tag.
		locked = false;
		bordered = true;
	}

  @Override
  public boolean applyColors(ClientSession session) {
    // One page holder is reused for all six evaluations; each result is read from page.page and
    // stored right after its own calculate call, before the next one runs.
    PageHolder page = new PageHolder();

    // evaluate the button text
    if (textFormula.item.calculate(session, page) != 0) {
      session.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"),
          StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"), "Text")));
      return false;
    }
    // The key is the control name plus ".Text"; for example a button named OK publishes its text
    // under "OK.Text".
    session.clientState.handlers.put(name + ".Text", page.page);
    
    // evaluate the image source string
    if (imageSourceFormula.item.calculate(session, page) != 0) {
      session.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"),
          StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"), "ImageSource")));
      return false;
    }
    session.clientState.handlers.put(name + ".ImageSource", page.page);
    
    // evaluate the font family
    if (fontFamilyFormula.item.calculate(session, page) != 0) {
      session.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"),
          StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"), "FontFamily")));
      return false;
    }
    session.clientState.handlers.put(name + ".FontFamily", page.page);
    
    // evaluate the font size
    if (fontSizeFormula.item.calculate(session, page) != 0) {
      session.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"),
          StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"), "FontSize")));
      return false;
    }
    session.clientState.handlers.put(name + ".FontSize", page.page);
    
    // evaluate the foreground color
    if (foregroundColorFormula.item.calculate(session, page) != 0) {
      session.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"),
          StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"), "ForegroundColor")));
      return false;
    }
    session.clientState.handlers.put(name + ".ForegroundColor", page.page);
    
    // evaluate the background color
    if (backgroundColorFormula.item.calculate(session, page) != 0) {
      session.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"),
          StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"), "BackgroundColor")));
      return false;
    }
    session.clientState.handlers.put(name + ".BackgroundColor", page.page);
    
    return super.applyColors(session);
  }
  
	public int getPlacement() {
		return placement;
	}
	
	@Override
	public String checkFormulas(AppDefinition app, String sectionName) {
	  StringBuilder sbRet = new StringBuilder();
    IntHolder start = new IntHolder();
    IntHolder end = new IntHolder();
    int result;
    
    // check formula for button text
    result = FormulaParser.parseCore(app, this.text, null, this.textFormula, start, end);
    if (result == 1) {
      this.textFormula.item = app.evalContext.item;
    } else if (result != 0) {
      AppDefinition.appendFormulaError(sbRet, sectionName, "",
          this.getKind(), this.name, StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"), "Text"),
          result, this.text, start.value, end.value);
    } else if (this.textFormula.item.getResultType() != Value.TEXT) {
      String errMsg;
      String args[] = new String[2];
      args[0] = StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"), "Text");
      args[1] = Messages.get(0, "TypeString");
      errMsg = StringUtils.format(Messages.get(0, "ValidErr_FormulaResWrongType"), args);
      AppDefinition.appendValidationError(sbRet, sectionName, "",
          this.getKind(), this.name, errMsg);
    }
    
    // check formula for image source
    result = FormulaParser.parseCore(app, this.imageSource, null, this.imageSourceFormula, start, end);
    if (result == 1) {
      this.imageSourceFormula.item = app.evalContext.item;
    } else if (result != 0) {
      AppDefinition.appendFormulaError(sbRet, sectionName, "",
          this.getKind(), this.name, StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"), "ImageSource"),
          result, this.imageSource, start.value, end.value);
    } else if (this.imageSourceFormula.item.getResultType() != Value.TEXT) {
      String errMsg;
      String args[] = new String[2];
      args[0] = StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"), "ImageSource");
      args[1] = Messages.get(0, "TypeString");
      errMsg = StringUtils.format(Messages.get(0, "ValidErr_FormulaResWrongType"), args);
      AppDefinition.appendValidationError(sbRet, sectionName, "",
          this.getKind(), this.name, errMsg);
    }
    
    // check formula for font family
    result = FormulaParser.parseCore(app, this.fontFamily, null, this.fontFamilyFormula, start, end);
    if (result == 1) {
      this.fontFamilyFormula.item = app.evalContext.item;
    } else if (result != 0) {
      AppDefinition.appendFormulaError(sbRet, sectionName, "",
          this.getKind(), this.name, StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"), "FontFamily"),
          result, this.fontFamily, start.value, end.value);
    } else if (this.fontFamilyFormula.item.getResultType() != Value.TEXT) {
      String errMsg;
      String args[] = new String[2];
      args[0] = StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"), "FontFamily");
      args[1] = Messages.get(0, "TypeString");
      errMsg = StringUtils.format(Messages.get(0, "ValidErr_FormulaResWrongType"), args);
      AppDefinition.appendValidationError(sbRet, sectionName, "",
          this.getKind(), this.name, errMsg);
    }
    
    // check formula for font size
    result = FormulaParser.parseCore(app, this.fontSize, null, this.fontSizeFormula, start, end);
    // For the font size, status 1 does not take the evaluation context item; the holder is instead
    // filled by parsing the constant text "-1".
    if (result == 1) {
      FormulaParser.parseCore(app, "-1", null, this.fontSizeFormula, start, end);
    } else if (result != 0) {
      AppDefinition.appendFormulaError(sbRet, sectionName, "",
          this.getKind(), this.name, StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"), "FontSize"),
          result, this.fontSize, start.value, end.value);
    } else if (this.fontSizeFormula.item.getResultType() != Value.NUMBER) {
      String errMsg;
      String args[] = new String[2];
      args[0] = StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"), "FontSize");
      args[1] = Messages.get(0, "TypeNumber");
      errMsg = StringUtils.format(Messages.get(0, "ValidErr_FormulaResWrongType"), args);
      AppDefinition.appendValidationError(sbRet, sectionName, "",
          this.getKind(), this.name, errMsg);
    }
    
    // check formula for foreground color
    result = FormulaParser.parseCore(app, this.foregroundColor, null, this.foregroundColorFormula, start, end);
    if (result == 1) {
      this.foregroundColorFormula.item = app.evalContext.item;
    } else if (result != 0) {
      AppDefinition.appendFormulaError(sbRet, sectionName, "",
          this.getKind(), this.name, StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"), "ForegroundColor"),
          result, this.foregroundColor, start.value, end.value);
    } else if (this.foregroundColorFormula.item.getResultType() != Value.TEXT) {
      String errMsg;
      String args[] = new String[2];
      args[0] = StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"), "ForegroundColor");
      args[1] = Messages.get(0, "TypeString");
      errMsg = StringUtils.format(Messages.get(0, "ValidErr_FormulaResWrongType"), args);
      AppDefinition.appendValidationError(sbRet, sectionName, "",
          this.getKind(), this.name, errMsg);
    }
    
    // check formula for background color
    result = FormulaParser.parseCore(app, this.backgroundColor, null, this.backgroundColorFormula, start, end);
    if (result == 1) {
      this.backgroundColorFormula.item = app.evalContext.item;
    } else if (result != 0) {
      AppDefinition.appendFormulaError(sbRet, sectionName, "",
          this.getKind(), this.name, StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"), "BackgroundColor"),
          result, this.backgroundColor, start.value, end.value);
    } else if (this.backgroundColorFormula.item.getResultType() != Value.TEXT) {
      String errMsg;
      String args[] = new String[2];
      args[0] = StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"), "BackgroundColor");
      args[1] = Messages.get(0, "TypeString");
      errMsg = StringUtils.format(Messages.get(0, "ValidErr_FormulaResWrongType"), args);
      AppDefinition.appendValidationError(sbRet, sectionName, "",
          this.getKind(), this.name, errMsg);
    }
    
    // call super to check any common properties
    sbRet.append(super.checkFormulas(app, sectionName));
    
    return sbRet.toString();
	}
	
  public void loadProperties(ArrayList<String> properties) {
    String param;
    for (int i = 0; i < properties.size(); i++) {
      String itemString = properties.get(i);
      int iEq = itemString.indexOf(':');
      String tag;
      // An entry without a colon is taken whole as the tag with an empty parameter, so a bare tag
      // still matches; a leading colon is skipped, and a trailing colon gives an empty parameter.
      // Example "pl:tr": iEq is 2, tag is "pl", param is "tr", and placement becomes 3.
      if (iEq == -1) {
        tag = itemString;
        param = "";
      } else if (iEq != 0) {
        tag = itemString.substring(0, iEq);
        param = itemString.substring(iEq + 1);
      } else {
        continue; // skip this false entry
      }

      if (tag.equals("txt")) {
        this.text = AppDefinition.unquote(param);
      } else if (tag.equals("is")) {
        this.imageSource = AppDefinition.unquote(param);
      } else if (tag.equals("pl")) {
        if (param.equals("f")) {
          placement = 1;
        } else if (param.equals("tl")) {
          placement = 2;
        } else if (param.equals("tr")) {
          placement = 3;
        } else if (param.equals("bl")) {
          placement = 4;
        } else if (param.equals("br")) {
          placement = 5;
        } else {
          placement = 0;
        }
      } else if (tag.equals("fsz")) {
        this.fontSize = AppDefinition.unquote(param);
      } else if (tag.equals("ffm")) {
        this.fontFamily = AppDefinition.unquote(param);
      } else if (tag.equals("fgc")) {
        this.foregroundColor = AppDefinition.unquote(param);
      } else if (tag.equals("bkc")) {
        this.backgroundColor = AppDefinition.unquote(param);
      } else if (tag.equals("itl")) {
        AppDefinition.parseYesNo(param, false);
      } else if (tag.equals("bld")) {
        AppDefinition.parseYesNo(param, false);
      } else if (tag.equals("und")) {
        AppDefinition.parseYesNo(param, false);
      } else if (tag.equals("stk")) {
        AppDefinition.parseYesNo(param, false);
      } else if (tag.equals("jst")) {
        // Justification letters match in any case; an unknown letter leaves the current value
        // unchanged.
        if (param.toLowerCase().equals("l")) {
          this.justification = AlignmentOptions.alignments[0];
        } else if (param.toLowerCase().equals("r")) {
          this.justification = AlignmentOptions.alignments[1];
        } else if (param.toLowerCase().equals("c")) {
          this.justification = AlignmentOptions.alignments[2];
        } 
      } else if (tag.equals("va")) {
        // Unlike justification, any vertical alignment code other than "b" or "t" selects the
        // "middle" position, so an unknown code resets an earlier choice.
        if (param.toLowerCase().equals("b")) {
          this.verticalAlignment = VerticalPosition.positions[VerticalPosition.indexOfPosition("bottom", true)];
        } else if (param.toLowerCase().equals("t")) {
          this.verticalAlignment = VerticalPosition.positions[VerticalPosition.indexOfPosition("top", true)];
        } else {
          this.verticalAlignment = VerticalPosition.positions[VerticalPosition.indexOfPosition("middle", true)];
        }
      } else if (tag.equals("lar")) {
        // The "lar" value is read as yes or no, defaulting to false, straight into locked.
        this.locked = AppDefinition.parseYesNo(param, false);
      } else {
        // Every unrecognized tag, including a bare one with an empty parameter, goes to the base
        // class setProperty.
        setProperty(tag, param);
      }
    }
  }

  @Override
  public String getKind() {
    // This kind string is also the kind named in every error that checkFormulas appends.
    return "FCButton";
  }
}
