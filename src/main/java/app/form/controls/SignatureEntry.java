/*
 * Defines a signature capture control whose Data1, Data2 and FileName are formulas and whose
 * Precision is an integer. loadProperties reads the raw texts, and checkFormulas parses them into
 * holders, type-checks them and validates the file name and precision. toSignature or
 * buildFallbackSignature then evaluates the holders against a ClientSession and pairs the results
 * with the captured "Signature" string in a LoginInfo.
 */
package app.form.controls;

import app.engine.AppDefinition;
import app.flow.step.ItemBase;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.login.LoginInfo;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.StringUtils;

import java.util.ArrayList;

public final class SignatureEntry extends ItemBase {

	/**
	 * These three fields stay null until loadProperties supplies the "d1", "d2" or "fn" line.
	 */
	public String data1;
	public String data2;
	public String fileName;
	
	// Formula expression containers.
	private ItemHolder data1Formula = new ItemHolder();
	private ItemHolder data2Formula = new ItemHolder();
	private ItemHolder fileNameFormula = new ItemHolder();
	
	/**
	 * Accepted range is 1 to 10 inclusive, enforced by checkFormulas.
	 */
	public int precision;

    /**
     * Sets defaults that loadProperties may override: precision 2 and a bordered frame.
     */
    public SignatureEntry() {
        properties.add(new ControlProperty("Data1", 6, 2));
        properties.add(new ControlProperty("Data2", 6, 2));
        properties.add(new ControlProperty("FileName", 6, 2));
        properties.add(new ControlProperty("Precision", 2, 0));
        properties.add(new ControlProperty("Signature", 6, 0));
        
        flags.add(new ControlEvent("Changed"));
        
		// Defaults.
		this.precision = 2;
		this.bordered = true;
    }
	
    @Override
    public String checkFormulas(AppDefinition def, String moduleName) {
		// We'll gather error messages and return them as one string.
		StringBuilder b = new StringBuilder();
		// Shared by the three parseCore calls for locating a parse error inside the failing
		// formula's text.
		IntHolder index = new IntHolder();
		IntHolder len = new IntHolder();
		int res = 0;
		
    	// Data1.
        if (StringUtils.isEmpty(this.data1)) {
        	// Use the definition's evaluation item.
        	this.data1Formula.item = def.evalContext.item;
        } else {
	        // Unlike RadioButtonControl, any non-zero return here is reported as a formula error;
	        // a return of 1 gets no special handling.
	        res = FormulaParser.parseCore(
	                def, 
	                this.data1,
	                null,
	                this.data1Formula,
	                index,
	                len);
	        if (res != 0) {
				AppDefinition.appendFormulaError(
						b,
						moduleName,
						"",
						getKind(),
						name,
						Messages.get("FormulaData1"),
						res,
						this.data1,
						index.value,
						len.value);
	        } else if (this.data1Formula.item.getResultType() != Value.TEXT) {
				String[] p = new String[2];
				p[0] = Messages.get("FormulaData1");
				p[1] = Messages.get("TypeString");
				AppDefinition.appendValidationError(b, moduleName, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), p));
		    }
        }
        
        // Data2.
        if (StringUtils.isEmpty(this.data2)) {
        	// Use the definition's evaluation item.
        	this.data2Formula.item = def.evalContext.item;
        } else {
	        res = FormulaParser.parseCore(
	                def, 
	                this.data2,
	                null,
	                this.data2Formula,
	                index,
	                len);
	        if (res != 0) {
				AppDefinition.appendFormulaError(
						b,
						moduleName,
						"",
						getKind(),
						name,
						Messages.get("FormulaData2"),
						res,
						this.data2,
						index.value,
						len.value);
	        } else if (this.data2Formula.item.getResultType() != Value.TEXT) {
				String[] p = new String[2];
				p[0] = Messages.get("FormulaData2");
				p[1] = Messages.get("TypeString");
				AppDefinition.appendValidationError(b, moduleName, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), p));
		    }
        }
        
        // File name.
        if (StringUtils.isEmpty(this.fileName)) {
	        // Unlike Data1 and Data2, a missing file name is a validation error rather than a
	        // fallback to the evaluation item.
	        AppDefinition.appendValidationError(b, moduleName, "", getKind(), name, StringUtils.formatString(Messages.get("ValidErr_NoFileNameDefined"), name));
        } else {
	        res = FormulaParser.parseCore(
	                def, 
	                this.fileName,
	                null,
	                this.fileNameFormula,
	                index,
	                len);
	        if (res != 0) {
				AppDefinition.appendFormulaError(
						b,
						moduleName,
						"",
						getKind(),
						name,
						Messages.get("FormulaFileName"),
						res,
						this.fileName,
						index.value,
						len.value);
	        } else if (this.fileNameFormula.item.getResultType() != Value.TEXT) {
				String[] p = new String[2];
				p[0] = Messages.get("FormulaFileName");
				p[1] = Messages.get("TypeString");
				AppDefinition.appendValidationError(b, moduleName, "", getKind(), name, StringUtils.format(Messages.get("ValidErr_FormulaResWrongType"), p));
		    }
			
			// Repeats the success condition of the checks above, so the file name is evaluated
			// only when it parsed cleanly as TEXT.
			boolean isSuccess = res == 0 && this.fileNameFormula.item.getResultType() == Value.TEXT;
			if (isSuccess) {
				PageHolder pvalue = new PageHolder();
				// The formula is evaluated here with a null session and its return code unchecked.
				// An index of 0 or more from findInvalidFileNameChar marks the name invalid.
				this.fileNameFormula.item.calculate(null, pvalue);
	        	if (StringUtils.findInvalidFileNameChar(pvalue.page.text) >= 0) {
					AppDefinition.appendValidationError(b, moduleName, "", getKind(), name, Messages.get("ValidErr_FileNameInvalid"));
	        	}
			}
        }
        
        // Precision.
        if (this.precision < 1 || this.precision > 10) {
			// Precision 0 or 11 both fail here; values 1 through 10 pass.
			AppDefinition.appendValidationError(b, moduleName, "", getKind(), name, Messages.get("ValidErr_PrecisionInvalid"));
        }

        // Call the common implementation.
		b.append(super.checkFormulas(def, moduleName));
		
        // The inherited checks are appended last, directly after this control's messages.
        return b.toString();
	}
	
    /**
     * This method exports the instance as a 'LoginInfo'.
     * */
    public LoginInfo toSignature(ClientSession s) {
        // Result object.
        PageHolder pvalue1 = new PageHolder();
        PageHolder pvalue2 = new PageHolder();
        PageHolder pvaluef = new PageHolder();
        
        // Data1, Data2 and the file name are evaluated in that order. The first failure adds an
        // error line and returns null, so no partial LoginInfo is built.
        if (this.data1Formula.item.calculate(s, pvalue1) != 0) {
        	s.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"), Messages.get(0, "FormulaData1")));
        	return null;
        }
        String data1 = pvalue1.page.text;
        
        if (this.data2Formula.item.calculate(s, pvalue2) != 0) {
        	s.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"), Messages.get(0, "FormulaData2")));
        	return null;
        }
        String data2 = pvalue2.page.text;

        if (this.fileNameFormula.item.calculate(s, pvaluef) != 0) {
        	s.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"), Messages.get(0, "FormulaFileName")));
        	return null;
        }
    	// Names over 255 characters are rejected as well. A 256-character name fails this check
    	// even if every character is allowed.
    	if (StringUtils.findInvalidFileNameChar(pvaluef.page.text) >= 0
    			|| pvaluef.page.text.length() > 255) {
        	s.addErrorLine(Messages.get(0, "ValidErr_FileNameInvalid"));
        	return null;
    	} // if.
        String fileName = pvaluef.page.text;
        
        // Reads the session's value for this control's "Signature" property, which the constructor
        // registers.
        String bitmap = s.getStringValue(this.name, "Signature");
        
        // The arguments go in the order name, file name, signature string, Data1, Data2.
        LoginInfo res = new LoginInfo(
        		this.name,
        		fileName,
        		bitmap,
        		data1,
        		data2);
        return res;
    }
	
    /**
     * Like toSignature, but leaves Data1 and Data2 empty and replaces an
     * invalid file name instead of stopping.
     * */
    public LoginInfo buildFallbackSignature(ClientSession s) {
        PageHolder pvalue1 = new PageHolder();
        PageHolder pvalue2 = new PageHolder();
        PageHolder pvaluef = new PageHolder();
        
        // The return code is not checked here.
        this.data1Formula.item.calculate(s, pvalue1);
    	
    	// Only a failure to evaluate the file name still aborts this method with null.
    	if (this.fileNameFormula.item.calculate(s, pvaluef) != 0) {
        	s.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"), Messages.get(0, "FormulaFileName")));
        	return null;
		}
        // Uses the same two rejection rules as toSignature, but a rejected name is replaced
        // instead of stopping.
        if (StringUtils.findInvalidFileNameChar(pvaluef.page.text) >= 0
    		|| pvaluef.page.text.length() > 255) {
        	pvaluef.page.text = "invalidfilename.png";
        } // if.
        String fileName = pvaluef.page.text;
        
        // Reads the same captured "Signature" value as toSignature.
        String bitmap = s.getStringValue(this.name, "Signature");
        
        LoginInfo res = new LoginInfo(
        		this.name,
        		fileName,
        		bitmap,
        		"",
        		"");
        return res;
    }
    
	@Override
	/**
	 * Use this method to evaluate any formula-based properties of the
	 * control in order to assign values to properties.
	 * @return Returns false if an error occurs and execution should not continue. A message will have been shown to the user.
	 */
	public boolean applyColors(ClientSession s) {
		// Adds nothing of its own; all formula-driven evaluation for this control goes through the
		// inherited implementation.
		return super.applyColors(s);
	}
	
    /**
     * Same line format as RadioButtonControl: no ':' means a key with an empty value, and a leading ':'
     * skips the line.
     */
    public void loadProperties(ArrayList<String> props) {
    	for (int i = 0; i < props.size(); i++) {
    		String line = props.get(i);
    		int pos = line.indexOf(':');
    		String key = line;
    		String val = "";
    	    if (pos == -1) {
    	      val = "";
    	    } else if (pos == 0) {
    	    	continue;
    	    } else {
    	      key = line.substring(0, pos);
    	      val = line.substring(pos + 1);
    	    }
    	    if (key.equals("d1")) {
    	      this.data1 = AppDefinition.unquote(val);
    	    } else if (key.equals("d2")) {
    	      this.data2 = AppDefinition.unquote(val);
    	    } else if (key.equals("fn")) {
    	      this.fileName = AppDefinition.unquote(val);
    	    } else if (key.equals("pr")) {
    	      // A value that Integer.parseInt rejects, such as "pr:abc" or "pr: 3" with its space,
    	      // resets precision to 2. An out-of-range number such as "pr:12" is kept and reported
    	      // later by checkFormulas.
    	      try {
    	    	  this.precision = Integer.parseInt(val);
    	      } catch (Exception e) {
    	    	  this.precision = 2;
    	      } // try.
    	    } else {
				// Unrecognised keys go to the inherited setProperty with the value still quoted.
				this.setProperty(key, val);
    	    } // if-else.
    	} // for.
    }

	@Override
	public String getKind() {
		// This kind string appears in every error and validation message from checkFormulas.
		return "FCSignatureEntry";
	}
}
