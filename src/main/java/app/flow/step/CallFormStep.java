/*
 * Configures a call to a form: load reads typed "prefix:value" entries into the target id,
 * version, named parameter formulas, next connector and transition name, and execute evaluates
 * every parameter formula before handing control over. Parsed parameter formulas are cached in the
 * session under the step label plus parameter name, so each is parsed once and recalculated on
 * every call. Only when all parameters evaluate cleanly does execute store this step as the
 * session payload, the next step's name as token, and set appRef, transition and loadMode.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.formula.FormulaParser;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.ItemHolder;
import app.util.StringUtils;
import com.brinetia.mobileclient.ui.TransitionHelper;

import java.util.ArrayList;
import java.util.Map;

public final class CallFormStep extends CallSubappItem {
	private String transactionName;
	/**
	 * Prefix for the transition name; it is compared after the entry's prefix has been
	 * lower-cased.
	 */
	private static String transactionKey = "trsn";

	public CallFormStep(String itemId, String itemName) {
		super(itemId, itemName);
		this.transactionName = "";
	}

	@Override
	public String getTypeName() {
		return "CallForm";
	}

	@Override
	public boolean load(ClientSession session, ArrayList<String> params) {
		try {
			for(int lp = 0; lp < params.size(); lp++) {
				String entry = params.get(lp);
				int pos = entry.indexOf(':');
				// Skips entries with no ':', a ':' first or a ':' last, so every accepted entry
				// has a non-empty prefix and a non-empty value.
				if(pos < 1 || pos == entry.length() - 1) {
					continue;
				}
				String mode = entry.substring(0, pos).toLowerCase();
				String value = entry.substring(pos + 1);
				if(mode.equals("fid")) {
					this.ssid = value;
				} else if(mode.equals("ver")) {
					this.version = value;
				} else if(mode.equals("parm")) {
					pos = value.indexOf(';');
					// A parm value has the form name;value, e.g. qty;"5" maps qty to the unquoted
					// text; an entry with no ';' or starting with ';' is dropped without a
					// message.
					if(pos > 0) {
						String paramName = value.substring(0, pos);
						String paramValue = AppDefinition.unquote(value.substring(pos + 1));
						this.parameters.put(paramName, paramValue);
					}
				} else if(mode.equals("next")) {
					this.next = parseConnector(value, "NextConnector");
				} else if(mode.equals(CallFormStep.transactionKey)) {
					this.transactionName = value;
				}
			}
		} catch(Exception exc) {
			session.addErrorLine(exc.getMessage());
			String[] arr = {this.getTypeName(), this.getLabel()};
			String errMsg = StringUtils.format(Messages.getMessage(0, "LoadingItem2Param"), arr);
			session.addErrorLine(errMsg);
			return false;
		}
		return true;
	}

	@Override
	public boolean execute(ClientSession session, AppDefinition app) {
		ItemHolder hld = null;
		
		hld = new ItemHolder();
		
		for(Map.Entry<String, String> entry : this.parameters.entrySet()) {
			String key = getLabel() + '+' + entry.getKey();
			// The cache key is label+'+'+parameter, e.g. label Order and parameter qty give
			// "Order+qty"; a cached parse is reused, otherwise the formula is parsed and stored
			// under that key.
			if(session.clientState.passwordErrors.containsKey(key)) {
				hld.item = session.clientState.passwordErrors.get(key);
			} else {
				FormulaParser.parse(app, entry.getValue(), null, hld);
				session.clientState.passwordErrors.put(key, hld.item);
			}
			// A nonzero result stops the call with an EvalParameterErr line naming the parameter
			// and target id, and none of the session fields below are set.
			int res = hld.item.calculate(session);
			if(res != 0) {
				String[] arr = {entry.getKey(), this.ssid};
				String message = StringUtils.format(Messages.getMessage(0, "EvalParameterErr"), arr);
				session.addErrorLine(message);
				return false;
			}
		}
		session.clientState.payload = this;
		session.clientState.token = getNextName();
		session.appRef = this.ssid;
		// The transition is looked up from the name read under trsn, in the In direction; an empty
		// name is passed on as it is.
		session.transition = TransitionHelper.transitionFor(this.transactionName, TransitionHelper.Direction.In);
		session.loadMode = 'f';
		return true;		
	}
}
