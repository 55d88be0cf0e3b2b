/*
 * Flow step that only forwards control: load reads the next connector from colon-separated lines,
 * and execute makes it the session token, while validate and render do nothing.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.login.ClientSession;

import java.util.ArrayList;

/** 
 * Class maintains details of business rule decision table specification.
 */

public class BusinessRuleDecisionTableAction extends FlowItem {
	
	private StringPair nextConnector;
	
	public BusinessRuleDecisionTableAction(String itemId, String itemName) {
		super(itemId, itemName);
	}
	
	@Override
	protected String getDetail() { return(null); }

	@Override
	public boolean validate(ClientSession session, ArrayList<String> lines) {
		return true;
	}
	
	@Override
	public boolean load(ClientSession session, ArrayList<String> lines)
	{
		int last = lines.size();
		for (int i = 0; i < last; i ++) {
			ArrayList<String> row = null;
			String fld = lines.get(i);
			
			try {
				// A line that splitFields cannot split leaves row null, so that line is skipped
				// instead of failing the whole load.
				row = AppDefinition.splitFields(fld, ':');
			} catch (Exception e) {
				// a line that cannot be split is skipped below
			}
			if (row == null || row.size() < 2) {
				continue;
			}
			String key = row.get(0);
			String value = row.get(1);
			
			// Only the "next" key is read, and a later "next" line overwrites an earlier one.
			if (key.equals("next")) {
				this.nextConnector = parseConnector(value, "NextConnector");
			}
		}
		return true;
	}

	@Override
	public String render(AppDefinition application, String context, String location, int subroutine) {
		return null;
	}
	
	/**
	 * An unset connector yields an empty label, so execute then sets an empty token.
	 */
	private String getNextConnector() { return(this.nextConnector == null ? "" : this.nextConnector.label); }
	
	@Override
	public String getTypeName() {
		return "BusinessRuleDecisionTable";
	}
			
	@Override
	public boolean execute(ClientSession session, AppDefinition app) {
		session.clientState.token = this.getNextConnector();
		return true;
	}
}
