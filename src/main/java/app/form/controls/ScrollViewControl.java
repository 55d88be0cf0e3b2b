package app.form.controls;

import app.engine.AppDefinition;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Composite control whose only formula property of its own is BackgroundColor. It also counts the
 * names of its children.
 */
public final class ScrollViewControl extends CompositeControl {

	public String backgroundColor = "";
	private ItemHolder backgroundFormula = new ItemHolder();

	public ScrollViewControl() {
        properties.add(new ControlProperty("BackgroundColor", 6, 0, true));
	}
	
	@Override
	/**
	 * Counts the name of this control and then the names of its children.
	 * @param list map of control names to counts.
	 */
	public void countName(HashMap<String,Integer> list) {
		super.countName(list);
		
		// Each child counts through its own countName, so children add to the same map as this
		// control.
		for (int i = 0; i < this.children.size(); i++) {
			children.get(i).countName(list);
		}
	}
	
	    /**
	     * Loads the control's properties from "key:value" lines.
	     *
	     * @param props property lines to load.
	     */
	    public void loadProperties(ArrayList<String> props) {
	        // Loop through property lines.
	        for (int i = 0; i < props.size(); i++) {
	            String line = props.get(i);
	            String key = "";
	            String val = "";
	            int pos = line.indexOf(':');
	            // Stricter than the other controls' loaders. Lines with no ':', a leading ':' or a
	            // trailing ':' are skipped entirely; e.g. "bkc:" leaves backgroundColor unchanged
	            // instead of clearing it.
	            if (pos < 1 || pos == line.length() - 1) {
	              continue;
	            }
	            key = line.substring(0, pos);
	            val = line.substring(pos + 1);
	            if (key.equals("bkc")) {
	              this.backgroundColor = AppDefinition.unquote(val);
	            } else {
					this.setProperty(key, val);
	            }
	        }
	    }
	    
		@Override
		public String checkFormulas(AppDefinition def, String moduleName) {
			// We'll gather error messages and return them as one string.
			StringBuilder b = new StringBuilder();
			IntHolder index = new IntHolder();
			IntHolder len = new IntHolder();
			int res = 0;
			
			// Check the BackgroundColor property.
			res = FormulaParser.parseCore(
					def, 
					backgroundColor,
					null,
					backgroundFormula,
					index,
					len);
			// Result 1 shares def.evalContext.item, any other nonzero code is a parse error, and 0
			// requires a string-type result.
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
	        
	        // Append the inherited checks, on a new line if needed.
	        String fams = super.checkFormulas(def, moduleName);
	        // The inherited messages are added only when non-empty. A newline separates them from
	        // this control's messages only when both parts have text.
	        if (!StringUtils.isEmpty(fams)) {
	        	if (b.length() > 0) {
		        	b.append('\n');
	        	}
	        	b.append(fams);
	        }
	        
	        return b.toString();
		}
		
		@Override
		/**
		 * Use this method to evaluate any formula-based properties of the
		 * control in order to assign values to properties.
		 * @return Returns false if an error occurs and execution should not continue. A message will have been shown to the user.
		 */
		public boolean applyColors(ClientSession s) {
			PageHolder pvalue = new PageHolder();
			
			// A BackgroundColor failure returns before the inherited properties are evaluated.
			if (this.backgroundFormula.item.calculate(s, pvalue) != 0) {
				s.addErrorLine(StringUtils.formatString(Messages.get(0, "EvalFormulaErr"), StringUtils.formatString(Messages.get(0, "FormulaSpecProperty"), "BackgroundColor")));
				return false;
			}
			// For a view named "sv" the key is "sv.BackgroundColor".
			String key = name + ".BackgroundColor";
			s.clientState.handlers.put(key, pvalue.page);
	        
	        // Evaluate the inherited properties; a failure stops execution.
	        if (!super.applyColors(s)) {
	        	return false;
	        }
	        
	        // Result.
	        return true;
		}

	@Override
	public String getKind() {
		return "FCScrollView";
	}
}
