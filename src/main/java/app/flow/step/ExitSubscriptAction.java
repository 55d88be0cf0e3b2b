/*
 * Flow step that ends a subscript. load reads a result formula (key rc) and a transition reason
 * (key trsn) from colon-separated lines. render parses the formula and checks that it yields text.
 * execute evaluates the formula into the session's last result, marks the client connected and
 * picks an outward transition. render fills the formula holder that execute reads, so it must run
 * first, and without a parsed formula execute skips the evaluation.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.formula.FormulaParser;
import app.formula.Value;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.PageHolder;
import app.util.StringUtils;
import com.brinetia.mobileclient.ui.TransitionHelper;

import java.util.ArrayList;

/** 
 * Application item that ends a subscript, optionally returning the result of a formula.
 */

public class ExitSubscriptAction extends FlowItem {
	
	private static String resultCodeKey = "rc";
	private static String reasonKey = "trsn";
	
	private String resultFormula;
	private String reason;
	private ItemHolder resultFormulaHolder;
	 
	public ExitSubscriptAction(String itemId, String itemName) {
		super(itemId, itemName);
		this.reason = "";
		resultFormulaHolder = new ItemHolder();
	}
	
	@Override
	public String getTypeName() {
		return "ExitSubscript";
	}
	
	@Override
	public String getDetail() { return(""); }
	
	@Override
	public boolean validate(ClientSession session, ArrayList<String> lines) {
		return true;
	}
	
	@Override
	public boolean load(ClientSession session, ArrayList<String> lines) {
		int i = 0;
		try {
			while (i < lines.size()) {
				String line = lines.get(i);
				int index = line.indexOf(':');
				// Lines with no key before the colon, with no colon, or with nothing after it are
				// skipped, so both "rc:" and ":x" are ignored.
				if (index < 1 || index == line.length() - 1) { i++; continue; }
				String key = line.substring(0, index).toLowerCase();
				String remains = line.substring(index + 1);
				// Keys are lower-cased first, so "RC" also matches. Only the formula is unquoted,
				// the reason is kept as written, and a later line overwrites an earlier one.
				if (key.equals(ExitSubscriptAction.resultCodeKey))
					this.resultFormula = AppDefinition.unquote(remains);
				else if (key.equals(ExitSubscriptAction.reasonKey))
					this.reason = remains;
				i++;
			}		
		} catch (Exception e) {
			// Any exception while reading reports its own message plus a loading error naming this
			// item, and load returns false.
			session.addErrorLine(e.getMessage());
			String[] prms = {this.getTypeName(), this.getLabel()};
			session.addErrorLine(StringUtils.format(Messages.getMessage(0, "LoadingItem2Param"), prms));
			return false;
		}
		return true;
	}
	
	@Override
	public String render(AppDefinition application, String context, String location, int subroutine) {
		StringBuilder buf = new StringBuilder();
		IntHolder errorPos = new IntHolder(), errorLen = new IntHolder();
		if (!StringUtils.isEmpty(this.resultFormula)) {
			// A parse failure is reported with its error position and length. A formula that
			// parses but does not yield text is reported separately. Both go into the returned
			// text instead of stopping render.
			int rc = FormulaParser.parseCore(application, this.resultFormula, null, this.resultFormulaHolder, errorPos, errorLen);
			if (rc != 0)
				AppDefinition.appendFormulaError(buf, context, location, this.getTypeName(), this.getName(), Messages.getMessage("FormulaRetCode"), rc, this.resultFormula, errorPos.value, errorLen.value);
			else if (this.resultFormulaHolder.item.getResultType() != Value.TEXT) { // 1 is the text result type
				String[] prms = {Messages.getMessage("FormulaRetCode"), Messages.getMessage("TypeString")};
				AppDefinition.appendValidationError(buf, context, location, this.getTypeName(), this.getName(), StringUtils.format(Messages.getMessage("ValidErr_FormulaResWrongType"), prms));
			}
		}
		return buf.toString();
	}

	@Override
	public boolean execute(ClientSession session, AppDefinition app) {
		if (this.resultFormulaHolder.item != null) {
			PageHolder calcHolder = new PageHolder();
			// A failed evaluation returns false before the connected flag or the transition is
			// set.
			if (this.resultFormulaHolder.item.calculate(session, calcHolder) != 0) {
				session.addErrorLine(StringUtils.formatString(Messages.getMessage(0, "EvalFormulaErr"), Messages.getMessage(0, "FormulaRetCode")));
				return false;
			}
			session.lastResult = calcHolder.page.text;
		}
		session.clientState.connected = true;
		// The reason text chooses the transition for an outward move, and an empty reason is
		// passed on unchanged.
		session.transition = TransitionHelper.transitionFor(this.reason, TransitionHelper.Direction.Out);
		return true;
	}
}
