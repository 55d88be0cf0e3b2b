/*
 * Builds the logon payload and maps the server's single-character logon error codes to
 * ServerStatus values.
 */
package app.comm.status;

public final class LogOnRequest extends MessageRequest {
	private String credentials;
	private String userName;
	private String token;
	
	public enum LogOnError {
		UserAccountLocked('1', ServerStatus.UserAccountLocked),
		PasswordExpired('2', ServerStatus.UserPasswordExpired),
		UserIdInvalid('3', ServerStatus.InvalidUserID),
		PasswordInvalid('4', ServerStatus.UserBadPassword),
		/**
		 * A data source error is reported with the same status as an invalid user id.
		 */
		ErrorAccessingDataSource('5', ServerStatus.InvalidUserID);
		
		private char code;
		private ServerStatus error;
		
		private LogOnError(char code, ServerStatus error) {
			this.code = code;
			this.error = error;
		}
		
		/**
		 * A linear scan over the values; an unknown code such as '9' falls back to UserIdInvalid,
		 * which gives InvalidUserID.
		 */
		public static LogOnError fromCode(char code) {
			LogOnError error = UserIdInvalid;
			for (LogOnError e : values()) {
				if (e.code == code) {
					error = e;
					break;
				}
			}
			return error;
		}
		
		public ServerStatus getError() {
			return this.error;
		}
	}
	
	public LogOnRequest(RequestContext context, String userName, String token, String credentials) {
		super(MessageType2.UserLogOn, true, context, false);
		
		this.userName = userName;
		this.credentials = credentials;
		this.token = token;		
	}
	
	@Override
	protected String buildPayload() {
		StringBuilder builder = new StringBuilder();
		
		// the user name is only sent when there is no token
		if (this.token == null) {
			this.appendValue("", this.userName, builder);
		}
		// A null value is left out entirely, so with a token and no credentials the payload is
		// just the record separator.
		if (this.credentials != null) {
			this.appendValue("", this.credentials, builder);
		}
		builder.append('\u001e');
		return builder.toString();
	}
}
