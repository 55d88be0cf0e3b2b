/*
 * Builds the payload that sends a notification to a recipient. The subject, message, application,
 * environment, record type and parameters go under their own keys, while the urgency flag and the
 * silent value are written unkeyed, and a record separator closes the payload.
 */
package app.comm.status;

public class NotificationRequest extends MessageRequest {
	// constructor parameters
	private String recipientId;
	private String subject;
	private String message;
	private boolean isUrgent;
	private String application;
	private String silent;
	private String environment;
	private String recordType;
	private String parameters;
	
	public NotificationRequest(RequestContext context, String recipientId, String subject, String message, boolean isUrgent, String application, 
		String silent, String environment, String recordType, String parameters) {
		super(MessageType2.SendNotification, context, true);
		this.recipientId = recipientId;
		this.subject = subject;
		this.message = message;
		this.isUrgent = isUrgent;
		this.application = application;
		this.silent = silent;
		this.environment = environment;
		this.recordType = recordType;
		this.parameters = parameters;
	}
	
	@Override
	protected String buildPayload() {
		StringBuilder result = new StringBuilder();
		try {
			// Append the data items to the string buffer.
			this.appendValue("RECID", this.recipientId, result);
			this.appendValue("SUBJ", this.subject, result);
			this.appendValue("MSG", this.message, result);
			// The boolean urgency is written through appendFlag rather than as a string value.
			this.appendFlag("", this.isUrgent, result);
			this.appendValue("APP", this.application, result);
			// The silent value is a string taken as given, written with an empty key.
			this.appendValue("", this.silent, result);
			this.appendValue("ENV", this.environment, result);
			this.appendValue("RECTYPE", this.recordType, result);
			this.appendValue("PARMS", this.parameters, result);
			result.append('\u001e');
			return result.toString();
		} catch (Exception e) {
			// Any exception while building makes this return null instead of a partial payload.
			return null;
		}
	}

}
