package app.login;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.notifications.NotificationStore;
import com.brinetia.mobileclient.notifications.PushRegistrar;
import com.brinetia.mobileclient.screens.FormScreen;
import com.brinetia.mobileclient.shared.metrics.Metrics;
import com.brinetia.mobileclient.ui.chart.ReportCursor;
import com.brinetia.mobileclient.ui.chatbot.ChatbotTurn;
import com.brinetia.mobileclient.ui.view.MessageDialog;
import com.brinetia.mobileclient.ui.view.BorderedImageView;

import app.comm.ThreadSafeClient;
import app.cache.list.AppListCache;
import app.cache.list.ConfigProfileCache;
import app.cache.list.ConfigStore;
import app.cache.list.DbSchemaCache;
import app.cache.list.DeviceCache;
import app.cache.list.ErrorLogCache;
import app.cache.list.LocalDbInfo;
import app.cache.list.OrgUnitFile;
import app.cache.list.ProfileSource;
import app.cache.list.RepositoryList;
import app.cache.list.RolesFile;
import app.cache.list.SecurityProfile;
import app.cache.list.SessionTracer;
import app.cache.list.UserDataCache;
import app.cache.list.UserProfileCache;
import app.cache.list.StorageLocation;
import app.flow.step.CallWireItem;
import app.flow.step.FlowItem;
import app.flow.step.GpsAccuracy;
import app.flow.step.RecordSet;
import app.flow.step.ScreenItem;
import app.flow.step.SingleAssignment;
import app.flow.step.WireHandle;
import app.flow.step.CaptureImageItem;
import app.engine.AppDefinition;
import app.engine.CommandThread;
import app.marker.Messages;
import app.comm.status.MessageType2;
import app.comm.status.ServerStatus;
import app.comm.status.StatusCategory;
import app.comm.status.StatusMessages;
import app.util.FlagBox;
import app.util.IntHolder;
import app.util.Services;
import app.util.Stopwatch;
import app.util.StringHolder;
import app.util.StringUtils;
import app.device.CryptoHelper;
import app.device.RememberMeStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds the session-level state of the client: the current user, the caches fetched from the server,
 * the text screen buffer and the bridge to the command thread that drives the UI.
 */
public class ClientSession implements Authenticable, AuthListener {
	public static int unreadCount;
	public boolean keepAlive;
	public boolean screenNavigation;
	public boolean offline;
	public boolean authExpired;
	public boolean onlineLogon;
	public boolean immediateRelogon = true;
	public boolean loginComplete;
	public String oktaUrl;
	public String oktaEmailId;
	public int screenWidth;
	public String serverName;
	public int screenHeight;
	public String serverUrl;
	public int fontSize;
	public int timeout;
	public char inputMode;
	public String workgroupId;
	public String clientId;
	public boolean loggedOn;
	public int retryCount;
	public int pageIndex;
	public int pageCount;
	public char scanMode;
	public Vector<String> history;
	public boolean scanning;
	public int menuLevel;
	public String menuName;
	public boolean busy;
	public Vector<Vector<StrokePoint>> signatureStrokes;
	public boolean signatureCaptured;
	public String signatureHeader;
	public boolean keyboardVisible;
	public boolean backEnabled;
	public GpsLocation location;
	public ConfigStore configStore;
	private LoginValidator currentUser;
	public String pageTitle;
	private UserDataCache userDataCache;
	public String pageSubtitle;
	public UserProfileCache userProfileCache;
	public String pageName;
	private DeviceCache deviceCache;
	public String pageIcon;
	public Map<String, String> settings;
	private RolesFile rolesFile;
	private ConfigProfileCache configProfileCache;
	private AppListCache appListCache;
	public String lastResult;
	public SecurityProfile securityProfile;
	public OrgUnitFile orgUnitFile;
	private UserSession userSession;
	public String titleText;
	public ThreadSafeClient client;
	public String hintText;
	public AppDefinition appDefinition;
	public String statusText;
	public ScreenManager screenManager;
	public String detailText;
	public ErrorLogCache errorLogCache;
	public String footerText;
	public SessionTracer tracer;
	public String labelText;
	private CommandThread commandThread;
	public DbSchemaCache dbSchemaCache;
	private RepositoryList repositoryList;
	public LocalDbInfo localDbInfo;
	public ClientState clientState;
	public String sessionVersion;
	public double gpsLongitude;
	public double gpsLatitude;
	public String lastDisplayText = "";
	public String promptText = "";
	public int selectedIndex = 0;
	public int pageNumber = 1;
	public boolean suppressStatusMessages = false;
	public boolean cancelFlag = false;
	public boolean abortRequested = false;
	public boolean exitPending = false;
	public boolean dirty = false;
	public int errorCount = 0;
	public String pendingLabel = "";
	public String displayText = "";
	// Item queues indexed by ProfileItem.getQueueIndex().
	public final Vector<ConcurrentLinkedQueue<ProfileItem>> itemQueues = new Vector<>();
	public Hashtable<String, RecordSet> recordSets = new Hashtable<>();
	public Stack<ClientState> entryStack = new Stack<>();
	public char displayMode = 'm';
	public Hashtable<String, ArrayList<String>> cachedLists = new Hashtable<>();
	public Hashtable<String, ReportCursor> reportCursors = new Hashtable<>();
	public boolean hasErrors = false;
	private Stack<String> errorLog = new Stack<>();
	public boolean fullScreen = false;
	public String noteText = "";
	public int pendingCount = 0;
	public boolean canRepository = false;
	public boolean canCaptureImage = false;
	public boolean canSignatureCapture = false;
	public boolean canCallForm = false;
	public boolean canCustomApi = false;
	public boolean canDatabase = false;
	public boolean canDevicePrinting = false;
	public boolean canFileSystem = false;
	public boolean canRfid = false;
	public boolean canShellCommand = false;
	public boolean canScan = false;
	public boolean canVoice = false;
	public boolean canLocation = false;
	public boolean transitionPending = false;
	public String lastCommand = "";
	public String lastError = "";
	public boolean restarting = false;
	private TransRecordQueue transRecordQueue = new TransRecordQueue();
	public boolean connectionBlocked = false;
	public LoginSession rememberedUser = null;
	public String lastPlatform = "";
	public String[] labels;
	private int sequenceNumber;
	// Run state of the application being loaded or run, and of the input and menu steps.
	public static app.cache.list.AppListEntry pendingCommConfig;
	public static app.engine.AppInfo urlLaunchApp;
	public app.engine.AppInfoWrapper currentApp;
	public FormScreen currentScreen;
	public String appRef = "";
	public String appPackage = "";
	public String appPrefix = "";
	public String appRegion = "";
	public String appProduct = "";
	public String appBrand = "";
	public String appVersion = "";
	public String appCustomerId = "";
	public String currentAppFile = "";
	public char loadMode;
	public int loadState;
	public boolean stopped;
	public boolean paused;
	public boolean exitAll;
	public boolean cancelled;
	public boolean connectFailed;
	public boolean refreshing;
	public boolean pinging;
	public boolean syncMode;
	public boolean exitRequested;
	public boolean dialogLogon;
	public boolean silentMode;
	public boolean stateFilePermission;
	public boolean resetRequested;
	public String entry = "";
	public String defaultValue = "";
	public char lastKey;
	public String[] lines = new String[10];
	public String soundFile = "";
	public String signatureValue = "";
	public String signaturePrompt = "";
	public String returnCode = "";
	public String pendingKey = "";
	public String pendingSelection = "";
	public String transactionGuid = "";
	public int listSelection;
	public Map<String, String> outputMap = new java.util.HashMap<>();
	public com.brinetia.mobileclient.ui.TransitionHelper.TransitionType transition;
	public int entryRow;
	public int entryCol;
	public int minLength;
	public int maxLength;
	public boolean matchCase;
	public boolean maskInput;
	public int inputTypes;
	public int menuSelection;
	public char menuKey;
	public int listStartRow;
	public int listLinesPerRecord;
	public int listMode;
	public boolean listEcho;
	public Vector<String> listLines = new Vector<>();
	public String versionString = "";
	public boolean signatureAccepted;
	public boolean waitOnEvents;
	public boolean logoffPending;
	public boolean refreshNeeded;
	public boolean attachFiles;
	public int commMode;
	public boolean useLocalPaths;
	public String defaultPath = "";
	public boolean captureSupported = true;
	public boolean traceAvailable = true;
	public boolean ready;
	public String launchData = "";
	public boolean logoffRequested;
	public boolean terminated;
	public int busyCount;
	public int loginMode;
	public String oktaState = "";
	public String deviceId = "";
	public String serverSigDir = "";
	public String serverFileDropDir = "";
	public String configServer = "";
	public String configDatabase = "";
	public String configInstance = "";
	public String configSection = "";
	public boolean initialized;
	public boolean initializing;
	public boolean showLogMetrics;
	public boolean showLogonUi = true;
	public boolean resumeSession;
	public String pendingUser = "";
	public String pendingPassword = "";
	public String dbConnection = "";
	public String serverPort = "";
	public String serverPath = "";
	public String emptyText = "";
	public Vector<String> menuLines = new Vector<>();
	public int menuStyle;
	public int menuTop;
	public int menuColumn;
	public int signaturePrecision;

	public ClientSession() {
		initComponents();
		entryStack = new Stack<>();
		labels = new String[10];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = "";
		}
		sequenceNumber = 0;
		rememberedUser = RememberMeStore.loadRememberUser();
	}

	private void setCurrentUser(LoginValidator value) {
		currentUser = value;

		if (client != null) {
			client.setUserId((value == null || !value.hasUserId()) ? "" : value.getUserId());
			client.setLanguageCode(value == null ? "EN" : value.getClientId());
		}
	}

	private void initComponents() {
		repositoryList = null;
		tracer = new SessionTracer(this);
		errorLogCache = new ErrorLogCache(this);
		configStore = new ConfigStore(this);
		new Messages(this);
		securityProfile = new SecurityProfile(this);
		currentUser = new LoginValidator();
		userDataCache = new UserDataCache(this);
		userProfileCache = new UserProfileCache(this);
		deviceCache = new DeviceCache(this);
		rolesFile = new RolesFile(this);
		userSession = new UserSession();
		client = Services.client;
		client.setPlatformId(null);
		appDefinition = new AppDefinition();
		screenManager = new ScreenManager();
		orgUnitFile = new OrgUnitFile(this);
		commandThread = null;
		dbSchemaCache = new DbSchemaCache(this);
		location = new GpsLocation();

		if (localDbInfo == null)
			localDbInfo = new LocalDbInfo(this);
	}

	public static boolean isNewCommsPref() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
				AppMain.getInstance().getBaseContext());
		return preferences.getBoolean("newCommsPref", false);
	}

	private boolean verifySignatureNonStandard( String prompt, String message) {
		final FlagBox authResult= new FlagBox(false);
		boolean returnValue = false;

		ServerStatus result = this.checkElectronicSignature(prompt, message, configStore.getDeviceName(), false,
				authResult, new StringBuffer());

			returnValue = (result == ServerStatus.OK) && authResult.enabled;
		return returnValue;
	}

	private boolean verifySignatureStandard(String prompt, String message) {
		StringBuffer errors = new StringBuffer();
		boolean returnValue = false;
		if(LoginValidator.isUserMatch(this,"Users.dat", prompt, message, (currentUser == null) || (securityProfile.securityMode != AuthMode.Standard), errors)) {
			returnValue = true;
		} else {
			tracer.traceFormatted(SessionTracer.TraceCategory.Operations, "ElectronicSignatureStdVerify: user data from users file is null");
		}
		
		return returnValue;
	}

	public static ArrayList<String> splitLines(String text) {
		BufferedReader reader = new BufferedReader(new StringReader(text));
		ArrayList<String> lines = new ArrayList<>();
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				lines.add(line);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (Exception ex) {
			}
		}
		return lines;
	}

	private boolean terminateUser(String userId) {
		ArrayList<String> errors = new ArrayList<>();
		if (!this.isCommEnabled()) {
			return false;
		}
		Services.client.setUserId(userId);
		ServerStatus status = Services.client.terminateUser(errors);
		if (status == ServerStatus.OK) {
			return true;
		}
		this.reportStatus(errors, status);
		if (tracer.isTypeEnabled(SessionTracer.TraceCategory.Operations)) {
			StringBuffer message = new StringBuffer("TerminateUser status: " + status.getCode());
			if (errors.size() > 0) {
				message.append("Errors:");
				for (int i = 0; i < errors.size(); i++) {
					message.append(errors.get(i) + "\n");
				}
			}
			tracer.traceFormatted(SessionTracer.TraceCategory.Operations, message.toString());
		}
		return false;
	}

	public void hostRefresh() {
		try {
			if (commandThread != null) {
				commandThread.refresh();
			}
		} catch (Exception ex) {
		}
	}

	public void hostRepaint() {
		try {
			if (commandThread != null) {
				commandThread.processQueue();
			}
		} catch (Exception ex) {
		}
	}

	public void hostFocus() {
		try {
			if (commandThread != null) {
				commandThread.onStop();
			}
		} catch (Exception ex) {
		}
	}

	public boolean hostIsBusy() {
		boolean busyState = false;
		try {
			if (commandThread != null) {
				busyState = commandThread.isBusy();
			}
		} catch (Exception ex) {
		}
		return busyState;
	}

	public void hostRestore() {
		try {
			if (commandThread != null) {
				commandThread.commitForm();
			}
		} catch (Exception ex) {
		}
	}

	public void hostBeginUpdate() {
		try {
			if (commandThread != null) {
				commandThread.flushEvents();
			}
		} catch (Exception ex) {
		}
	}

	public void hostEndUpdate() {
		try {
			if (commandThread != null) {
				commandThread.release();
			}
		} catch (Exception ex) {
		}
	}

	public void hostReset() {
		try {
			if (commandThread != null) {
				commandThread.reset();
			}
		} catch (Exception ex) {
		}
	}

	public void incrementSequence() {
		if (++sequenceNumber >= 100) {
			sequenceNumber = 0;
		}
	}

	public void setDefaultOptions() {
		canRepository = true;
		canCaptureImage = true;
		canSignatureCapture = true;
		canCallForm = true;
		canCustomApi = false;
		canDatabase = true;
		canDevicePrinting = true;
		canFileSystem = true;
		canRfid = false;
		canShellCommand = false;
		canScan = Services.fileOptions.isHoneywellScannerInstalled();
		canVoice = true;
		canLocation = true;
	}

	public boolean canUseAdminFeatures() {
		if (!securityProfile.restrictFullDbReplication) {
			return true;
		}
		return currentUser.licenseMode != UserRole.MobileClientUser;
	}

	public boolean isReservedUser() {
		return currentUser != null && currentUser.hasUserId() && currentUser.getUserId().startsWith("*");
	}

	boolean isDeviceRegistered() {
		return deviceCache.containsEntry(configStore.getDeviceName());
	}

	public boolean isNotificationEnabled() {
		return NotificationStore.hasNotifications
				&& PushRegistrar.isMessagingEnabled;
	}

	public boolean isHostActive() {
		return commandThread.isSelectionListActive();
	}

	public void hostClose() {
		try {
			if (commandThread != null) {
				commandThread.suspendTarget();
			}
		} catch (Exception ex) {
		}
	}

	public void pushClientState() {
		if (clientState != null) {
			entryStack.push(clientState);
		}
		clientState = new ClientState();
		// Each client state has its own event queue; the newest one takes the form's events.
		itemQueues.add(new ConcurrentLinkedQueue<ProfileItem>());
		clientState.reset();
		clientState.totalTime = 0.0;
		clientState.detail = "";
		clientState.settings = new Stopwatch();
		clientState.settings.start();
		clientState.lastTime = 0.0;
	}

	public void showErrorLog() {
		String text;
		if (errorLog.size() > 0) {
			text = errorLog.elementAt(0);
			for (int i = 1; i < errorLog.size(); i++) {
				text = text + "\n" + errorLog.elementAt(i);
			}
			errorLog.insertElementAt(String.format("%s error log ", Messages.getMessage("ProgramName")), 0);
			errorLog.insertElementAt(Services.dateFormatter.formatLocalWith(new Date(), "yyyy-MM-dd HH:mm:ss"), 1);
			errorLog.insertElementAt(String.format("Device name: %s", configStore.getDeviceName()), 2);
			errorLog.insertElementAt(String.format("Device model: %s", Services.fileOptions.getDeviceModel()), 3);
			if (Metrics.shouldLogSystemMetric()) {
				Metrics.writeAppErrorRecord(text);
			}
			errorLogCache.writeLog(errorLog);
		} else {
			text = "";
		}
		if (!StringUtils.isEmpty(text)) {
			logEntry(text, Messages.getMessage("Error", "Error"));
		}
		hasErrors = false;
		errorLog.removeAllElements();
	}

	public void clearPageStrings() {
		displayText = "";
		pageTitle = "";
		pageSubtitle = null;
		pageIcon = null;
		pageName = null;
	}

	public void resetSequence() {
		sequenceNumber = 0;
	}

	public void popClientState() {
		if (entryStack.size() > 0) {
			clientState = entryStack.pop();
		} else {
			clientState = null;
		}
		// The popped state's event queue goes with it.
		while (itemQueues.size() > entryStack.size() + (clientState != null ? 1 : 0)) {
			itemQueues.remove(itemQueues.size() - 1);
		}
	}

	/** Goes back the given number of client states (a wire's subroutine return). */
	public void popScreens(int count) {
		for (int i = 0; i < count && entryStack.size() > 0; i++) {
			popClientState();
		}
	}

	public boolean sendPendingRecords() {
		if ((this.transRecordQueue != null)) {
			return this.transRecordQueue.sendRecords(this);
		} else {
			tracer.traceFormatted(SessionTracer.TraceCategory.File, "SendRecords: uploadFileInstance == null");
			return false;
		}
	}

	public void hostStop() {
		commandThread.clearEvents();
	}

	public int getHostState() {
		return commandThread.getResultCode();
	}

	public int getEntryStackSize() {
		return entryStack.size();
	}

	public void pressAnyKey() {
		writeLines(Messages.getMessage("PressAnyKey"), '\u0001');
		hostWaitForKey();
	}

	ServerStatus fetchFromDeviceCache(String host, boolean isAdmin, StringBuilder exceptionMessage) {
		return fetchFromSource( host, isAdmin, exceptionMessage, this.deviceCache);
	}

	public boolean moveTransRecordsToTemp(int sourceQueueKey, int targetQueueKey) {
		if ((this.transRecordQueue != null)) {
			return this.transRecordQueue.moveRecords(this, sourceQueueKey, targetQueueKey);
		} else {
			tracer.traceFormatted(SessionTracer.TraceCategory.File, "MoveTransRecordsToTemp: uploadFileInstance == null");
			return false;
		}
	}

	public boolean moveTransRecordsToMain(int queueKey) {
		if ((this.transRecordQueue != null)) {
			return this.transRecordQueue.moveTransRecordsToMain(this, queueKey);
		} else {
			tracer.traceFormatted(SessionTracer.TraceCategory.File, "MoveTransRecordsToMain: uploadFileInstance == null");
			return false;
		}
	}

	void resetDeviceCache() {
		deviceCache.resetState();
		deviceCache.deleteFile();
	}

	public void resetCurrentUser() {
		setCurrentUser(new LoginValidator());
	}

	ServerStatus fetchFromUserProfile(String host, boolean isAdmin, StringBuilder exceptionMessage) {
		return fetchFromSource( host, isAdmin, exceptionMessage, this.userProfileCache);
	}

	ServerStatus fetchFromMessages(String host, boolean isAdmin, StringBuilder exceptionMessage) {
		return fetchFromSource( host, isAdmin, exceptionMessage, Messages.messageSource);
	}

	public void logMessage(String line) {
		try {
			if (commandThread != null) {
				this.commandThread.logMessage(line);
			} else {
				Services.logger.logMessage(line);
			}
		} catch (Exception ex) {
		}
	}

	public AppListCache getAppListCache() {
		if (this.appListCache == null)
			this.appListCache = new AppListCache(this);
		return this.appListCache;
	}

	// Rebuilds the user session from the first decrypted line of the stored data.
	void loadUserSession(String data) {
		ArrayList<String> lines = splitLines(data);
		String[] decrypted = new String[lines.size()];
		String key = CryptoHelper.getSecretKey();
		for (int i = 0; i < decrypted.length; i++) {
			decrypted[i] = CryptoHelper.decryptString(lines.get(i), key);
		}
		if (decrypted.length > 0) {
			userSession = new UserSession();
			userSession.parseLine(decrypted[0]);
		}
	}

	public void setStackLabel(String label) {
		int size = this.entryStack.size();
		if (size > 0) {
			ClientState top = this.entryStack.peek();
			top.label = label;
			size--;
			this.entryStack.setElementAt(top, size);
		}
	}

	public int getScreenColumns() {
		if (screenManager == null) {
			return 0;
		}
		return screenManager.getLineLength();
	}

	public int getScreenRows() {
		if (screenManager == null) {
			return 0;
		}
		return screenManager.getLineCount();
	}

	// Scrolls the screen by one row when the cursor is on the last row.
	public int getNextRow() {
		if (screenManager.screen == null) {
			return 0;
		}
		if (screenManager.getCursor() > screenManager.getLineCount() - 2) {
			screenManager.screen.scrollLines(0, screenManager.getLineCount() - 1, 1);
			screenManager.setCursor(screenManager.getLineCount() - 2);
			hostScroll(0, screenManager.getLineCount() - 1, 1);
		}
		return screenManager.screen.cursor + 1;
	}

	public int getSequence() {
		return sequenceNumber;
	}

	public RepositoryList getRepositoryList() {
		if (repositoryList == null) {
			repositoryList = new RepositoryList(this);
		}
		return repositoryList;
	}

	public UserSession getUserSession() {
		return userSession;
	}

	public LoginValidator getCurrentUser() {
		return currentUser;
	}

	public void close() {
		hostClose();
	}

	public boolean isUserLoggedIn() {
		return (currentUser != null && currentUser.hasUserId());
	}

	public void hostWaitForKey() {
		try {
			if (commandThread != null) {
				commandThread.initialize();
			}
		} catch (Exception ex) {
		}
	}

	public ServerStatus logOnCurrentUser(boolean isAdmin, StringBuilder exceptionMessage) {
		userProfileCache.deleteFile();
		userProfileCache.resetState();
		return fetchFromUserProfile(this.currentUser.getUserId(), isAdmin, exceptionMessage);
	}

	ServerStatus fetchFromSecurityProfile(String host, boolean isAdmin, StringBuilder exceptionMessage) {
		return fetchFromSource( host, isAdmin, exceptionMessage, this.securityProfile);
	}

	public void clearScreen() {
		if (screenManager.screen != null) {
			clearRows(0, screenManager.getLineCount() - 1);
			screenManager.screen.cursor = -1;
		}
	}

	public void refresh() {
		hostRefresh();
	}

	public ServerStatus fetchFromRolesFile(String host, boolean isAdmin, StringBuilder exceptionMessage) {
		return fetchFromSource( host, isAdmin, exceptionMessage, this.rolesFile);
	}

	public boolean ask(String text) {
		return confirm(text, false);
	}

	public void logEntry(String line, String title) {
		try {
			if (commandThread != null) {
				commandThread.logEntry(line, title);
			} else {
				Services.logger.showMessage(title, line);
			}
		} catch (Exception ex) {
		}
	}

	ServerStatus fetchFromMessageDefault(String host, boolean isAdmin, StringBuilder exceptionMessage) {
		return fetchFromSource( host, isAdmin, exceptionMessage, Messages.defaultSource);
	}

	public int findNameIndex(String name, boolean ignoreCase) {
		for (int i = 0; i < labels.length; i++) {
			if (ignoreCase) {
				if (labels[i].equalsIgnoreCase(name)) {
					return i;
				}
			} else if (labels[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public Date getDateValue(String propertyName, String value) {
		Date date = new Date();
		try {
			if (commandThread != null) {
				date = commandThread.getDateValue(propertyName, value);
			}
		} catch (Exception ex) {
		}
		return date;
	}

	public double getNumberValue(String propertyName, String value) {
		double number = 0.0;
		try {
			if (commandThread != null) {
				number = commandThread.getNumericValue(propertyName, value);
			}
		} catch (Exception ex) {
		}
		return number;
	}

	public ConfigProfileCache getConfigProfileCache() {
		if (configProfileCache == null) {
			configProfileCache = new ConfigProfileCache(this);
		}
		return configProfileCache;
	}

	public boolean isModalScreen(String name) {
		if (name == null) {
			name = "";
		} else {
			int dotIndex = name.indexOf('.');
			if (dotIndex > 0) {
				name = name.substring(0, dotIndex);
			}
		}
		FlowItem item = appDefinition.items.findByHandle(name);
		return item instanceof ScreenItem && ((ScreenItem) item).modal;
	}

	public void updateCurrentUser(UserSession session) {
		currentUser.copyFrom(session);
		setCurrentUser(currentUser);
	}

	public boolean isRoleAllowed(String roleId) {
		return rolesFile.isAllowed(roleId, currentUser.getRoles());
	}

	public void resetSession() {
		Metrics.setActionId((String) null);
		hasErrors = false;
		abortRequested = false;
		displayText = "";
		entryStack.removeAllElements();
		hostClearRows(0, screenManager.getLineCount() - 1);
		clearScreen();
	}

	public void hostCloseWireWithError(String fromPort) {
		try {
			clientState.detail = fromPort;
			if (clientState.payload != null) {
				clientState.token = ((CallWireItem) clientState.payload).getErrorLabel();
			}
			closeWire(true);
		} catch (Exception ex) {
			Services.fileOptions.logError(1, "Exception in hostCloseWireWithError ", ex);
		}
	}

	public FormScreen getCurrentFormScreen() {
		return commandThread.getCurrentFormScreen();
	}

	public void resetState() {
		clearScreen();
		entryStack.removeAllElements();
		clearPageStrings();
		if (transRecordQueue != null) {
			for (int i = 1; i < 11; i++) {
				transRecordQueue.deleteTransFile(this, (byte) i);
			}
		}
		app.engine.ResponseCache.getInstance().clear();
	}

	public Vector<String> getValueList(String propertyName) {
		try {
			if (commandThread != null) {
				return commandThread.getList(propertyName);
			}
		} catch (Exception ex) {
		}
		return null;
	}

	public boolean removeCurrentUserFromDeviceCache() {
		return isDeviceCached(currentUser.getUserId());
	}

	public void setCommandThread(CommandThread commandThread) {
		this.commandThread = commandThread;
	}

	public boolean isCommEnabled() {
		return configStore.usesTcpIp();
	}

	public ArrayList<String> getCachedList(String key) {
		return cachedLists.get(key);
	}

	public void repaint() {
		hostRepaint();
	}

	public int showHelpUrl(String url) {
		try {
			if (commandThread != null) {
				return commandThread.showHelpUrl(url);
			}
			return -1;
		} catch (Exception ex) {
			tracer.traceFormatted(SessionTracer.TraceCategory.Operations, "Exception in executing showHelpURL : %s", ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Prints a template on a paired Zebra printer, asking the user to choose when several are
	 * paired: 0 printed, 2 failed, 1 when the device has no Bluetooth to print with.
	 */
	public int printDocument(Map<String, String> params, String template, int copies, IntHolder length) {
		if (android.bluetooth.BluetoothAdapter.getDefaultAdapter() == null) {
			return 1;
		}
		try {
			final Vector<android.bluetooth.BluetoothDevice> printers = app.printing.zebra.PrintJobs.listBondedPrinters();
			if (printers.isEmpty()) {
				tracer.traceFormatted(SessionTracer.TraceCategory.Operations, "printDocument: no paired printer");
				return 2;
			}
			String mac = printers.get(0).getAddress();
			if (printers.size() > 1) {
				final java.util.concurrent.SynchronousQueue<String> queue = new java.util.concurrent.SynchronousQueue<>();
				AppMain.currentActivity.runOnUiThread(() -> app.printing.zebra.PrintJobs.showPrinterChooser(AppMain.currentActivity, printers, queue));
				mac = queue.take();
			}
			app.printing.zebra.PrintJobs.printJob(params, app.scanner.FileStorage.getLocationDir(StorageLocation.REPOSITORY, this), template, mac, copies, length);
			return 0;
		} catch (Exception ex) {
			tracer.traceFormatted(SessionTracer.TraceCategory.Operations, "Exception in printDocument : %s", ex.getMessage());
			return 2;
		}
	}

	public boolean isActionAllowed(UserCommand action) {
		if (securityProfile != null && action == UserCommand.Exit && securityProfile.allowExit) {
			return true;
		}
		if (currentUser != null && currentUser.licenseMode != UserRole.MobileClientUser) {
			return true;
		}
		boolean allowed = false;
		if (currentUser != null) {
			if (action == UserCommand.Exit) {
				if (currentUser.licenseMode != UserRole.MobileClientUser) {
					allowed = true;
				}
			} else {
				allowed = currentUser.isActionAllowed(action);
			}
		}
		return allowed;
	}

	ServerStatus fetchFromOrgUnitFile(String host, boolean isAdmin, StringBuilder exceptionMessage) {
		return fetchFromSource( host, isAdmin, exceptionMessage, this.orgUnitFile);
	}

	public void hostSetStatus(String text) {
		try {
			if (commandThread != null) {
				commandThread.postMessage(text);
			}
		} catch (Exception ex) {
		}
	}

	// Terminates the user's other session on the server if the user agrees.
	boolean isDeviceCached(String host) {
		return Services.logger.isLicensed() ? terminateUser(host) : false;
	}

	public UserDataCache getUserDataCache() {
		return userDataCache;
	}

	public String getStringValue(String propertyName, String value) {
		String text = new String();
		try {
			if (commandThread != null) {
				text = commandThread.getProperty(propertyName, value);
			}
		} catch (Exception ex) {
		}
		return text;
	}

	public BorderedImageView getScreenView() {
		return commandThread.getCurrentScreen();
	}

	public String getString(String propertyName, String value) {
		return getStringValue(propertyName, value);
	}

	public String getPropertyText(String propertyName, boolean flag) {
		try {
			if (commandThread != null) {
				return commandThread.promptFile(propertyName, flag);
			}
		} catch (Exception ex) {
		}
		return "";
	}

	public double getNumber(String propertyName, String value) {
		return getNumberValue(propertyName, value);
	}

	public boolean isPropertySet(String propertyName, boolean flag) {
		boolean returnValue = false;
		try {
			if (commandThread != null) {
				returnValue = commandThread.refreshControl(propertyName, flag);
			}
		} catch (Exception ex) {
		}
		return returnValue;
	}

	public boolean addTransRecord(int queueKey, String payloadA, String payloadB, String payloadC) {
		if ((this.transRecordQueue != null)) {
			return this.transRecordQueue.updateTransRecordText(this, queueKey, payloadA, payloadB, payloadC);
		} else {
			tracer.traceFormatted(SessionTracer.TraceCategory.File, "AddTransRecord string data: uploadFileInstance == null");
			return false;
		}
	}

	public Date getDate(String propertyName, String value) {
		return getDateValue(propertyName, value);
	}

	public int getPendingCount() {
		if (pendingCount < 0) {
			pendingCount = 0;
		}
		return pendingCount;
	}

	public void hostClearRows(int firstRow, int lastRow) {
		try {
			if (commandThread != null) {
				commandThread.setPosition(firstRow, lastRow);
			}
		} catch (Exception ex) {
		}
	}

	public void hostSelectRow(int row) {
		try {
			if (commandThread != null) {
				commandThread.setStatus(row);
			}
		} catch (Exception ex) {
		}
	}

	public boolean countTransRecords(int queueKey, char recordType, IntHolder recordCount) {
		recordCount.value = 0;
		if ((this.transRecordQueue != null)) {
			return this.transRecordQueue.countTransRecords(this, queueKey, recordType, recordCount);
		} else {
			tracer.traceFormatted(SessionTracer.TraceCategory.File, "CountTransRecords: uploadFileInstance == null");
			return false;
		}
	}

	public void hostWriteText(int row, int column, String text, char attribute) {
		try {
			if (commandThread != null) {
				commandThread.sendKeyEvent(row, column, text, attribute);
			}
		} catch (Exception ex) {
		}
	}

	public void removeCachedList(String key) {
		if (cachedLists.containsKey(key)) {
			cachedLists.remove(key);
		}
	}

	public void hostInputField(int fieldIndex) {
		Log.d("ClientSession", "hostInputField: is called ");
		try {
			if (commandThread != null) {
				commandThread.runAction(fieldIndex);
			}
		} catch (Exception ex) {
		}
	}

	public boolean deleteTransFile(int fileKey) {
		if ((this.transRecordQueue != null)) {
			this.transRecordQueue.deleteTransFile(this, fileKey);
			return true;
		} else {
			tracer.traceFormatted(SessionTracer.TraceCategory.File, "DeleteTransFile: uploadFileInstance == null");
			return false;
		}
	}

	public void dispatchItem(ProfileItem item) {
		commandThread.queueFormEvent(item);
	}

	public LogonResult logOnWithCredentials(String userId, String password, String workgroupId,
			StringBuilder exceptionMessage) {
		LogonResult result = LogonResult.LOGON_FAILED;
		this.userSession = null;
		this.currentUser = new LoginValidator();
		LoginHelper loginHelper = new LoginHelper(this, userId, password, workgroupId );
		try {
			result = loginHelper.login();
		} catch (LoginException ex) {
			exceptionMessage.setLength(0);
			exceptionMessage.append(ex.getMessage());
		} catch (LoginException2 lex) {
			exceptionMessage.setLength(0);
		}

		return result;
	}

	/** The running app screen asks for the e-signature log-on and waits for it. */
	public void requestSignature() {
		if (AppMain.currentActivity instanceof com.brinetia.mobileclient.screens.ClientAppScreenImpl) {
			((com.brinetia.mobileclient.screens.ClientAppScreenImpl) AppMain.currentActivity).requestSignature();
		}
	}

	/** The running app screen captures a signature into signatureStrokes and waits for it. */
	public void captureSignature() {
		if (AppMain.currentActivity instanceof com.brinetia.mobileclient.screens.ClientAppScreenImpl) {
			((com.brinetia.mobileclient.screens.ClientAppScreenImpl) AppMain.currentActivity).captureSignature();
		}
	}

	public boolean verifySignature(String prompt, String message) {
		boolean returnValue = false;
		if (this.currentUser != null) {
			if (securityProfile.securityMode != AuthMode.Standard) {
				returnValue = this.verifySignatureNonStandard(prompt, message);
			} else if (securityProfile.securityMode == AuthMode.Standard) {
				returnValue = this.verifySignatureStandard(prompt, message);
			}
		} 
		return returnValue;
	}

	public ServerStatus checkElectronicSignature(String host, String password, String device,
			boolean isAdmin, FlagBox signatureVerified, StringBuffer errorMessage) {
		ServerStatus status = ServerStatus.ClientProcessError;
		signatureVerified.enabled = false;
		if (!this.isCommEnabled()) {
			errorMessage.append(Messages.getMessage("CommNotEnabled"));
			return status;
		}

		String prompt = Messages.getMessage("LoginInvalid", "LoginInvalid");
			errorMessage.setLength(0);
		ArrayList<String> statusList = new ArrayList<String>();
			if (password == null) {
				password = "";
			}
			if ((!StringUtils.isEmpty(host)) && (!StringUtils.isEmpty(device))) {
					status = Services.client.checkElectronicSignature(host, password, signatureVerified, statusList);
					this.reportStatus(statusList, status);
					if (status != ServerStatus.OK) {
						errorMessage.append(StatusMessages.getStatusText(status));
					} else {
						errorMessage.setLength(0);
					}
					return status;
			}
				tracer.traceFormatted(SessionTracer.TraceCategory.Application,
								"PerformCheckElectronicSignature: invalid commClient parameter.");
						errorMessage.append(prompt);
		return status;
	}

	private ServerStatus runFileDateCheck(MessageType2 messageType, String host, boolean isAdmin,
			boolean checkExists, String currentContent, StringBuilder response, FlagBox updateAvailable) {
		updateAvailable.enabled = true;
		ServerStatus status = ServerStatus.OK;
		if (currentContent != null && currentContent.length() > 0) {
			StringBuilder serverContent = new StringBuilder();
			ArrayList<String> statusList = new ArrayList<String>();
					Services.client.setUserId(host);
					status = Services.client.sendCommand(messageType, isAdmin, serverContent,
							statusList);
					if ((status != ServerStatus.OK) && ((messageType == MessageType2.GetLangMainFileDateTime) || (messageType == MessageType2.GetLangUserFileDateTime)))
						status = ServerStatus.OK;
					this.reportStatus(statusList, status);
					if (checkExists && (status == ServerStatus.DuplicateLicensedUser) && this.isDeviceCached(host)) {
						serverContent.setLength(0);
							status = Services.client.sendCommand(messageType, isAdmin, serverContent,
									statusList);
							this.reportStatus(statusList, status);
					}
					if (StatusCategory.Rejected == StatusMessages.getStatusCategory(status)) {
						response.append(StatusMessages.getStatusText(status));
						return status;
					}
					if (serverContent.length() > 0) {
						status = ServerStatus.OK;
						updateAvailable.enabled = !(currentContent.equals(serverContent.toString()));
					}
		}
		return status;
	}

	private ServerStatus runCheckWithBuilders(String host, MessageType2 messageType, boolean isAdmin,
			boolean checkExists, StringBuilder content, StringBuilder response) {
			Services.client.setUserId(host);
			ArrayList<String> statusList = new ArrayList<String>();
					ServerStatus status = Services.client.sendCommand(messageType, isAdmin, content,
							statusList);
					this.reportStatus(statusList, status);
					if (StatusCategory.Rejected == StatusMessages.getStatusCategory(status)) {
						response.append(StatusMessages.getStatusText(status));
						return status;
					}
					if (checkExists && (status == ServerStatus.DuplicateLicensedUser) && this.isDeviceCached(host)) {
						content.setLength(0);
							status = Services.client.sendCommand(messageType, isAdmin, content,
									statusList);
							this.reportStatus(statusList, status);
					}
		return status;
	}

	public ServerStatus getGlobalConfigElements(StringBuilder downloadedContent,
			StringBuilder errorMessage) {
		String host = this.getCurrentUser().getUserId();
		return this.runCheckWithBuilders( host,
				MessageType2.GetGlobalConfigElements, true, true, downloadedContent, errorMessage);
	}

	// Downloads the source's content, first asking the server for its date when the source supports it.
	private ServerStatus fetchFromSource (String host, boolean isAdmin, StringBuilder response,
			ProfileSource profileSource) {
		ServerStatus status = ServerStatus.OK;
		boolean needsUpdate;
		response.setLength(0);

		if (!this.isCommEnabled()) {
			response.append(Messages.getMessage("CommNotEnabled"));
			return ServerStatus.ClientProcessError;
		}

		if (profileSource.isPerUser()) {
			FlagBox updateAvailable = new FlagBox();
			status = this.runFileDateCheck(profileSource.getFileDateTime(), host, profileSource.isSecure(),
					isAdmin, profileSource.getContent(), response, updateAvailable);
			if (status != ServerStatus.OK) {
				return status;
			}
			needsUpdate = updateAvailable.enabled;
		} else {
			needsUpdate = true;
		}

		if (needsUpdate) {
			StringBuilder content = new StringBuilder();
			status = this.runCheckWithBuilders(host, profileSource.getFileLocation(), profileSource.isSecure(), isAdmin,
					content, response );
			if (status == ServerStatus.OK) {
				profileSource.save(content.toString());
			} else {
				response.append(StatusMessages.getStatusText(status));
			}
		}

		return status;
	}

	ServerStatus fetchFromConfigProfile(String host, boolean isAdmin, StringBuilder exceptionMessage) {
		return fetchFromSource( host, isAdmin, exceptionMessage, this.getConfigProfileCache());
	}

	public ServerStatus refreshUserData(boolean isAdmin, StringBuilder errorMessage) {
		ServerStatus status = ServerStatus.ClientProcessError;
		StringBuilder content = new StringBuilder();
		ArrayList<String> statusList = new ArrayList<String>();
			errorMessage.setLength(0);
			if (!this.isCommEnabled()) {
				errorMessage.append(Messages.getMessage("CommNotEnabled"));
				return status;
			}
			Services.client.setUserId(this.currentUser.getUserId());
					status = Services.client.getAppList(content, statusList);
					this.reportStatus(statusList, status);
					if (StatusCategory.Rejected == StatusMessages.getStatusCategory(status)) {
						errorMessage.append(StatusMessages.getStatusText(status));
					} else {
						if (isAdmin && (status == ServerStatus.DuplicateLicensedUser)
								&& this.isDeviceCached(this.currentUser.getUserId())) {
							content.setLength(0);
								status = Services.client.getAppList(content, statusList);
								this.reportStatus(statusList, status);
						}
						if (status == ServerStatus.OK) {
							this.getAppListCache().saveAppList(content.toString());
						} else {
							errorMessage.append(StatusMessages.getStatusText(status));
						}
					}
		return status;
	}

	public ServerStatus pingCurrentUser(boolean isAdmin, boolean toDevice,
			StringBuilder errorMessage) {
		return this.pingUtc(this.currentUser.getLoginId(), isAdmin, toDevice, errorMessage);
	}

	protected ServerStatus pingUtc(String host, boolean isAdmin, boolean toDevice,
			StringBuilder errorMessage) {
		ServerStatus status = ServerStatus.ClientProcessError;
		ArrayList<String> statusList = new ArrayList<String>();
			errorMessage.setLength(0);
			if (!this.isCommEnabled()) {
				errorMessage.append(Messages.getMessage("CommNotEnabled"));
				return status;
			}
			if (toDevice || this.client.isSocketConnected()) {
				this.client.setUserId(host);
				int originalLevel = this.client.getTimeout();
				this.client.setTimeoutSeconds(4);
				StringBuilder response = new StringBuilder();
					status = this.client.sendCommand(MessageType2.PingUTC, false, response,
							statusList);
					this.reportStatus(statusList, status);
					if (status == ServerStatus.DuplicateLicensedUser) {
						if (!toDevice) {
							this.client.disconnect();
							status = ServerStatus.CannotConnect;
						} else if (isAdmin && this.isDeviceCached(host)) {
								status = this.client.sendCommand(MessageType2.PingUTC, false, response,
									statusList);
								this.reportStatus(statusList, status);
						}
					}
				this.client.setTimeoutSeconds(originalLevel);
				if (status != ServerStatus.OK) {
					errorMessage.append(StatusMessages.getStatusText(status));
				}
			} else {
				status = ServerStatus.CannotConnect;
			}
		return status;
	}

	public ServerStatus getOktaSettings(String host, boolean isAdmin, boolean toDevice, StringBuilder settings,
			StringBuilder errorMessage) {
		ServerStatus status = ServerStatus.ClientProcessError;
		ArrayList<String> statusList = new ArrayList<String>();
			errorMessage.setLength(0);
			if (!this.isCommEnabled()) {
				errorMessage.append(Messages.getMessage("CommNotEnabled"));
				return status;
			}
			if (toDevice || this.client.isSocketConnected()) {
				this.client.setUserId(host);
				int originalLevel = this.client.getTimeout();
				this.client.setTimeoutSeconds(4);
								status = this.client.sendCommand(MessageType2.GetOktasettingsByUserId, false,
										settings, statusList);
						if (status == ServerStatus.DuplicateLicensedUser) {
							if (!toDevice) {
								this.client.disconnect();
								status = ServerStatus.CannotConnect;
							} else if (isAdmin && this.isDeviceCached(host)) {
										status = this.client.sendCommand(MessageType2.GetOktasettingsByUserId,
												false, settings, statusList);
										this.reportStatus(statusList, status);
							}
						} else if (status == ServerStatus.UserNotPresent) {
							this.logMessage(Messages.getMessage(status.getMessageKey()).replace("{0}", host));
						} else {
							this.reportStatus(statusList, status);
						}
				this.client.setTimeoutSeconds(originalLevel);
				if (status != ServerStatus.OK) {
					errorMessage.append(StatusMessages.getStatusText(status));
				}
			} else {
				status = ServerStatus.CannotConnect;
			}
		return status;
	}

	public boolean changePassword(String host, String currentPassword, String newPassword,
			boolean isAdmin, StringBuilder errorMessage) {
		this.userSession = null;
		LoginHelper loginHelper = new LoginHelper(this, host, currentPassword, null );
		boolean returnValue = false;
		try {
			loginHelper.changePassword(newPassword, isAdmin);
			returnValue = true;
		} catch (LoginException ex) {
			errorMessage.setLength(0);
			if (ex.getErrors() != null) {
				this.reportStatus(ex.getErrors(), ex.getStatus());
			} else {
				errorMessage.append(ex.getMessage());
			}
		}
		return returnValue;
	}

	public ServerStatus fetchAllForUser(String host, StringBuilder errorMessage) {
		ServerStatus status = ServerStatus.ClientProcessError;
		ArrayList<String> statusList = new ArrayList<String>();
			errorMessage.setLength(0);
			if (!this.isCommEnabled()) {
				errorMessage.append(Messages.getMessage("CommNotEnabled"));
				return status;
			}
			if (this.client.isSocketConnected()) {
				this.client.setUserId(host);
				status = client.getServerVersion(statusList);
				if (status != ServerStatus.OK) {
					errorMessage.append(StatusMessages.getStatusText(status));
				}
			} else {
				status = ServerStatus.CannotConnect;
			}
		return status;
	}

	public void queueItem(ProfileItem item) {
		synchronized (itemQueues) {
			if (item.getIndex() < itemQueues.size()) {
				itemQueues.elementAt(item.getIndex()).add(item);
			}
		}
	}

	public void clearRows(int firstRow, int lastRow) {
		if (lastRow < 0) {
			lastRow = screenManager.screen.lineCount - 1;
		}
		if (lastRow < firstRow) {
			return;
		}
		hostClearRows(firstRow, lastRow);
		String blankText = StringUtils.repeatChar(' ', screenManager.getLineLength());
		String blankAttributes = StringUtils.repeatChar('\u0001', screenManager.getLineLength());
		for (int row = firstRow; row <= lastRow; row++) {
			screenManager.setLine(row, blankText, blankAttributes);
		}
		Screen buffer = screenManager.screen;
		buffer.cursor = firstRow - 1;
		if (buffer.cursor < -1) {
			buffer.cursor = -1;
		}
	}

	public boolean bindValue(String propertyName, StorageLocation binding) {
		try {
			if (commandThread != null) {
				return commandThread.applyAttributes(propertyName, binding);
			}
		} catch (Exception ex) {
		}
		return false;
	}

	public void writeText(int row, int column, String text, char attribute) {
		if (screenManager.getLineLength() != 0 && screenManager.getLineCount() != 0
				&& row < screenManager.getLineCount() && column <= screenManager.getLineLength()) {
			if (text.length() + column > screenManager.getLineLength()) {
				text = text.substring(0, screenManager.getLineLength() - column);
			}
			int lineBreak = StringUtils.indexOfAny(text, new char[]{'\n', '\r'});
			if (lineBreak > -1) {
				text = text.substring(0, lineBreak);
			}
			hostWriteText(row, column, text, attribute);
			screenManager.replaceText(row, column, text, attribute);
			if (row > screenManager.getCursor()) {
				screenManager.setCursor(row);
			}
		}
	}

	// Word-wraps each line to the screen width and scrolls when the last row is reached.
	public void writeLines(String text, char attribute) {
		if (this.screenManager.getLineLength() != 0 && this.screenManager.getLineCount() != 0) {
			String[] lines = StringUtils.splitOnEither(text, '\n', '\r');
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				String remaining = line;
				while (remaining.length() > 0 || line.length() == 0) {
					String part;
					if (remaining.length() > getScreenColumns()) {
						part = remaining.substring(0, getScreenColumns());
						int lastSpace = part.lastIndexOf(' ');
						if (lastSpace == -1) {
							remaining = StringUtils.trimLeadingSpaces(remaining.substring(getScreenColumns()));
						} else {
							part = remaining.substring(0, lastSpace);
							lastSpace++;
							remaining = StringUtils.trimLeadingSpaces(remaining.substring(lastSpace));
						}
					} else {
						part = remaining;
						remaining = "";
					}
					if (screenManager.screen.cursor > screenManager.getLineCount() - 2) {
						screenManager.screen.scrollLines(0, screenManager.getLineCount() - 1, 1);
						screenManager.screen.cursor = screenManager.getLineCount() - 2;
						hostScroll(0, screenManager.getLineCount() - 1, 1);
					}
					screenManager.screen.cursor++;
					hostWriteText(screenManager.getCursor(), 0, part, attribute);
					screenManager.replaceText(screenManager.getCursor(), 0, part, attribute);
					if (line.length() == 0) {
						break;
					}
				}
			}
		}
	}

	public void getRowData(int row, StringHolder text, StringHolder attributes) throws Exception {
		if (row < 0 || row >= screenManager.getLineCount()) {
			throw new Exception("ClientSession.GetRowData row parameter out of range");
		}
		text.value = screenManager.screen.chars.elementAt(row);
		attributes.value = screenManager.screen.attributes.elementAt(row);
	}

	public void reportStatus(ArrayList<String> errors, ServerStatus status) {
		if (!suppressStatusMessages && status != ServerStatus.OK) {
			StringBuilder message = new StringBuilder();
			if (errors != null && errors.size() > 0) {
				for (int i = 0; i < errors.size(); i++) {
					message.append(errors.get(i));
					message.append('\n');
				}
				message.append('\n');
			}
			logMessage(message.append(StatusMessages.getStatusDetail(status)).toString());
		}
	}

	@Override
	public void addErrorLine(String line) {
		errorLog.push(line);
		hasErrors = true;
	}

	@Override
	public void requestAbort() {
		abortRequested = true;
	}

	public void hostScroll(int firstRow, int lastRow, int count) {
		try {
			if (commandThread != null) {
				commandThread.setGridCell(firstRow, lastRow, count);
			}
		} catch (Exception ex) {
		}
	}

	public int showMenu(CaptureImageItem.ImageRequest request) {
		int result = 2;
		try {
			if (commandThread != null) {
				result = commandThread.captureImage(request);
			}
		} catch (Exception ex) {
		}
		return result;
	}

	public int showDialog(ChatbotTurn request) {
		int result = 1;
		try {
			if (commandThread != null) {
				result = commandThread.showChatbot(request);
			}
		} catch (Exception ex) {
		}
		return result;
	}

	public boolean launchWire(WireHandle wire) {
		boolean launched = false;
		try {
			if (commandThread != null) {
				launched = commandThread.launchWire(wire);
			}
		} catch (Exception ex) {
			Services.fileOptions.logError(1, "Error Launching Wire", ex);
		}
		return launched;
	}

	public boolean confirm(String text, boolean defaultValue) {
		boolean returnValue = false;
		try {
			returnValue = commandThread != null ? commandThread.saveSetting(text, defaultValue)
					: Services.logger.checkFileState(text, defaultValue);
		} catch (Exception ex) {
		}
		return returnValue;
	}

	public int showPopup(MessageDialog popup) {
		try {
			if (commandThread != null) {
				return commandThread.showDialog(popup);
			}
		} catch (Exception ex) {
		}
		return -1;
	}

	public boolean handleObject(Object value) {
		try {
			if (commandThread != null) {
				return commandThread.showForm(value);
			}
		} catch (Exception ex) {
		}
		return false;
	}

	public void closeWire(boolean withError) {
		try {
			if (commandThread != null) {
				commandThread.closeWire(withError);
			}
		} catch (Exception ex) {
			Services.fileOptions.logError(1, "Exception in hostCloseWire ", ex);
		}
	}

	public boolean setPropertyValue( String propertyName, String value, String elementContext) {
		boolean returnValue = false;
		try {
			if (commandThread != null) {
				returnValue = commandThread.setPropertyValue(propertyName, value, elementContext);
			}
		} catch (Exception ex) {
		}
		return returnValue;
	}

	public boolean setPropertyNumber(String propertyName, String value, double number) {
		boolean returnValue = false;
		try {
			if (commandThread != null) {
				returnValue = commandThread.setPropertyNumber(propertyName, value, number);
			}
		} catch (Exception ex) {
		}

		return returnValue;
	}

	public boolean setDateValue( String propertyName, String value, Date date) {
		boolean returnValue = false;
		try {
			if (commandThread != null) {
				returnValue = commandThread.setDateValue(propertyName, value, date);
			}
		} catch (Exception ex) {
		}
		return returnValue;
	}

	public boolean processRecords( ArrayList<SingleAssignment> assignments, AppDefinition definition, StringHolder sh) {
		boolean returnValue = false;
		try {
			if (this.commandThread != null)
				returnValue = this.commandThread.processRecords(assignments, this, definition, sh);
		} catch (Exception ex) {
		}
		return returnValue;
	}

	public boolean processRecordsWithTimeout(ArrayList<SingleAssignment> assignments, long timeoutValue) {
		try {
			return commandThread != null ? commandThread.processRecordsAt(assignments, this, timeoutValue) : false;
		} catch (Exception ex) {
			throw ex;
		}
	}

	public boolean executeWithArgs(String name, Map<String, String> args) {
		try {
			return commandThread != null ? commandThread.sendRequest(name, args) : false;
		} catch (Exception ex) {
			throw ex;
		}
	}

	public void hostSetField(int fieldIndex, String value) {
		try {
			if (commandThread != null) {
				commandThread.setText(fieldIndex, value);
			}
		} catch (Exception ex) {
		}
	}

	public ServerStatus obtainPlatform(String userId, String platformName, StringHolder platform,
			StringBuilder errorMessage) {
		platform.value = "";
		ServerStatus status = ServerStatus.ClientProcessError;
		errorMessage.setLength(0);
		if (connectionBlocked) {
			return ServerStatus.CannotConnect;
		}
		ServerStatus result;
		try {
			if (!isCommEnabled()) {
				errorMessage.append(Messages.getMessage("CommNotEnabled"));
				return ServerStatus.CannotConnect;
			}
			if (StringUtils.isEmpty(userId)) {
				tracer.traceFormatted(SessionTracer.TraceCategory.Operations, "ObtainPlatforms: invalid commClient parameter");
				errorMessage.append(StatusMessages.getStatusText(status));
				return status;
			}
			client.setUserId(userId);
			ArrayList<String> statusList = new ArrayList<>();
			StringHolder found = new StringHolder();
			result = client.getPlatforms(platformName, found, statusList);
			reportStatus(statusList, result);
			if (StatusMessages.getStatusCategory(result) == StatusCategory.Rejected) {
				errorMessage.append(StatusMessages.getStatusText(result));
				return result;
			}
			if (result == ServerStatus.OK) {
				if (StringUtils.isEmpty(found.value)) {
					errorMessage.append(StringUtils.formatString(Messages.getMessage("DefPlatformNoExist"), platformName));
					return ServerStatus.PlatformNotExist;
				}
				platform.value = found.value;
			} else {
				errorMessage.append(StatusMessages.getStatusText(result));
				if (StatusMessages.getStatusCategory(result) == StatusCategory.Rejected) {
					tracer.traceFormatted(SessionTracer.TraceCategory.Operations, "ObtainPlatforms error: %s", errorMessage.toString());
				}
			}
		} catch (Exception ex) {
			tracer.traceFormatted(SessionTracer.TraceCategory.Operations, "ObtainPlatforms exception: {0}", ex.toString());
			result = ServerStatus.ClientProcessError;
		}
		return result;
	}

	// Adds the values not yet present to an existing list, or stores the list under a new key.
	public void addCachedList(String key, ArrayList<String> values) {
		if (!cachedLists.containsKey(key)) {
			cachedLists.put(key, values);
			return;
		}
		ArrayList<String> existing = cachedLists.get(key);
		if (existing == null) {
			return;
		}
		for (int i = 0; i < values.size(); i++) {
			if (!existing.contains(values.get(i))) {
				existing.add(values.get(i));
			}
		}
	}

	public int findRecord(Map<String, String> filter, String recordSetName, int startIndex, IntHolder foundIndex) {
		return commandThread.findRecord(filter, recordSetName, startIndex, foundIndex);
	}

	public int showList(int mode, GpsAccuracy item, boolean flag) {
		return commandThread.captureLocation(mode, item, flag);
	}

	public void setRepositoryList(RepositoryList repositoryList) {
		this.repositoryList = repositoryList;
	}

	public boolean completeLogin(String password, String workgroupId, StringBuilder exceptionMessage) {
		LoginHelper loginHelper = new LoginHelper(this, password, workgroupId,null);
		boolean result = false;
		try
		{
			loginHelper.completeLogin();
			result = true;
		}
		catch (LoginException ex)
		{
			exceptionMessage.setLength(0);
			exceptionMessage.append(ex.getMessage());
		}
		return result;
	}

	public void navigate(String target, boolean firstFlag, boolean secondFlag) {
		commandThread.queueWireEvent(target, firstFlag, secondFlag);
	}
}
