package app.comm.status;

/**
 * Enumeration of protocol message types used in communication with backend servers.
 * <p>
 * This enum represents the different types of messages that can be exchanged
 * with the server, including authentication, file downloads, function calls,
 * and various administrative operations. Each message type has an associated
 * string representation used in the protocol.
 * </p>
 */
public enum MessageType2 {
	/** Ping UTC time message type. */
	PingUTC("PingUTC"),
	/** Download message type. */
	Download("Download"),
	/** Function call message type. */
	FunctionCall("FunctionCall"),
	/** User logon message type. */
	UserLogOn("UserLogOn"),
	/** User change password message type. */
	UserChangePassword("UserChangePassword"),
	/** Get user file message type. */
	GetUserFile("GetUserFile"),
	/** Get user file date/time message type. */
	GetUserFileDateTime("GetUserFileDateTime"),
	/** Get device file message type. */
	GetDeviceFile("GetDeviceFile"),
	/** Get device file date/time message type. */
	GetDeviceFileDateTime("GetDeviceFileDateTime"),
	/** Get roles file message type. */
	GetRolesFile("GetRolesFile"),
	/** Get roles file date/time message type. */
	GetRolesFileDateTime("GetRolesFileDateTime"),
	/** Get language main file message type. */
	GetLangMainFile("GetLangMainFile"),
	/** Get language main file date/time message type. */
	GetLangMainFileDateTime("GetLangMainFileDateTime"),
	/** Get language user file message type. */
	GetLangUserFile("GetLangUserFile"),
	/** Get language user file date/time message type. */
	GetLangUserFileDateTime("GetLangUserFileDateTime"),
	/** Server connection message type. */
	Connect("Connect"),
	/** Terminate user message type. */
	TerminateUser("TerminateUser"),
	/** Unknown message type placeholder. */
	UnknownMessageType("UnknownMessageType"),
	/** Unhandled message type placeholder. */
	UnhandledMessageType("UnhandledMessageType"),
	/** Electronic signature message type. */
	ElectronicSignature("ElectronicSignature"),
	/** Log off user message type. */
	LogOffUser("LogOffUser"),
	/** Output message type. */
	Output("Output"),
	/** Get application file message type. */
	GetAppFile("GetAppFile"),
	/** Get configuration values message type. */
	GetConfigValues("GetConfigValues"),
	/** Get decision table file message type. */
	GetDecisionTableFile("GetDecisionTableFile"),
	/** Get global config elements message type. */
	GetGlobalConfigElements("GetGlobalConfigElements"),
	/** Get application list message type. */
	GetAppList("GetAppList"),
	/** Request database sync message type. */
	RequestDatabaseSync("RequestDatabaseSync"),
	/** Request table update message type. */
	RequestTableUpdate("RequestTableUpdate"),
	/** Request full update message type. */
	RequestFullUpdate("RequestFullUpdate"),
	/** Get environment list message type. */
	GetEnvironmentList("GetEnvironmentList"),
	/** Signature capture message type. */
	SignatureCapture("SignatureCapture"),
	/** Send email message type. */
	SendEmail("SendEmail"),
	/** Get asset list for application message type. */
	GetAssetListForApp("GetAssetListForApp"),
	/** Get asset for application message type. */
	GetAssetForApp("GetAssetForApp"),
	/** Get security profile message type. */
	GetSecurityProfile("GetSecurityProfile"),
	/** Get security profile date/time message type. */
	GetSecurityProfileDateTime("GetSecurityProfileDateTime"),
	/** Get specified file message type. */
	GetSpecifiedFile("GetSpecifiedFile"),
	/** Get specified file date/time message type. */
	GetSpecifiedFileDateTime("GetSpecifiedFileDateTime"),
	/** Send file to server message type. */
	SendFileToServer("SendFileToServer"),
	/** Get platforms message type. */
	GetPlatforms("GetPlatforms"),
	/** Table columns message type. */
	TableColumns("TableColumns"),
	/** Get organizational unit file message type. */
	GetOrgUnitFile("GetOrgUnitFile"),
	/** Get organizational unit file date/time message type. */
	GetOrgUnitFileDateTime("GetOrgUnitFileDateTime"),
	/** Log payment transaction message type. */
	LogPaymentTransaction("LogPaymentTransaction"),
	/** Log location data message type. */
	LogLocationData("LogLocationData"),
	/** Log platform metrics message type. */
	LogPlatformMetrics("LogPlatformMetrics"),
	/** Get configuration file message type. */
	GetConfigFile("GetConfigFile"),
	/** Get configuration file date/time message type. */
	GetConfigFileDateTime("GetConfigFileDateTime"),
	/** Legacy get script file message type. */
	GetScriptFileOld("GetScriptFile"),
	/** Legacy get script list message type. */
	GetScriptListOld("GetScriptList"),
	/** Legacy get asset list for script message type. */
	GetAssetListForScriptOld("GetAssetListForScript"),
	/** Legacy get asset for script message type. */
	GetAssetForScriptOld("GetAssetForScript"),
	/** Send notification message type. */
	SendNotification("SendNotification"),
	/** Mark notification message type. */
	MarkNotification("MarkNotification"),
	/** Get notification list message type. */
	GetNotificationList("GetNotificationList"),
	/** Get notification message type. */
	GetNotification("GetNotification"),
	/** Notification registration message type. */
	NotificationRegistration("NotificationRegistration"),
	/** Server version message type. */
	ServerVersion("ServerVersion"),
	/** Acknowledgement message type. */
	Acknowledgement(""),
	/** Update server table message type. */
	UpdateServerTable("UpdateServerTable"),
	/** Get one-time DOMO tokens message type. */
	GetOneTimeDOMOTokens("GetOneTimeDOMOTokens"),
	/** Get help URL message type. */
	GetHelpURL("GetHelpUrl"),
	/** Get OKTA settings by user ID message type. */
	GetOktasettingsByUserId("GetOktasettingsByUserId"),
	/** Next world refresh tokens message type. */
	NextWorldRefreshTokens("NextworldRefreshTokens")
	;
	
	private String value;
	
	/**
	 * Constructs a MessageType with the specified string value.
	 *
	 * @param value The string representation of this message type used in the protocol
	 */
	private MessageType2(String value) {
		this.value = value;
	}
	
	/**
	 * Returns the string representation of this message type.
	 * <p>
	 * This value is used in the protocol when the message type needs to be
	 * transmitted as text.
	 * </p>
	 *
	 * @return The message type string
	 */
	public String getValue() {
		return value;
	}
}
