/*
 * Builds the payload that asks the server for a help URL, sending the given URL under the "URL"
 * key.
 */
package app.comm.status;

public class HelpUrlRequest extends MessageRequest {
	
	private String url;
	
	public HelpUrlRequest(RequestContext context, String url) {
		// Uses the two-argument superclass constructor, unlike most requests here.
		super(MessageType2.GetHelpURL, context);
		this.url = url;
	}
	
	@Override
	protected String buildPayload() {
		StringBuilder builder = new StringBuilder();
		this.appendValue("URL", this.url, builder);
		return builder.toString();
	}
}
