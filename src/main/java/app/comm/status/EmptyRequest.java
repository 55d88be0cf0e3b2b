package app.comm.status;

public final class EmptyRequest extends MessageRequest {	
	public EmptyRequest(MessageType2 messageType, boolean adornEnvironment, RequestContext context) {
		super(messageType, adornEnvironment, context, false);
	}
	
	@Override
	protected String buildPayload() {
		return null;
	}
	
}
