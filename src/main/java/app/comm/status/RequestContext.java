package app.comm.status;

/**
 * What a request takes from the client that sends it: the values of its header fields.
 */
public interface RequestContext {
	String getAuthToken();

	String getSessionKey();

	String getUserName();

	String getDeviceSerial();

	String getRequestPayload();

	String getClientVersion();

	String getLogOnName();

	String getRequestStamp();
}
