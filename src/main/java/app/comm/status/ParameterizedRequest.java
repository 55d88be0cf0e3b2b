/*
 * A base class for requests that share a layout: the subclass body, then the environment, up to
 * five positional parameters and optional key/value extras.
 */
package app.comm.status;

import java.util.Map;

public abstract class ParameterizedRequest extends MessageRequest {
	private String firstValue;
	private String secondValue;
	private String thirdValue;
	private String fourthValue;
	private String fifthValue;
	
	protected Map<String, String> extras;
	private String environment;

	public ParameterizedRequest(MessageType2 messageType, RequestContext context, String environment, String[] parameters, Map<String, String> extras) {
		super(messageType, context, true);
		this.extras = extras;
		this.environment = environment;
		
		if (parameters != null) {
			// Only the first five parameters are kept; with seven, indices 0 to 4 are stored, and
			// with two, the last three fields stay null.
			int max = Math.min(5, parameters.length);
			for (int i = 0; i < max; i++) {
				this.setParameter(i, parameters[i]);
			}
		}
	}
	
	/**
	 * An index outside 0 to 4 matches no case and changes nothing.
	 */
	private void setParameter(int parameterIndex, String parameterValue) {
		switch (parameterIndex) {
			case 0:
				this.firstValue = parameterValue;
			break;
			case 1:
				this.secondValue = parameterValue;
			break;
			case 2:
				this.thirdValue = parameterValue;
			break;
			case 3:
				this.fourthValue = parameterValue;
			break;
			case 4:
				this.fifthValue = parameterValue;
			break;
		}
	}
	
	/**
	 * Subclasses write their type-specific values here, and these come before the shared values.
	 */
	protected abstract void appendBody(StringBuilder builder);
	
	private void appendExtras(StringBuilder builder) {
		// each extra is written as ^key~"value"|
		for (Map.Entry<String, String> entry: extras.entrySet()) {
			builder.append("");
			builder.append('^');
			
			builder.append(entry.getKey());
			builder.append('~');
			builder.append("\"" + entry.getValue() + "\"");
			
			builder.append('|');
		}
	}
	
	@Override
	protected String buildPayload() {
		StringBuilder builder = new StringBuilder();
		
		/* 
		 * the first body is specific to the packet type
		 */
		this.appendBody(builder);
		
		/* 
		 * the next values are the environment and the shared parameters
		 */
		this.appendValue("ENV", this.environment, builder);
		// Unset parameters are still passed as null, so all five positions are always written.
		this.appendValue("", this.firstValue, builder);
		this.appendValue("", this.secondValue, builder);
		this.appendValue("", this.thirdValue, builder);
		this.appendValue("", this.fourthValue, builder);
		this.appendValue("", this.fifthValue, builder);
		
		/* 
		 * the extras come last
		 */
		if (extras != null) {
			this.appendExtras(builder);
		}
		
		return builder.toString();
	}
}
