package app.flow.step;

import app.engine.AppDefinition;
import app.login.ClientSession;

/**
 * A flow parameter with a data type, a required flag and an optional default value kept as its
 * value. It renders no errors, and execute stores getDisplayText in the session token; here that
 * is an empty string, and subclasses can override it.
 */
public class ParameterItem extends VariableItem {

	public boolean required = false;
	private String value;
	
	public ParameterItem(String itemId, String itemName, int parameterDetailType, boolean required) {
		super(itemId, itemName);
		
		this.dataType = parameterDetailType;
		this.required = required;
		
	}
	
	public ParameterItem(String itemId, String itemName, int parameterDetailType, boolean required, String defaultValue) {
		super(itemId, itemName);
		
		this.dataType = parameterDetailType;
		this.required = required;
		this.value = defaultValue;
		
	}
	
	@Override
	public String getTypeName() {
		return getKind();
	}
	
	protected String getDisplayText() {
		return "";
	}
	

	public static String getKind() {
		return "Parameter";
	}
	
	@Override
	public String render(AppDefinition appDef, String context, String location, int subroutine) {
		return "";
	}
	
	
	@Override
	public boolean execute(ClientSession session, AppDefinition appDef) {
		session.clientState.token = getDisplayText();
		return true;
	}
	
	
	/**
	 * Returns the default value, or null when the constructor without a default was used.
	 */
	public String getNextLabel() {
		return value;
	}

	
	
}
