/*
 * Defines a flow step that calls another wired app. load parses "key:value" fields into the target
 * id, call parameters, connectors and transfer mode. execute evaluates each parameter formula and
 * then hands the call to the session by setting its routing fields. Parsed formulas are cached in
 * session.clientState.passwordErrors, so repeated executions reuse them. load must run before
 * execute, because execute reads ssid, parameters and transferMode.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.formula.FormulaParser;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.ItemHolder;
import app.util.StringUtils;

import com.brinetia.mobileclient.ui.TransitionHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map.Entry;

public class CallWireItem extends CallSubappItem {

	/**
	 * Field key for the transfer mode, compared with the lower-cased key in load.
	 */
	private static String TRANSFER_KEY = "trsn";

	/**
	 * Parsed from the "errnext" field; getErrorLabel returns its label, or "" when the field was
	 * absent.
	 */
	private StringPair errorConnector;
	/**
	 * The transfer mode.
	 */
	private String transferMode = "";

	/**
	 * Instantiates a new call wire item.
	 */
	public CallWireItem(String itemId, String itemName) {
		super(itemId,itemName);
	}

	/**
	 * Loads the item's settings.
	 *
	 * @param session the session
	 * @param fields the item's fields
	 * @return true, if successful
	 */
	@Override
	public boolean load(ClientSession session, ArrayList<String> fields) {
		try {
			for (int i = 0; i < fields.size(); i++) {
				String str = fields.get(i);
				int idx = str.indexOf(':');
				// Skips fields with no colon, a colon at position 0, or nothing after it, so
				// "wid:" and ":x" are ignored while "WID:abc" gives key "wid" and value "abc".
				if (idx < 1 || idx == str.length() - 1) continue;
				String key = str.substring(0, idx).toLowerCase();
				String value = str.substring(idx + 1);
				if (key.equals("wid"))
					ssid = value;
				else if (key.equals("ver"))
					version = value;
				else if (key.equals("parm")) {
					// A "parm" value is "name;formula", split at the first semicolon; a leading
					// semicolon or no semicolon drops the parameter.
					int eqnPos = value.indexOf(';');
					if (eqnPos > 0) {
						String pName = value.substring(0, eqnPos);
						String pValue = AppDefinition.unquote(value.substring(eqnPos + 1));
						parameters.put(pName, pValue);
					}
				}
				else if (key.equals("next"))
					next = FlowItem.parseConnector(value,"NextConnector");
				else if (key.equals("errnext"))
					errorConnector = FlowItem.parseConnector(value,"OnErrorConnector");
				else if (key.equals(TRANSFER_KEY)) {
					transferMode = value;
				}

			}
			// the version always comes from the session
			version = session.appVersion;
			return true;
		} catch (Exception ex) {
			// Any exception raised while parsing is reported with the item's type and label, and
			// load returns false.
			session.addErrorLine(ex.getMessage());
			String[] params = { getTypeName(), getLabel() };
			session.addErrorLine(StringUtils.format(Messages.getMessageFor(0, "LoadingItem2Param"), params));
			return false;
		}
	}

	/**
	 * Gets the error string for a connector
	 *
	 * @return the error label
	 */
	public String getErrorLabel() {
		return errorConnector == null ? "" : errorConnector.label;
	}

	/**
	 * Evaluates the call parameters and sets up the call.
	 * @param session The ClientSession
	 * @param appDef the app
	 * @return true, if successful
	 */
	@Override
	public boolean execute(ClientSession session, AppDefinition appDef) {
		ItemHolder ih = new ItemHolder();
		Iterator<Entry<String, String>> ip = parameters.entrySet().iterator();
		while (ip.hasNext()) {
			Entry<String, String> entry = ip.next();
			// Cache key for this parameter's parsed formula, e.g. label "Call1" and parameter
			// "qty" give "Call1+qty".
			String wireSpecName = this.getLabel() + "+" + entry.getKey();
			if (session.clientState.passwordErrors.containsKey(wireSpecName)) {
				ih.item = (session.clientState.passwordErrors.get(wireSpecName));
			} else {
				// Cleared before parsing, so a failed parse shows up as item staying null.
				ih.item = null;
				FormulaParser.parse(appDef, entry.getValue(), null, ih);
				if (ih.item == null) {
					String[] params = { entry.getKey(), ssid };
					session.addErrorLine(StringUtils.format(Messages.getMessageFor(0, "EvalParameterErr"), params));
					return false;
				}
				session.clientState.passwordErrors.put(wireSpecName, ih.item);
			}
			// A nonzero result ends the loop at the first failing parameter and leaves the
			// session's routing fields unchanged.
			if (ih.item.calculate(session) != 0) {
				String[] params = { entry.getKey(), ssid };
				session.addErrorLine(StringUtils.format(Messages.getMessageFor(0, "EvalParameterErr"), params));
				return false;
			}
		}
		// Every parameter succeeded, so the call is staged: the transition comes from transferMode
		// with direction In, and loadMode 'w' with appRef and the version tells the session what
		// to load.
		session.transition = TransitionHelper.transitionFor(transferMode, TransitionHelper.Direction.In);
		session.clientState.payload = this;
		session.clientState.token = getNextName();
		session.appRef = ssid;
		session.loadMode = 'w';
		session.versionString = version;
		return true;
	}

	@Override
	public String getTypeName() {
		return "CallWire";
	}
}
