package app.comm.status;

/**
 * Builds the payload for a server function call. A header of keyed and unkeyed values comes first,
 * then a record separator, then the caller's payload text, then a closing separator.
 */
public final class FunctionCallRequest extends MessageRequest {
	private String environment, userName, roleId, deviceId, elementId;
	private String transactionGroup, utcTime, fclockTime, payload;
	private String timeReference;

	public FunctionCallRequest(RequestContext context, String environment, String userName, String deviceId, String roleId, String elementId, String transactionGroup, 
			String utcTime, String fclockTime, String payload, String timeReference) {
		super(MessageType2.FunctionCall, context, true);
		this.environment = environment;
		this.userName = userName;
		this.deviceId = deviceId;
		this.roleId = roleId;
		this.elementId = elementId;
		this.transactionGroup = transactionGroup;
		this.utcTime = utcTime;
		this.fclockTime = fclockTime;
		this.payload = payload;
		this.timeReference = timeReference;
	}
	/**
	 * Return text buffer for sending
	 */
	@Override
	protected String buildPayload() {
		StringBuilder stringBuffer = new StringBuilder();
		try {
			// Append the data items to the string buffer.
			this.appendValue("ENV", this.environment, stringBuffer);
			// The user name, device id and role id are positional with empty keys, so their order
			// must match what the server expects.
			this.appendValue("", this.userName, stringBuffer);
			this.appendValue("", this.deviceId, stringBuffer);
			this.appendValue("", this.roleId, stringBuffer);
			this.appendValue("ELEM", this.elementId, stringBuffer);
			this.appendValue("UTCT", this.utcTime, stringBuffer);
			this.appendValue("FCLOCT", this.fclockTime, stringBuffer);
			this.appendValue("TRAG", this.transactionGroup, stringBuffer);
			this.appendValue("TREF", this.timeReference, stringBuffer);
			// break the line for the record content
			stringBuffer.append('\u001e');
			// The payload is appended directly rather than through appendValue; a null payload is
			// written as the text "null" by StringBuilder.
			stringBuffer.append(this.payload);
			// end the line
			stringBuffer.append('\u001e');
			return stringBuffer.toString();
		} catch (Exception e) {
			// Any exception while building makes this return null instead of a partial payload.
			return null;
		}
	}
}
