/*
 * Flow step that ends the running application and can launch another one. load reads the confirm
 * ("cfrm") and logoff ("lo") flags, a next-script name ("ns"), a next connector and "aps"
 * key=value settings. render reports when logoff and launch are both set, and checks the next
 * reference only when confirmation is on, because only a declined confirmation follows it. execute
 * asks for confirmation if required, marks logoff, clears the current app's key, switches
 * sess.currentApp to the next script or null, then resets the session.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.engine.AppInfo;
import app.engine.AppInfoWrapper;
import app.engine.StringPair;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final public class ExitApplicationItem extends FlowItem {
	private boolean confirmRequired;
	private boolean logoffRequired;
	private String nextScriptName;
	private StringPair nextConnector;
	/**
	 * Filled only by execute, so getDetail returns "" until the item has run.
	 */
	private String summary = "";
	
	/**
	 * Passed to the next script's AppInfo in execute, and only when at least one "aps" entry was
	 * loaded.
	 */
	private Map<String,String> appSettings = new HashMap<String,String>();

	public ExitApplicationItem(String itemId, String itemName) {
		super(itemId, itemName);
	}

	private String getNextName() {
		return nextConnector == null ? "" : nextConnector.label;
	}
	
	@Override
	public String getTypeName() {
		return "ExitApplication";
	}

	@Override
	public String render(AppDefinition app, String context, String location, int subroutine) {
		StringBuilder rslt = new StringBuilder();
		String desc = getName();
		if (logoffRequired && !StringUtils.isEmpty(nextScriptName))
			AppDefinition.appendValidationError(rslt, context, location, getTypeName(), getName(), Messages.getMessage("ValidErr_LogoffAndLaunchSet"));
		if (confirmRequired)
			AppDefinition.validateItemReference(app, rslt, context, location, getTypeName(), desc, getNextName(), Messages.getMessage("NextItem_Next"), subroutine);
		return rslt.toString();
	}

	@Override
	public boolean validate(ClientSession sess, ArrayList<String> data) {
		return true;
	}
	
	@Override
	public String getDetail() {
		return summary;
	}

	@Override
	public boolean load(ClientSession sess, ArrayList<String> data) {
		try {
			for (int ii=0; ii<data.size(); ii++) {
				String item = data.get(ii);
				int sep = item.indexOf(':');
				// sep >= 1 rejects entries with no colon or an empty key, and the second test
				// rejects an empty value. For example, "lo:" stops the load with a BadParamFmt
				// error and returns false.
				if (sep >= 1 && sep != item.length() - 1) {
					String param = item.substring(0,sep).toLowerCase();
					String value = item.substring(sep+1);
					if (param.equals("cfrm"))
						confirmRequired = AppDefinition.parseYesNo(value, false);
					else if (param.equals("lo"))
						logoffRequired = AppDefinition.parseYesNo(value, false);
					else if (param.equals("ns")) {
						// The first "ns" entry wins, and later ones are ignored.
						if (StringUtils.isEmpty(nextScriptName))
							nextScriptName = value;
					}
					else if (param.equals("next"))
						nextConnector = parseConnector(value, "NextConnector");
					else if (param.equals("aps")) 
					{
						// "aps:mode=fast" stores mode -> fast, and "a=b=c" stores a -> b. A value
						// with no '=' gives a one-element array, so apsVal[1] throws and the catch
						// below fails the load.
						String[] apsVal=value.split("=");
						appSettings.put(apsVal[0], apsVal[1]);
					}
				}
				else {
					sess.addErrorLine(StringUtils.formatString(Messages.getMessage("BadParamFmt"), item));
					return false;
				}
			}
			return true;
		} catch (Exception ex) {
			sess.addErrorLine(ex.getMessage());
			String[] parms = {getTypeName(), getLabel()};
			sess.addErrorLine(StringUtils.format(Messages.getMessage("LoadingItem2Param"), parms));
			return false;
		}
	}

	@Override
	public boolean execute(ClientSession sess, AppDefinition app) {
		// The summary is taken before the confirmation, so it names the current app even when the
		// user declines.
		summary = String.format("application Name [%s];application Id [%s]", app.getName(), app.getKey());

	/// to terminate the current application
		if (confirmRequired) {
			// Declining keeps the app running: the flow goes to the next connector, with no logoff
			// or session reset.
			if (!sess.confirm(Messages.getMessage("TerminateApp"), true)) {
				sess.clientState.token = getNextName();
				return true;
			}
		}

		if (logoffRequired)
			sess.logoffPending = true;

		if (sess.currentApp != null && sess.currentApp.getInfo() != null)
			sess.currentApp.getInfo().setKey("");

		if (!StringUtils.isEmpty(nextScriptName)) {
			// The next script is looked up by name within the session's region and product.
			AppInfo ai = sess.getAppListCache().findApp(nextScriptName, sess.appRegion, sess.appProduct);
			sess.currentApp = ai == null ? null : new AppInfoWrapper(ai);
			if(ai != null && appSettings.size()>0)
			{
				ai.setSettings(appSettings);
			}
			// When the script is not found, execute fails before the reset below. sess.currentApp
			// is left null.
			if (sess.currentApp == null) {
				String[] parms = {nextScriptName, sess.appRegion, sess.appProduct};
				sess.addErrorLine(StringUtils.format(Messages.getMessage("NextScriptNotFound"), parms));
				return false;
			}
		}
		else
			sess.currentApp = null;

		// The fresh definition and session reset come after currentApp is chosen, so the refresh
		// picks up the new app, or none.
		sess.appDefinition = new AppDefinition();
		sess.resetSession();
		sess.refreshNeeded = true;

		return true;
	}
}
