/*
 * Flow step that does its work only in execute, since validate, load and render accept any input
 * and produce nothing. execute evaluates the formula of each required application parameter and
 * stores the result in the session's client-state properties under the parameter's label. It then
 * either marks the client connected or hands the flow to the application's start item.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.formula.FormulaParser;
import app.login.ClientSession;
import app.marker.Messages;
import app.util.ItemHolder;
import app.util.StringUtils;

import java.util.ArrayList;

/** 
 * Class maintains details of business rule specification.
 */

public class BusinessRuleAction extends FlowItem {
	
	private String description;
	
	public BusinessRuleAction(String itemId, String itemName) {
		super(itemId, itemName);
		this.description = "";
	}
	
	@Override
	protected String getDetail() { return(this.description); }
	
	@Override
	public boolean validate(ClientSession session, ArrayList<String> lines) {
		return true;
	}
	
	@Override
	public boolean load(ClientSession session, ArrayList<String> lines) {
		return true;
	}
	
	@Override
	public String render(AppDefinition application, String context, String location, int subroutine) {
		StringBuilder buf = new StringBuilder();
		return buf.toString();
	}
	
	@Override
	public String getTypeName() {
		return "BusinessRule";
	}
		
	@Override
	public boolean execute(ClientSession session, AppDefinition app) {
		//assign values to the entry's parameters
		for (ParameterItem item : app.getParams()) {
			// Only required parameters that carry formula text in getNextLabel are evaluated, and
			// all others are left untouched.
			if (item.required && item.getNextLabel() != null) {
				//parse formula and execute it
				ItemHolder itemHolder = new ItemHolder();
				FormulaParser.parse(app, item.getNextLabel(), null, itemHolder);
				// A non-zero code stops the loop at the first failing parameter, and values stored
				// for earlier parameters stay in place.
				int rc = itemHolder.item.calculate(session);
				if (rc == 0) {
					// value type: 1 text, 2 number
					switch (item.dataType) {
						// A data type other than 1 or 2 matches no case, so nothing is stored for
						// that parameter.
						case 2:
							session.clientState.properties.put(item.getLabel(), itemHolder.item.getNumber());
							break;
						case 1:
							session.clientState.properties.put(item.getLabel(), itemHolder.item.getText());
							break;
					}
				} else {
					String[] prms = {item.getNextLabel()};
					session.addErrorLine(StringUtils.format(Messages.getMessage(0, "EvalParameterErr"), prms));
					return false;
				}
			}
		}
		// With no start item the client is flagged connected; otherwise the start item's id
		// becomes the token that picks the next step.
		if (StringUtils.isEmpty(app.startItemId))
			session.clientState.connected = true;
		else session.clientState.token = app.startItemId;
		return true;
	}
}
