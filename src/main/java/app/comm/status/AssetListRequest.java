package app.comm.status;

public final class AssetListRequest extends MessageRequest {	
	private String appId;
	public AssetListRequest(RequestContext context,  String appId, boolean legacy) {
		super(legacy ? MessageType2.GetAssetListForScriptOld : MessageType2.GetAssetListForApp, context, false);
		this.appId = appId;
	}
	
	/* 
	 * this message retrieves the asset list of an application from the server
	 */
	@Override
	protected String buildPayload() {
		StringBuilder builder = new StringBuilder();
		this.appendValue("", this.appId, builder);
		return builder.toString();
	}
}
