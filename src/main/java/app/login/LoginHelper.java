package app.login;

import android.content.Intent;
import android.util.Log;

import app.marker.Messages;
import app.cache.list.SessionTracer;
import app.comm.status.ServerStatus;
import app.comm.status.StatusCategory;
import app.comm.status.StatusMessages;
import app.util.Services;
import app.util.StringUtils;
import app.device.CryptoHelper;
import app.setup.CustomAppResourceHandler;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.MCLogin;
import com.brinetia.mobileclient.screens.MCOktaLogin;

import java.util.ArrayList;

/**
 * Methods for implementing all steps of the login procedure.
 */
public class LoginHelper {

	/**
	 * Indicates whether or not caching is used when retrieving various items
	 * from the server
	 */
	private static boolean useCache;
	/**
	 * sessionToken stays empty until verifyLogonSuccess copies the logon user's token.
	 */
	private String userName, password, sessionToken, deviceId;
	private ClientSession session;

	/**
	 * Constructor for initializing a LoginHelper object
	 * 
	 * @param sn
	 *            Session class object that tracks state of the login session
	 * @param un
	 *            Username of the logged in user
	 * @param pw
	 *            Password for the logged in user
	 * @param devID
	 *            Unique identifier for the user's device
	 */
	public LoginHelper(ClientSession sn, String un, String pw, String devID) {

		Log.d("LoginAuthHelper", "Inside LoginAuthHelper Constructor");
		session = sn;
		userName = un;
		// A null password becomes "", so later login and validation calls never receive null.
		if (pw == null)
			pw = "";
		password = pw;
		sessionToken = new String();
		deviceId = devID;
	}

	/**
	 * Tries to connect to the server
	 * 
	 * @throws LoginException
	 *             Message stating issue
	 */
	private void connectServer() throws LoginException {

		// Connect to server
		ServerStatus retVal;
		if (session.isCommEnabled()) {
			StringBuilder msgTemp = new StringBuilder();
			retVal = session.pingUtc(userName, true, true, msgTemp);
			// A duplicate licensed user fails at once, with no retry against another server.
			if (retVal == ServerStatus.DuplicateLicensedUser)
				throw new LoginException(Messages.getText(retVal.getMessageKey())); // duplicate
																				// user
			else if (retVal == ServerStatus.ServerError && session.configStore.getLastInstance().length() > 0 && !CustomAppResourceHandler.isAnonymous(userName)) {
				// try to connect once again with the default server
				session.configStore.setLastInstance("");
				// Clearing the configured server is saved to config before the single retry
				// against the default server. The configured server is therefore lost even if the
				// retry fails too.
				session.configStore.save();
				// The builder is reset so the retry's message does not carry text from the first
				// attempt.
				msgTemp.setLength(0);
				retVal = session.pingUtc(userName, true, true, msgTemp);
			}
			// A rejection throws. CannotConnect and CommTimeOut do not; they switch the session to
			// offline so login can go on with local files.
			checkMessageRejected(retVal, msgTemp);
			// error means server is not available!
			if ((retVal == ServerStatus.CannotConnect)
					|| (retVal == ServerStatus.CommTimeOut))
				session.offline = true;

			Log.d("LoginAuthHelper", "Connected to 8.0 server");
		} else
			session.offline = true;
	}

	/**
	 * Validates data
	 * @throws LoginException happens if the verification falied
	 */
	private void validateSetup() throws LoginException {

		validateSessionState();
		verifyWorkFiles();

		// An anonymous user allowed by the device info skips the local user-store check.
		if (AppMain.deviceInfo.allowsAnonymousLogin()
				&& CustomAppResourceHandler.isAnonymous(userName))
			return;

		// A non-standard auth mode needs a local user store with data, because offline login reads
		// users from it.
		if (session.securityProfile.securityMode != AuthMode.Standard
				&& (session.getUserDataCache() == null || !session.getUserDataCache().hasEntries()))
			throw new LoginException(
					Messages.getTextOrDefault("MC_No_Workfiles_Comm_Disabled",
							"Advanced user data not found.  Communication could not be established with the server."));
	}

	private void loadConfigFile() throws LoginException {

		Log.d("LoginAuthHelper", "Inside getConfigFile");
		if (!session.offline) {
			StringBuilder msgTemp = new StringBuilder();
			ServerStatus retVal = session
					.fetchFromConfigProfile(sessionToken, useCache, msgTemp);
			checkMessageRejected(retVal, msgTemp);
		}
	}

	private void loadDevicesFile() throws LoginException {

		Log.d("LoginAuthHelper", "Inside getDevicesFile");
		if (!session.offline) {
			StringBuilder msgTemp = new StringBuilder();
			ServerStatus retVal = session.fetchFromDeviceCache(sessionToken, useCache, msgTemp);
			checkMessageRejected(retVal, msgTemp);
		}
	}

	private void loadOrgUnitsFile() throws LoginException {

		Log.d("LoginAuthHelper", "Inside getOrgUnitsFile");
		if (!session.offline) {
			StringBuilder msgTemp = new StringBuilder();
			ServerStatus retVal = session.fetchFromOrgUnitFile(sessionToken, useCache, msgTemp);
			checkMessageRejected(retVal, msgTemp);
		}
	}

	private void loadSecurityFile() throws LoginException {

		Log.d("LoginAuthHelper", "Inside getSecurityFile");
		if (!session.offline) {
			StringBuilder msgTemp = new StringBuilder();
			ServerStatus retVal = session.fetchFromSecurityProfile(sessionToken, useCache,
					msgTemp);
			checkMessageRejected(retVal, msgTemp);
		}

		// The checks run after the download, so freshly loaded data is what gets validated.
		verifyWorkFiles();
		validateSessionState();
	}

	/**
	 * Checks for the current status of the user's connection to the intenet.
	 * @throws LoginException Yielded if the user has disconnected from the Internet
	 */
	private void verifyInternetConnection() throws LoginException {

		if (!session.offline) {
			StringBuilder msgTemp = new StringBuilder();
			ServerStatus retVal = session.fetchFromUserProfile(sessionToken, useCache,
					msgTemp);
			checkMessageRejected(retVal, msgTemp);
		}
		// This check applies offline as well, using whatever settings are already held.
		if (!Services.fileOptions.hasVoiceCapability())
			throw new LoginException(
					Messages.getTextOrDefault("InternetConnectionIsRequired",
							"Internet Connection Is Required"));
		validateSessionHeaderModes();
	}

	/**
	 * Requests the server to load any language pack strings that might be required
	 * @throws LoginException When the method is unable to determine the status of the request
	 */
	private void loadLanguageStrings() throws LoginException {

		Log.d("LoginAuthHelper", "Inside loadLanguageStrings");
		if (!session.offline) {
			String language = session.getCurrentUser().getClientId();
			Messages.loadLanguage(language, session);
			StringBuilder msgTemp = new StringBuilder();
			ServerStatus retVal = session.fetchFromMessages(sessionToken,
					useCache, msgTemp);
			checkMessageRejected(retVal, msgTemp);
			msgTemp.setLength(0);
			retVal = session.fetchFromMessageDefault(sessionToken, useCache, msgTemp);
			checkMessageRejected(retVal, msgTemp);
		}
	}

	/**
	 * Loads auth file
	 * @throws LoginException When the authorization is invalid
	 */
	private void loadAuthFile() throws LoginException {

		StringBuilder msgTemp = new StringBuilder();
		ServerStatus retVal = session.fetchFromRolesFile(sessionToken, useCache, msgTemp);
		checkMessageRejected(retVal, msgTemp);
	}

	/**
	 * Logs the user on using locally stored user data
	 * @throws LoginException When the local user data is invalid
	 */
	private void localFileUserLogin() throws LoginException {

		Log.d("LoginAuthHelper", "Inside localFileUserLogin");
		validateSetup();

		UserSession userData;
		// An anonymous user gets account-level user data, with no password check and no license
		// check.
		if (CustomAppResourceHandler.isAnonymous(userName)) {
			userData = UserSession.createAnonymous(session.userProfileCache.getCacheFile().getClientId(),
					session.configStore.getLastInstance());
		} else {
			if (session.securityProfile.securityMode != AuthMode.Standard)
				userData = session.getUserDataCache().getUser(userName);
			else
				userData = session.userProfileCache.findUser(userName);

			if (userData == null) {
				session.tracer.traceFormatted(SessionTracer.TraceCategory.Operations,
						"doLocalFileUserLogon: user data invalid");
				throw new LoginException(Messages.getText("LoginInvalid"));
			}
			LoginValidator.validateLogin(userName, password, userData);

			boolean licenseExpired = false;
			// In Mixed mode a user without a valid license may still log in on a licensed device.
			if (session.userProfileCache.getCacheFile().getSeat() == LicenseMode.Mixed) {
				boolean licensed = userData.hasLicenseType();
				if (licensed)
					licenseExpired = userData.isExpired();
				if ((!licensed || licenseExpired) && !session.isDeviceRegistered()) {
					session.tracer.traceFormatted(SessionTracer.TraceCategory.Operations,
							"doLocalFileUserLogon: user data invalid");
					// Offline, the device list cannot be refreshed, so the failure is final.
					if (session.offline)
						throw new LoginException(
								Messages.getText("UnlicensedUserUnlicensedDeviceNotInFile"));
					// reload the devices and check the device license again
					session.resetDeviceCache();
					loadDevicesFile();
					// After the reload, an expired user license fails even when the device is now
					// licensed.
					if (!session.isDeviceRegistered() || licenseExpired)
						throw new LoginException(
								Messages.getText("UnlicensedUserUnlicensedDeviceNotInFile"));
				}
			}
		}
		session.updateCurrentUser(userData);
	}

	/**
	 * Updates the repository file list
	 */
	private void updateRepositoryFileList() {

		Log.d("LoginAuthHelper", "Inside updateRepositoryFileList");

		if (!session.offline) {
			ArrayList<String> filesToAdd = new ArrayList<String>();
			session.getRepositoryList().refreshList(session, filesToAdd);
		}
	}

	private void verifyWorkFiles() throws LoginException {

		if (StringUtils.isEmpty(session.securityProfile.getContent())
				|| session.securityProfile.securityMode == null)
			throw new LoginException(Messages.getTextOrDefault(
					"MC_No_Workfiles_Comm_Enabled",
					"Required work files not found.  Communication could not be established with the server."));
	}

	private void validateSessionHeaderModes() throws LoginException {

		Log.d("LoginAuthHelper", "Inside validateSessionHeaderModes");

		if (!!session.userProfileCache.getCacheFile().isDateTimeEmpty())
			throw new LoginException(Messages.getText("LoginInvalid"));
	}

	/**
	 * Checks the state of the current session
	 * @throws LoginException When the session is invalid
	 */
	private void validateSessionState() throws LoginException {

		if (session.userProfileCache.getCacheFile() == null
				|| session.userProfileCache.getCacheFile().isDateTimeEmpty())
			throw new LoginException(Messages.getTextOrDefault(
					"MC_No_Workfiles_Comm_Disabled",
					"Required data not found.  Communications are disabled."));
		if (true != !session.userProfileCache.getCacheFile().isDateTimeEmpty())
			throw new LoginException(Messages.getText("LoginInvalid"));
	}

	/**
	 * Ensures that the logon response contains the necessary data
	 * @throws LoginException When logon has failed
	 */
	private void verifyLogonSuccess() throws LoginException {

		Log.d("LoginAuthHelper", "Inside verifyLogonSuccess");
		if (!session.getCurrentUser().hasUserId()) {
			session.tracer.traceFormatted(SessionTracer.TraceCategory.Operations,
					"AuthenticateSessionLoginChunkStyle: TcUser"
							+ " object is null");
			throw new LoginException(Messages.getText("LoginInvalid"));
		}
		// This is also called after a local offline login, so onlineLogon ends true on that path
		// as well.
		session.onlineLogon = true;
		sessionToken = session.getCurrentUser().getUserId();
	}

	/**
	 * Attempts to log the user in
	 * @return LOGON_SUCCEEDED if the user has successfully logged in or throws a LoginException if the user did not log in
	 * @throws LoginException Thrown when logon procedure failed to produce LOGON_SUCCEEDED and is reported to the user
	 * @throws LoginException2 Thrown when the user's password has expired
	 */
	public LogonResult login() throws LoginException, LoginException2 {

		return authenticate(null);
	}
	

	/**
	 * Finishes the login process without authenticating at the server
	 * @throws LoginException When one of the login steps fails
	 */
	public void completeLogin() throws LoginException {

		finishLoginProcess(null);
	}
	
	private LogonResult authenticate(String forceLogonFlag)
			throws LoginException, LoginException2 {

		Log.d("LoginAuthHelper", "Inside authSessionLogin");
		// Reset on every attempt, including recursive retries, because finishLoginProcess branches
		// on it.
		session.onlineLogon = false;
		connectServer();
		StringBuilder loginResponse = null;
		if (!session.offline) {
			loginResponse = new StringBuilder();
			try {
				sendLoginMessage(loginResponse, forceLogonFlag);
			} catch (LoginException2 ex) {
				// An expired password leads to an interactive change. On success, login restarts
				// from connectServer with the new password.
				if (tryPasswordChange()) {
					password = session.getCurrentUser().password;
					return authenticate(null); // recursive recall
				}
				throw ex;
			} catch (ApiException ex) {
				// An accepted acknowledgment retries with force flag "y". sendLoginMessage then
				// sends no device id.
				if (Services.logger.isFileCached(ex.getMessage())) {
					return authenticate("y"); // recursive recall
				} else {
					//Lets redirect to OKTA page.
					ClientSession appSessionStore = AppMain.appRepository;
					String oktaURL = appSessionStore.oktaUrl;
					String emailId = appSessionStore.oktaEmailId;
					if (!StringUtils.isEmpty(oktaURL)) {
						Intent oktaLoginIntent = new Intent(AppMain.getInstance(), MCOktaLogin.class);
						oktaLoginIntent.putExtra("EMAIL_ID", emailId);
						oktaLoginIntent.putExtra("OKTA_URL", oktaURL);
						oktaLoginIntent
								.putExtra("loginPurpose", MCLogin.LoginPurpose.logintypeUserNew);

						// NEW_TASK lets the activity start from a context that is not an activity.
						oktaLoginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						AppMain.getInstance().startActivity(oktaLoginIntent);
					}
					return LogonResult.LOGON_FAILED;
				}
			}

			verifyLogonSuccess();
			loadAuthFile();

			String userFromResponseWithId = session.getCurrentUser().getClientId();
			// The client id from the response wins; when it is empty, the license account is used.
			String userNameOrId = (userFromResponseWithId == null || userFromResponseWithId
					.length() == 0) ? session.userProfileCache.getCacheFile()
					.getClientId() : userFromResponseWithId;
					
			session.client.setLanguageCode(userNameOrId);
			session.client.setUserId(session.getCurrentUser().getUserId());

			// The first server in the response becomes the configured one. An empty list sets "",
			// the default server.
			if (!Services.fileOptions.isCustomApp()) {
				String[] list = session.getCurrentUser().getIpAddresses();
				AppMain.appRepository.configStore.setLastInstance((list.length > 0 ? list[0] : ""));
			}

		}

		// Offline, no response exists, so finishLoginProcess stores nothing for the user.
		String validateLoginResponse = loginResponse != null ? loginResponse
				.toString() : null;
		finishLoginProcess(validateLoginResponse);
		return LogonResult.LOGON_SUCCEEDED;
	}

	private void finishLoginProcess(String validateLoginResponse)
			throws LoginException {

		Log.d("LoginAuthHelper", "Inside finishLoginProcess");

		// Check offline status

		verifyInternetConnection();

		// Settings come first because the security and license checks that follow read them.
		loadSecurityFile();

		// A response is saved only after an online logon with non-empty data, so a later offline
		// login can use it.
		if (session.onlineLogon
				&& validateLoginResponse != null
				&& validateLoginResponse.length() > 0) {
			// save user login response
			session.getUserDataCache().addEntry(userName,
					validateLoginResponse);
		}

		// Devices are loaded before the local login, which needs the device list for the Mixed
		// mode license check.
		loadDevicesFile();

		// Without a server logon, the user is checked against local files instead.
		if (!session.onlineLogon) {
			localFileUserLogin();
			verifyLogonSuccess();
		}

		loadOrgUnitsFile();		
		loadConfigFile();

		loadLanguageStrings();

		if (!StringUtils.isEmpty(session.configStore.getRepositoryPath())) {
			updateRepositoryFileList();
		}

		// Set last, so it is true only when every step above succeeded.
		session.loginComplete = true;
	}

	public void changePassword(String newPassword, boolean doPasswordOverride)
			throws LoginException {

		StringBuilder msgOut = new StringBuilder();
		ArrayList<String> errors = new ArrayList<String>();
		// Changing a password requires the server; there is no offline path.
		if (!session.isCommEnabled())
			throw new LoginException(Messages.getText("CommNotEnabled"));

		Services.client
				.setUserId(userName);
		ServerStatus result = Services.client.changePassword(password,
				newPassword, msgOut, errors);
		checkLoginStatus(result, errors);

		// The second attempt runs only when an override is asked for and the user is already
		// active.
		if (doPasswordOverride && (result == ServerStatus.DuplicateLicensedUser)
				&& session.isDeviceCached(userName)) {
			result = Services.client.changePassword(
					password, newPassword, msgOut, errors);
			checkLoginStatus(result, errors);
		}

		if (ServerStatus.OK == result) {
			if (0 == msgOut.length())
				throw new LoginException(Messages.getText("ChangePWInvalidData"));

			// A one-character reply is an error code for PasswordError. An unknown code falls back
			// to ChangePWInvalidData.
			if (msgOut.length() == 1) {
				PasswordError error = PasswordError.fromCode(msgOut.charAt(0));
				String messageValue = "ChangePWInvalidData";
				if (error != null)
					messageValue = error.getMessage();
				throw new LoginException(Messages.getText(messageValue));
			} else {
				String d = msgOut.toString();
				d = CryptoHelper.decryptString(d, CryptoHelper.getSecretKey());

				// record new password and session data
				session.loadUserSession(d);
				session.updateCurrentUser(session.getUserSession());
				// The password field is updated first because storeSession validates with it.
				password = newPassword;
				storeSession(msgOut.toString(), "ChangePWInvalidData");

				// store the response for the user
				session.getUserDataCache().addEntry(userName, msgOut.toString());
			}
		} else {
			if (session.tracer.isTypeOn(SessionTracer.TraceCategory.Operations)) {
				StringBuilder msg = new StringBuilder();
				msg.append("PerformChangePassword: status: ");
				msg.append(result.getCode());
				if (errors.size() > 0) {
					msg.append("Errors:");
					for (int i = 0; i < errors.size(); i++)
						msg.append("\t" + errors.get(i)); // embed errors
				}
				session.tracer.traceFormatted(SessionTracer.TraceCategory.Operations, msg.toString());
			}
			throw new LoginException(
					StatusMessages.getDeviceStatusText(result));
		}
	}

	private void storeSession(String values, String encpwexception)
			throws LoginException {

		// Requires a user already set by an earlier login step.
		if (session.getCurrentUser() == null)
			throw new LoginException(Messages.getText(encpwexception));

		LoginValidator.validateLogin(userName, password,
				session.getCurrentUser());

		// The encrypted payload must decrypt and pass checkLogin before the user is set again.
		String d = CryptoHelper.decryptString(values,
				CryptoHelper.getSecretKey());
		LoginValidator.checkLogin(d);

		session.updateCurrentUser(session.getCurrentUser());
	}

	private void sendLoginMessage(StringBuilder loginResponse,
			String forceLogonFlag) throws ApiException, LoginException,
			LoginException2 {

		Log.d("LoginAuthHelper", "Inside sendLoginMessage");
		// tell database object who is logged in and what is the account
		session.client.setUserId(userName);
		session.client.setLanguageCode(session.userProfileCache.getCacheFile()
				.getClientId());

		ArrayList<String> errors = new ArrayList<String>();
		ServerStatus result;
		// The device id is sent only on a normal logon; a forced logon sends null.
		if (StringUtils.isEmpty(forceLogonFlag))
			result = session.client.runTriple(password, deviceId,
					forceLogonFlag, loginResponse, errors);
		else
			result = session.client.runTriple(password, null,
					forceLogonFlag, loginResponse, errors);
		checkLoginStatus(result, errors);

		// This branch and the ones below see a non-OK status only when immediateRelogon is set,
		// because checkLoginStatus throws otherwise.
		if (result == ServerStatus.DuplicateLicensedUser) {
			// something is wrong if no active user in our list
			if (!session.isDeviceCached(userName))
				throw new LoginException(
						StatusMessages.getStatusText(result));
			// second try
			result = Services.client.runTriple(password, deviceId,
					forceLogonFlag, loginResponse, errors);
			checkLoginStatus(result, errors);
		}

		if (ServerStatus.OK == result) {
			String res = loginResponse.toString();
			if (res.length() == 0)
				throw new LoginException(Messages.getText("LoginInvalid"));

			session.loadUserSession(res);
			session.updateCurrentUser(session.getUserSession());
			storeSession(res, "LoginInvalid");
		} else if (result == ServerStatus.UserPasswordExpired)
			throw new LoginException2(result.getMessageKey());
		else if (result == ServerStatus.UserAcknowledgmentRequired) {
			// The first error text becomes the acknowledgment prompt that authenticate shows.
			if (!errors.isEmpty())
				throw new ApiException(errors.get(0));
		}

		else {
			throw new LoginException(
					StatusMessages.getStatusText(result));		
		}

	}

	/**
	 * With immediateRelogon set, every status is returned to the caller for its own handling.
	 */
	private void checkLoginStatus(ServerStatus result, ArrayList<String> errors)
			throws LoginException {

		// not relevant if we will relogon immediately
		if (!session.immediateRelogon && result != ServerStatus.OK)
			throw new LoginException(result, errors);
	}

	private void checkMessageRejected(ServerStatus result, StringBuilder msgTemp)
			throws LoginException {

		// Only the Rejected category throws, with the server's message text. Other failures are
		// left to the caller.
		if (StatusMessages.getStatusCategory(result) == StatusCategory.Rejected) {
			Log.d("LoginAuthHelper",
					"isMsgRejected returns true.  Message rejected by server."
							+ msgTemp);
			throw new LoginException(msgTemp.toString());
		}

	}

	/**
	 * Performs the password change when the password has expired
	 * @return true when password is properly changed, false is password attempt fails
	 */
	private boolean tryPasswordChange() {

		Log.d("LoginAuthHelper", "Inside changePassword");
		session.resetCurrentUser();
		session.updateCurrentUser(new LoginValidator(userName, password));
		boolean internalFlag;
		// immediateRelogon is off during the change so that failures throw, then it is restored.
		// Credentials are cleared again if the change fails.
		internalFlag = session.immediateRelogon;
		session.immediateRelogon = false;
		boolean result = Services.logger.isNetworkAvailable();
		session.immediateRelogon = internalFlag;
		if (!result)
			session.resetCurrentUser();
		return result;
	}

	

}
