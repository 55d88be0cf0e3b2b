/*
 * Builds the payload that marks a notification for a user with a result value, closed by a record
 * separator.
 */
package app.comm.status;

public class MarkNotificationRequest extends MessageRequest {
	// constructor parameters
	private String notificationId;
	private String userId;
	private String result;
	
	public MarkNotificationRequest(RequestContext context, String notificationId, String userId, String result) {
		super(MessageType2.MarkNotification, context, true);
		this.notificationId = notificationId;
		this.userId = userId;
		this.result = result;
	}

	@Override
	protected String buildPayload() {
		// This local variable shadows the result field, so the field must be read as this.result
		// below.
		StringBuilder result = new StringBuilder();
		try {
			// Append the data items to the string buffer.
			this.appendValue("", this.notificationId, result);
			this.appendValue("", this.userId, result);
			// This appends the result field into the local builder.
			this.appendValue("", this.result, result);
			result.append('\u001e');
			return result.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
