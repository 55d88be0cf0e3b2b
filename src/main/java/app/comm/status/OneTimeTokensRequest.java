/*
 * Builds the payload that asks the server for a number of one-time tokens for a device.
 */
package app.comm.status;

public class OneTimeTokensRequest extends MessageRequest {

	private int count = 1;
	private String deviceId = null;
	
	public OneTimeTokensRequest(RequestContext context, int count, String deviceId) {
		super(MessageType2.GetOneTimeDOMOTokens, context);
		this.count = count;
		this.deviceId = deviceId;
	}

	@Override
	protected String buildPayload() {
		StringBuilder builder = new StringBuilder();
		this.appendValue("DID", this.deviceId, builder);
		// The count is written as decimal text, so 3 becomes "3", after the device id and before
		// the record separator.
		this.appendValue("", String.valueOf(this.count), builder);
		builder.append('\u001e');
		return builder.toString();
	}

}
