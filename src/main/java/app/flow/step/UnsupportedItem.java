/*
 * Base class for flow steps the client cannot run. Subclasses supply only the error message. load
 * reads an optional "unsup" connector and a "next" connector. execute routes to the unsup
 * connector when it has a label, and otherwise reports getUnsupportedMessage and fails. render
 * checks the unsup reference only when one was loaded.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.StringUtils;
import java.util.ArrayList;

public abstract class UnsupportedItem extends FlowItem {
	/**
	 * Set to true once an "unsup" entry is loaded, and it gates the reference check in render.
	 */
	private boolean unsupported;
	private StringPair unsupportedConnector;
	private StringPair nextConnector;

	public UnsupportedItem(String itemId, String itemName) {
		super(itemId, itemName);
		unsupported = false;
	}

	private String getNextName() {
		return nextConnector == null ? "" : nextConnector.label;
	}

	private String getUnsupportedName() {
		return unsupportedConnector == null ? "" : unsupportedConnector.label;
	}

	@Override
	public boolean execute(ClientSession sess, AppDefinition app) {
		// With no unsup connector, or one whose label is empty, execute reports the subclass
		// message and returns false.
		if (StringUtils.isEmpty(getUnsupportedName())) {
			sess.addErrorLine(getUnsupportedMessage());
			return false;
		}
		sess.clientState.token = getUnsupportedName();
		return true;
	}

	@Override
	public boolean load(ClientSession sess, ArrayList<String> data) {
		try {
			for (int ii=0; ii<data.size(); ii++) {
				String item = data.get(ii);
				int sep = item.indexOf(':');
				// Malformed entries are skipped silently here, so they do not fail the load.
				if (sep >= 1 && sep != item.length() - 1) {
					String param = item.substring(0,sep).toLowerCase();
					String value = item.substring(sep+1);
					if (param.equals("unsup")) {
						unsupportedConnector = parseConnector(value, "UnsupportedConnector");
						unsupported = true;
					}
					else if (param.equals("next"))
						nextConnector = parseConnector(value, "NextConnector");
				}
			}
			return true;
		} catch (Exception ex) {
			sess.addErrorLine(ex.getMessage());
			String[] parms = {getTypeName(), getLabel()};
			sess.addErrorLine(StringUtils.format(Messages.getMessage(0, "LoadingItem2Param"), parms));
			return false;
		}
	}

	/**
	 * Supplies the error text execute reports when there is no unsupported connector to follow.
	 */
	public abstract String getUnsupportedMessage();

	@Override
	public String getDetail() {
		return "";
	}

	@Override
	public String render(AppDefinition app, String context, String location, int subroutine) {
		StringBuilder rslt = new StringBuilder();
		String desc = getName();
		// This check runs only once an "unsup" entry was loaded.
		if (unsupported)
			AppDefinition.validateItemReference(app, rslt, context, location, getTypeName(), desc, getUnsupportedName(), Messages.getMessage("NextItem_Unsupported"), subroutine);
		return rslt.toString();
	}

	@Override
	public boolean validate(ClientSession sess, ArrayList<String> data) {
		return true;
	}

}
