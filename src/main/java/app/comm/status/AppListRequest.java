/*
 * Builds the payload that asks the server for its application list, keyed by a version tag or a
 * server id.
 */
package app.comm.status;

import app.util.StringUtils;

public final class AppListRequest extends MessageRequest {
	public AppListRequest(RequestContext context, boolean legacy) {
		super(legacy ? MessageType2.GetScriptListOld : MessageType2.GetAppList, context, false);
	}
	@Override
	protected String buildPayload() {
		StringBuilder builder = new StringBuilder();
		// A non-empty version tag is used as is; otherwise this yields an empty string, which the
		// next check replaces with the server id.
		String serverId = StringUtils.isEmpty(this.getVersionTag()) ?  "" : this.getVersionTag();
		if (StringUtils.isEmpty(serverId)) {
			serverId = this.getServerId();
		}
		this.appendValue("", serverId, builder);
		return builder.toString();
	}
}
