/*
 * Builds a password change payload carrying the old and the new password.
 */
package app.comm.status;

public final class ChangePasswordRequest extends MessageRequest {
	private String oldPassword;
	private String newPassword;
	
	public ChangePasswordRequest(RequestContext context, String oldPassword, String newPassword) {
		super(MessageType2.UserChangePassword, context, false);
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
	}
	
	@Override
	protected String buildPayload() {
		StringBuilder builder = new StringBuilder();
		
		// The server reads these values by position, so the old password must precede the new one.
		this.appendValue("", this.oldPassword, builder);
		this.appendValue("", this.newPassword, builder);
		// A record separator closes the payload after both values.
		builder.append('\u001e');
		return builder.toString();
	}
}
