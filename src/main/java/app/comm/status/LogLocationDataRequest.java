package app.comm.status;

/**
 * LogLocationData message holds location data that needs to be logged
 */
public final class LogLocationDataRequest extends MessageRequest {	
	public String text;

	public LogLocationDataRequest(RequestContext context, String text) {
		super(MessageType2.LogLocationData, context, false);
		this.text = text;
	}
	
	@Override
	protected String buildPayload() {
		StringBuffer stringBuffer = new StringBuffer();
		
		try {
			// Append the location data text to the string buffer.
			stringBuffer.append(text);
			stringBuffer.append('\u001e');
			System.out.println("Prepared data  = "+stringBuffer);
			return stringBuffer.toString();
			
		} catch (Exception e) {
			return null;
		}
		
	}
}
