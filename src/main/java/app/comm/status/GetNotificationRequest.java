/*
 * Builds the payload that asks the server for one notification by id, closed by a record
 * separator.
 */
package app.comm.status;

public class GetNotificationRequest extends MessageRequest {
	private String notificationId;
	
	public GetNotificationRequest(RequestContext context, String notificationId) {
		super(MessageType2.GetNotification, context, false);
		this.notificationId = notificationId;
	}

	@Override
	protected String buildPayload() {
		StringBuilder result = new StringBuilder();
		try {
			// Append the data items to the string buffer.
			this.appendValue("", this.notificationId, result);
			result.append('\u001e');
			return result.toString();
		} catch (Exception e) {
			// Any exception while building makes this return null instead of a partial payload.
			return null;
		}
	}

}
