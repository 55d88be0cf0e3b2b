/*
 * Lists the three outcomes a logon attempt can report to its caller.
 */
package app.login;

public enum LogonResult {

	LOGON_FAILED, LOGON_SUCCEEDED, LOGON_REQUIRES_INSTANCE_SELECTION

}
