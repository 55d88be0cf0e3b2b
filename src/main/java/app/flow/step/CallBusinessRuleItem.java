/*
 * Flow step that hands data to a named business rule and then picks the next step from the rule's
 * result. load reads the rule name and the default next connector. validate maps each inherited
 * return code to its connector, and render checks that every target exists. execute evaluates the
 * parameter formulas and passes control to the process driver. route runs after the engine returns
 * and sets the client's next token from session.pendingKey.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.IntHolder;
import app.util.ItemHolder;
import app.util.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Process data using a Business Rule
 */
public class CallBusinessRuleItem extends CallSubappItem {

	/**
	 * Parameter key of the business rule name
	 */
	private static String ruleKey = "brid";

	/**
	 * Name of BR
	 */
	private String ruleName;

	/**
	 * Default target, used by route when the pending result has no matching connector; null until
	 * load sees a next field.
	 */
	protected StringPair nextConnector;

	/**
	 * On result map to next valid connector
	 */
	private HashMap<String, StringPair> resultConnectors;

	public CallBusinessRuleItem(String itemId, String itemName) {
		super(itemId, itemName);
		resultConnectors = new HashMap<String, StringPair>();
		new HashMap<String, String>();
		new HashMap<String, String>();
	}

	/**
	 * Returns an empty label rather than null when no next connector was loaded, so callers can
	 * pass it straight to validation and routing.
	 */
	protected String getNextLabel() {
		if (nextConnector == null) {
			return "";
		} else {
			return nextConnector.label;
		}
	}

	@Override
	public String render(AppDefinition app, String context, String location, int subroutine) {
		StringBuilder msg = new StringBuilder();
		IntHolder msgPos = new IntHolder();
		IntHolder msgLen = new IntHolder();
		ItemHolder formula = new ItemHolder();

		// Validate next connector
		AppDefinition.validateItemReference(app, msg, context, location, this.getTypeName(), this.getName(), this.getNextLabel(),
				Messages.getMessage("NextItem_Next"), subroutine);

		// Validate result connectors
		for (Map.Entry<String, StringPair> ret : resultConnectors.entrySet()) {
			AppDefinition.validateItemReference(app, msg, context, location, this.getTypeName(), this.getName(), ret.getValue().label,
					ret.getKey(), subroutine);
		}

		return msg.toString();
	}

	@Override
	public void route(ClientSession session) {
		// Post engine invocation reset link to next item
		if (resultConnectors.containsKey(session.pendingKey)) {
			// The engine leaves its result code in pendingKey; a connector registered for that
			// code by validate wins over the default next.
			StringPair ret = resultConnectors.get(session.pendingKey);
			session.clientState.token = ret.label;
		} else {
			// No route defined
			session.clientState.token = getNextLabel();
		}
		// Clearing the key keeps a stale result from steering a later route call.
		session.pendingKey = "";
	}

	@Override
	public String getTypeName() {
		return "CallBusinessRule";
	}

	@Override
	public boolean load(ClientSession session, ArrayList<String> fields) {
		// Parse parameters (version is ignored)
		String key = "";
		String val = "";
		int pos;
		for (int i = 0; i < fields.size(); i++) {
			String t = fields.get(i);
			pos = t.indexOf(':');
			// Skips entries with no colon, a colon in first place, or nothing after it, so "brid:"
			// or ":x" are ignored.
			if (pos < 1 || pos == t.length() - 1) {
				continue;
			}

			key = t.substring(0, pos).toLowerCase();
			val = t.substring(pos + 1);

			if (key.equals("next")) {
				nextConnector = parseConnector(val, "NextConnector");
			} else if (!key.equals("ver")) {
				if (key.equals(ruleKey)) {
					ruleName = val;
				}
			}
		}

		// The full field list is passed on so the parent can read its own keys.
		super.load(session, fields);
		return true;
	}

	@Override
	public boolean execute(ClientSession session, AppDefinition app) {
		ItemHolder formula = new ItemHolder();
		for (Map.Entry<String, String> param : parameters.entrySet()) {
			// Cache key joins the step label and parameter name, e.g. label Step1 and parameter
			// qty give "Step1+qty", so each formula is parsed once per session and then reused.
			String key = getLabel() + "+" + param.getKey();

			if (session.clientState.passwordErrors.containsKey(key)) {
				formula.item = session.clientState.passwordErrors.get(key);
			} else {
				FormulaParser.parse(app, param.getValue(), null, formula);

				session.clientState.passwordErrors.put(key, formula.item);
			}
			// Any non-zero result from calculate is an evaluation failure, and the step stops
			// before handing control over.
			if (formula.item.calculate(session) != 0) {
				String[] errMsgParams = { param.getKey(), ruleName };
				session.addErrorLine(StringUtils.format(Messages.getMessage(0, "EvalParameterErr"),
						errMsgParams));
				return false;
			}
		}

		// Transfer to process driver
		session.clientState.payload = this;
		// Storing this step as payload, with the rule name in appRef and load mode 'r', is the
		// hand-off to the driver; no token is set here, since route sets it after the engine
		// returns.
		session.appRef = ruleName;
		session.loadMode = 'r';

		return true;
	}

	@Override
	public boolean validate(ClientSession session, ArrayList<String> fields) {
		super.validate(session, fields);
		String val = "";
		for (StringPair ret : retCodes) {
			val = ret.getValue();
			// Only the first connector per return code value is kept; later duplicates are
			// dropped.
			if (!resultConnectors.containsKey(val)) {
				resultConnectors.put(val, ret);
			}
		}
		return true;
	}
}
