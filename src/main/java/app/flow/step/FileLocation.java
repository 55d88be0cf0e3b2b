/*
 * A flow step that opens a chatbot dialog for a configured agent name and alias, then stores one
 * of three connector labels in the session token based on the dialog result. load fills the
 * connectors, agent name and alias, the input attribute map and the continue-chat flag from
 * "prop:value" fields. execute hands that state to the dialog, so load has to run first. render
 * reports a missing agent name or alias as error text.
 */
package app.flow.step;

import app.engine.AppDefinition;
import app.engine.StringPair;
import app.marker.Messages;
import app.login.ClientSession;
import app.util.Services;
import app.util.StringUtils;
import com.brinetia.mobileclient.ui.chatbot.ChatbotTurn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FileLocation extends FlowItem {

	/**
	 * The three connectors are set only by the "next", "cancel" and "errnext" fields; each stays
	 * null when its field is absent.
	 */
	private StringPair nextConnector;
	private StringPair cancelConnector;
	private StringPair errorConnector;
	private StringBuilder errorText = new StringBuilder();
	private String agentName = null;
	private String agentAlias = null;
	private boolean continueChat = false;
	/**
	 * Filled by the "inp" field as name to unquoted value, and passed to the dialog as its
	 * attributes.
	 */
	private HashMap<String, String> inputMap = new HashMap<String, String>();

	public FileLocation(String itemId, String itemName) {
		super(itemId, itemName);
	}

	@Override
	public String getTypeName() {
		return "ChatBot";
	}
	
	/**
	 * Yields an empty string instead of a label when no connector was loaded; the next two getters
	 * work the same way.
	 */
	private String getCancelTarget() {
		return this.cancelConnector == null ? "" : this.cancelConnector.label;
	}

	private String getNextTarget() {
		return this.nextConnector == null ? "" : this.nextConnector.label;
	}

	private String getErrorTarget() {
		return this.errorConnector == null ? "" : this.errorConnector.label;
	}

	/**
	 * Rejects every field list without looking at it.
	 */
	@Override
	public boolean validate(ClientSession session, ArrayList<String> fields) {
		return false;
	}

	@Override
	public boolean execute(ClientSession session, AppDefinition appDef) {
		
		ChatbotTurn ctt = new ChatbotTurn(this.agentName, this.agentAlias);
		ctt.setAttributes(inputMap);
		ctt.setSelected(continueChat);
		// Dialog result 1 routes to the error target and 2 to the cancel target; any other value,
		// 0 included, goes to the next target.
		int r = session.showDialog(ctt);
		
		if(r==1){
			session.clientState.token = getErrorTarget();
		}else if (r==2){
			session.clientState.token = getCancelTarget();
			
		}else{
			session.clientState.token = getNextTarget();
		}
	
		return true;
	}

	@Override
	public boolean load(ClientSession session, ArrayList<String> fields) {

		boolean success = false;

		try {

			for (int i = 0; i < fields.size(); i++) {

				String field = fields.get(i);
				int p = field.indexOf(':');

				// Skips fields with no colon, an empty property (":x") or an empty value ("an:"),
				// so such fields leave the current value unchanged.
				if (p < 1 || p == field.length() - 1) {
					continue;
				}

				// Property names match case-insensitively: "AN:Bob" sets the agent name to "Bob".
				String prop = field.substring(0, p).toLowerCase(Locale.US);
				String value = field.substring(p + 1);

				if (prop.equals("next")) {
					nextConnector = FlowItem.parseConnector(value, "NextConnector");
				} else if (prop.equals("cancel")) {
					cancelConnector = FlowItem.parseConnector(value, "CancelConnector");
				} else if (prop.equals("errnext")) {
					errorConnector = FlowItem.parseConnector(value, "OnErrorConnector");
				} else if (prop.equals("an")) {
					agentName = value;
				} else if (prop.equals("aa")) {
					agentAlias = value;
				} else if (prop.equals("inp")) {

					ArrayList<String> inParams = new ArrayList<String>();
					
					try {
						// A split failure is only logged; inParams stays empty, so no inputs are
						// added and loading goes on.
						inParams = AppDefinition.splitFields(value, ';');
					} catch (Exception e) {

						Services.fileOptions.logError(1, "Error parsing input info", e);
						
					}

					for (String param : inParams) {

						int pTilde = param.indexOf('~');
						// Each entry must be name~value, with a non-empty name and at least three
						// characters after the tilde. "k~abc" passes (tilde at 1, limit 1), while
						// "k~ab" fails (1 > 0). A failure ends the whole load with false, and the
						// fields read before it stay applied.
						if (pTilde < 1 || pTilde > param.length() - 4) {

							session.addErrorLine(StringUtils.formatString(Messages.lookup(0, "InvalidFormatForInput"), getLabel()));
							return false;

						}

						String inputPropName = param.substring(0, pTilde);
						String inputPropValue = AppDefinition.unquote(param.substring(pTilde + 1));

						// A repeated input name overwrites the earlier value.
						inputMap.put(inputPropName, inputPropValue);
					}

				} else if (prop.equals("cc")) {
					continueChat = AppDefinition.parseYesNo(value, false);
				}
			}

			success = true;

		} catch (Exception e) {
			session.addErrorLine(e.getMessage());
			String[] args = new String[] { getTypeName(), getLabel() };
			session.addErrorLine(StringUtils.format(Messages.lookup(0, "LoadingItem2Param"), args));
		}

		return success;

	}

	@Override
	public String render(AppDefinition appDef, String context, String location, int subroutine) {

		StringBuilder errors = new StringBuilder();
		
		// Each missing value adds one line; an empty return means both are set.
		if (StringUtils.isEmpty(this.agentName)) {
			AppDefinition.appendLine(errors, StringUtils.formatString(Messages.lookup(0, "ChatBotAgentNameEmpty"), getTypeName()));
		}

		if (StringUtils.isEmpty(this.agentAlias)) {
			AppDefinition.appendLine(errors, StringUtils.formatString(Messages.lookup(0, "ChatBotAgentAliasEmpty"), getTypeName()));
		}

		return errors.toString();
	}

	@Override
	protected String getDetail() {
		return errorText.toString();
	}

}
