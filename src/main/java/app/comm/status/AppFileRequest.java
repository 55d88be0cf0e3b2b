/*
 * Builds the payload that asks the server for one application file by name; the legacy flag picks
 * the old script message type instead of the app one.
 */
package app.comm.status;

public final class AppFileRequest extends MessageRequest {	
	private String name;
	public AppFileRequest(RequestContext context,  String name, boolean legacy) {
		super(legacy ? MessageType2.GetScriptFileOld : MessageType2.GetAppFile, context, false);
		this.name = name;
	}
	
	/* 
	 * this message retrieves an application file from the server
	 */
	@Override
	protected String buildPayload() {
		StringBuilder builder = new StringBuilder();
		this.appendValue("", this.name, builder);
		return builder.toString();
	}
}
