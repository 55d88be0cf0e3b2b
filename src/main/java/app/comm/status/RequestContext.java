package app.comm.status;

/**
 * What a request takes from the client that sends it: the values of its header fields.
 */
public interface RequestContext {
	String getAuthToken();

	String getSessionKey();

	String getUserName();

	String getOrgId();

	String getPlatformId();

	String getClientVersion();

	String getLogOnName();

	String getLanguageCode();
}
