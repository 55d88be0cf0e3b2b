/*
 * Builds the payload that asks the server for platform data, sending a platform name.
 */
package app.comm.status;

public final class PlatformsRequest extends MessageRequest {
	/**
	 * The constructor always replaces this empty default, even with null.
	 */
	private String platformName = "";
	
	public PlatformsRequest(RequestContext context, String platformName) {
		super(MessageType2.GetPlatforms, context, false);
		this.platformName = platformName;
	}
	
	@Override
	protected String buildPayload() {
		StringBuilder stringBuffer = new StringBuilder();
		try {
			this.appendValue("", platformName, stringBuffer);
			
			return stringBuffer.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
