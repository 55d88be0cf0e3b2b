/*
 * Builds the payload that asks the server for one asset by id; the legacy flag picks the old
 * script message type instead of the app one.
 */
package app.comm.status;

public final class AssetForAppRequest extends MessageRequest {	
	private String assetId;
	public AssetForAppRequest(RequestContext context, String assetId, boolean legacy) {
		super(legacy ? MessageType2.GetAssetForScriptOld : MessageType2.GetAssetForApp, context, true);
		this.assetId = assetId;
	}
	
	/* 
	 * this message retrieves an asset from the server
	 */
	@Override
	protected String buildPayload() {
		StringBuilder builder = new StringBuilder();
		this.appendValue("", this.assetId, builder);
		return builder.toString();
	}
}
