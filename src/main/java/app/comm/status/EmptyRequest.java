/*
 * Passes a caller-chosen message type and flag to the superclass; the request has no payload, so
 * buildPayload returns null.
 */
package app.comm.status;

public final class EmptyRequest extends MessageRequest {	
	public EmptyRequest(MessageType2 messageType, boolean passwordSent, RequestContext context) {
		super(messageType, passwordSent, context, false);
	}
	
	@Override
	protected String buildPayload() {
		return null;
	}
	
}
