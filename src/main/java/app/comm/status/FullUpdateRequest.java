/*
 * Requests a full update: the body written here is the user id, and the parent then appends the
 * environment, the shared parameters and any extras.
 */
package app.comm.status;

import java.util.Locale;
import java.util.Map;

public final class FullUpdateRequest extends ParameterizedRequest {
	private String userId;
	private long sequence3;
	
	public FullUpdateRequest(RequestContext context, String environment, String userId, String[] parameters,  Map<String, String> extras) {
		super(MessageType2.RequestFullUpdate, context, environment, parameters, extras);
		this.userId = userId;
	}
	
	@Override
	protected void appendBody(StringBuilder builder) {
		// This runs first inside the parent's buildPayload, so the user id leads the payload.
		this.appendValue("", userId, builder);
		if (this.sequence3 > 0) {
			this.appendValue("", String.format(Locale.US, "", this.sequence3), builder);
		}
	}
}
