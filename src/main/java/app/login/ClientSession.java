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
import com.brinetia.mobileclient.ui.dialog.DialogRequest;
import com.brinetia.mobileclient.ui.panel.PanelState;
import com.brinetia.mobileclient.ui.view.ListPopup;
import com.brinetia.mobileclient.ui.view.ScreenView;

import mobile.client.app.comm.CommSettings;
import app.comm.ThreadSafeClient;
import app.cache.list.AppListCache;
import mobile.client.app.core.cache.CacheHandler;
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
import mobile.client.app.core.cache.ValueBinding;
import app.flow.step.CallWireItem;
import app.flow.step.FlowItem;
import mobile.client.app.core.flow.ListItem;
import mobile.client.app.core.flow.RecordSet;
import mobile.client.app.core.flow.ScreenItem;
import app.flow.step.SingleAssignment;
import app.flow.step.WireHandle;
import mobile.client.app.core.flow.menu.MenuRequest;
import app.engine.AppDefinition;
import app.engine.CommandThread;
import mobile.client.app.core.host.HostHandler;
import mobile.client.app.core.host.HostState;
import app.marker.Messages;
import mobile.client.app.core.status.MessageType;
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
import mobile.client.app.engine.UserIdRules;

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
	public static HostHandler hostHandler;
	public static CacheHandler cacheHandler;
	public static int sessionCount;
	public boolean keepAlive;
	public boolean offline;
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
	public Vector<Vector<Point2>> providerRows;
	public boolean keyboardVisible;
	public boolean backEnabled;
	public Location2 location;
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
	public PanelState mainPanel;
	public OrgUnitFile orgUnitFile;
	public PanelState sidePanel;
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
	public HostState hostState;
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
	public boolean menuVisible = false;
	public boolean showStatus = false;
	public boolean promptVisible = false;
	public boolean repaintNeeded = false;
	public boolean hasSession = false;
	public boolean showHeader = false;
	public boolean showFooter = false;
	public boolean showIcon = false;
	public boolean showClock = false;
	public boolean showBattery = false;
	public boolean scannerEnabled = false;
	public boolean soundEnabled = false;
	public boolean vibrateEnabled = false;
	public boolean transitionPending = false;
	public String lastCommand = "";
	public String lastError = "";
	public boolean restarting = false;
	private TransRecordQueue transRecordQueue = new TransRecordQueue();
	public boolean connectionBlocked = false;
	public SavedLogin savedLogin = null;
	public String lastPlatform = "";
	public String[] labels;
	private int sequenceNumber;

	public ClientSession() {
		initComponents();
		entryStack = new Stack<>();
		labels = new String[10];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = "";
		}
		sequenceNumber = 0;
		savedLogin = RememberMeStore.load();
	}

	private void setCurrentUser(LoginValidator value) {
		currentUser = value;

		if (client != null) {
			client.setUserId((value == null || !value.hasUserId()) ? "" : value.getUserId());
			client.setPath(value == null ? "EN" : value.getClientId());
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
		client = Services.database;
		client.setQuery(null);
		appDefinition = new AppDefinition();
		screenManager = new ScreenManager();
		orgUnitFile = new OrgUnitFile(this);
		commandThread = null;
		dbSchemaCache = new DbSchemaCache(this);
		location = new Location2();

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
			tracer.trace(SessionTracer.TraceCategory.Operations, "ElectronicSignatureStdVerify: user data from users file is null");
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
		Services.database.setUserId(userId);
		ServerStatus status = Services.database.terminateUser(errors);
		if (status == ServerStatus.OK) {
			return true;
		}
		this.reportStatus(errors, status);
		if (tracer.isEnabled(SessionTracer.TraceCategory.Operations)) {
			StringBuffer message = new StringBuffer("TerminateUser status: " + status.getDescription());
			if (errors.size() > 0) {
				message.append("Errors:");
				for (int i = 0; i < errors.size(); i++) {
					message.append(errors.get(i) + "\n");
				}
			}
			tracer.trace(SessionTracer.TraceCategory.Operations, message.toString());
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
				commandThread.repaint();
			}
		} catch (Exception ex) {
		}
	}

	public void hostFocus() {
		try {
			if (commandThread != null) {
				commandThread.focus();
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
				commandThread.restore();
			}
		} catch (Exception ex) {
		}
	}

	public void hostBeginUpdate() {
		try {
			if (commandThread != null) {
				commandThread.beginUpdate();
			}
		} catch (Exception ex) {
		}
	}

	public void hostEndUpdate() {
		try {
			if (commandThread != null) {
				commandThread.endUpdate();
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
		menuVisible = true;
		showStatus = true;
		promptVisible = true;
		repaintNeeded = true;
		hasSession = false;
		showHeader = true;
		showFooter = true;
		showIcon = true;
		showClock = false;
		showBattery = false;
		scannerEnabled = Services.fileOptions.hasScanner();
		soundEnabled = true;
		vibrateEnabled = true;
	}

	public boolean canUseAdminFeatures() {
		if (!securityProfile.mobileUserRestricted) {
			return true;
		}
		return currentUser.userType != UserType.MobileClientUser;
	}

	public boolean isReservedUser() {
		return currentUser != null && currentUser.hasUserId() && UserIdRules.isReserved(currentUser.getUserId());
	}

	boolean isDeviceRegistered() {
		return deviceCache.containsEntry(configStore.getDeviceName());
	}

	public boolean isNotificationEnabled() {
		return NotificationStore.enabled
				&& (CommSettings.pushEnabled || PushRegistrar.registered);
	}

	public boolean isHostActive() {
		return commandThread.isActive();
	}

	public void hostClose() {
		try {
			if (commandThread != null) {
				commandThread.close();
			}
		} catch (Exception ex) {
		}
	}

	public void pushClientState() {
		if (clientState != null) {
			entryStack.push(clientState);
		}
		clientState = new ClientState();
		clientState.reset();
		clientState.totalTime = 0.0;
		clientState.detail = "";
		clientState.stopwatch = new Stopwatch();
		clientState.stopwatch.start();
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
			errorLog.insertElementAt(Services.dateFormat.format(new Date(), "yyyy-MM-dd HH:mm:ss"), 1);
			errorLog.insertElementAt(String.format("Device name: %s", configStore.getDeviceName()), 2);
			errorLog.insertElementAt(String.format("Device model: %s", Services.fileOptions.getDeviceModel()), 3);
			if (Metrics.isEnabled()) {
				Metrics.reportError(text);
			}
			errorLogCache.write(errorLog);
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
	}

	public boolean sendPendingRecords() {
		if ((this.transRecordQueue != null)) {
			return this.transRecordQueue.sendRecords(this);
		} else {
			tracer.trace(SessionTracer.TraceCategory.File, "SendRecords: uploadFileInstance == null");
			return false;
		}
	}

	public void hostStop() {
		commandThread.stop();
	}

	public int getHostState() {
		return commandThread.getState();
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
			tracer.trace(SessionTracer.TraceCategory.File, "MoveTransRecordsToTemp: uploadFileInstance == null");
			return false;
		}
	}

	public boolean moveTransRecordsToMain(int queueKey) {
		if ((this.transRecordQueue != null)) {
			return this.transRecordQueue.moveTransRecordsToMain(this, queueKey);
		} else {
			tracer.trace(SessionTracer.TraceCategory.File, "MoveTransRecordsToMain: uploadFileInstance == null");
			return false;
		}
	}

	void resetDeviceCache() {
		deviceCache.reload();
		deviceCache.clear();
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
		String key = CryptoHelper.getKey();
		for (int i = 0; i < decrypted.length; i++) {
			decrypted[i] = CryptoHelper.decrypt(lines.get(i), key);
		}
		if (decrypted.length > 0) {
			userSession = new UserSession();
			userSession.load(decrypted[0]);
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
		return screenManager.getColumnCount();
	}

	public int getScreenRows() {
		if (screenManager == null) {
			return 0;
		}
		return screenManager.getRowCount();
	}

	// Scrolls the screen by one row when the cursor is on the last row.
	public int getNextRow() {
		if (screenManager.buffer == null) {
			return 0;
		}
		if (screenManager.getCurrentRow() > screenManager.getRowCount() - 2) {
			screenManager.buffer.scroll(0, screenManager.getRowCount() - 1, 1);
			screenManager.setCurrentRow(screenManager.getRowCount() - 2);
			hostScroll(0, screenManager.getRowCount() - 1, 1);
		}
		return screenManager.buffer.cursorRow + 1;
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
				commandThread.waitForKey();
			}
		} catch (Exception ex) {
		}
	}

	public ServerStatus logOnCurrentUser(boolean isAdmin, StringBuilder exceptionMessage) {
		userProfileCache.clear();
		userProfileCache.reload();
		return fetchFromUserProfile(this.currentUser.getUserId(), isAdmin, exceptionMessage);
	}

	ServerStatus fetchFromSecurityProfile(String host, boolean isAdmin, StringBuilder exceptionMessage) {
		return fetchFromSource( host, isAdmin, exceptionMessage, this.securityProfile);
	}

	public void clearScreen() {
		if (screenManager.buffer != null) {
			clearRows(0, screenManager.getRowCount() - 1);
			screenManager.buffer.cursorRow = -1;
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
				Services.logger.logEntry(line, title);
			}
		} catch (Exception ex) {
		}
	}

	ServerStatus fetchFromMessageDefault(String host, boolean isAdmin, StringBuilder exceptionMessage) {
		return fetchFromSource( host, isAdmin, exceptionMessage, Messages.defaultSource);
	}

	public int findNameIndex(String name, boolean ignoreCase) {
		for (int i = 0; i < NameTable.names.length; i++) {
			if (ignoreCase) {
				if (NameTable.names[i].equalsIgnoreCase(name)) {
					return i;
				}
			} else if (NameTable.names[i].equals(name)) {
				return i;
			}
		}
		return 0;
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
				number = commandThread.getNumberValue(propertyName, value);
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
		FlowItem item = AppMain.mainSession.definition.items.find(name);
		return item instanceof ScreenItem && ((ScreenItem) item).modal;
	}

	public void updateCurrentUser(UserSession session) {
		currentUser.update(session);
		setCurrentUser(currentUser);
	}

	public boolean isRoleAllowed(String roleId) {
		return rolesFile.isAllowed(roleId, currentUser.getRoles());
	}

	public void resetSession() {
		Metrics.setContext((String) null);
		hasErrors = false;
		abortRequested = false;
		displayText = "";
		entryStack.removeAllElements();
		hostClearRows(0, screenManager.getRowCount() - 1);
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
				transRecordQueue.clearFile(this, (byte) i);
			}
		}
		Services.tempFiles.clear();
	}

	public Vector<String> getValueList(String propertyName) {
		try {
			if (commandThread != null) {
				return commandThread.getValueList(propertyName);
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
		return configStore.isCommEnabled();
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
			tracer.trace(SessionTracer.TraceCategory.Operations, "Exception in executing showHelpURL : %s", ex.getMessage());
			throw ex;
		}
	}

	public boolean isActionAllowed(UserAction action) {
		if (securityProfile != null && securityProfile.fullAccess) {
			return true;
		}
		if (currentUser != null && currentUser.userType != UserType.MobileClientUser) {
			return true;
		}
		boolean allowed = false;
		if (currentUser != null) {
			if (action == UserAction.Exit) {
				if (currentUser.userType != UserType.MobileClientUser) {
					allowed = true;
				}
			} else {
				allowed = currentUser.isAllowed(action);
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
				commandThread.setStatus(text);
			}
		} catch (Exception ex) {
		}
	}

	// Terminates the user's other session on the server if the user agrees.
	boolean isDeviceCached(String host) {
		return Services.logger.confirmTerminate() ? terminateUser(host) : false;
	}

	public UserDataCache getUserDataCache() {
		return userDataCache;
	}

	public String getStringValue(String propertyName, String value) {
		String text = new String();
		try {
			if (commandThread != null) {
				text = commandThread.getStringValue(propertyName, value);
			}
		} catch (Exception ex) {
		}
		return text;
	}

	public ScreenView getScreenView() {
		return commandThread.getScreenView();
	}

	public String getString(String propertyName, String value) {
		return getStringValue(propertyName, value);
	}

	public String getPropertyText(String propertyName, boolean flag) {
		try {
			if (commandThread != null) {
				return commandThread.getPropertyText(propertyName, flag);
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
				returnValue = commandThread.isPropertySet(propertyName, flag);
			}
		} catch (Exception ex) {
		}
		return returnValue;
	}

	public boolean addTransRecord(int queueKey, String payloadA, String payloadB, String payloadC) {
		if ((this.transRecordQueue != null)) {
			return this.transRecordQueue.updateTransRecordText(this, queueKey, payloadA, payloadB, payloadC);
		} else {
			tracer.trace(SessionTracer.TraceCategory.File, "AddTransRecord string data: uploadFileInstance == null");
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
				commandThread.clearRows(firstRow, lastRow);
			}
		} catch (Exception ex) {
		}
	}

	public void hostSelectRow(int row) {
		try {
			if (commandThread != null) {
				commandThread.selectRow(row);
			}
		} catch (Exception ex) {
		}
	}

	public boolean countTransRecords(int queueKey, char recordType, IntHolder recordCount) {
		recordCount.value = 0;
		if ((this.transRecordQueue != null)) {
			return this.transRecordQueue.countTransRecords(this, queueKey, recordType, recordCount);
		} else {
			tracer.trace(SessionTracer.TraceCategory.File, "CountTransRecords: uploadFileInstance == null");
			return false;
		}
	}

	public void hostWriteText(int row, int column, String text, char attribute) {
		try {
			if (commandThread != null) {
				commandThread.writeText(row, column, text, attribute);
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
				commandThread.inputField(fieldIndex);
			}
		} catch (Exception ex) {
		}
	}

	public boolean deleteTransFile(int fileKey) {
		if ((this.transRecordQueue != null)) {
			this.transRecordQueue.deleteTransFile(this, fileKey);
			return true;
		} else {
			tracer.trace(SessionTracer.TraceCategory.File, "DeleteTransFile: uploadFileInstance == null");
			return false;
		}
	}

	public void dispatchItem(ProfileItem item) {
		commandThread.dispatchItem(item);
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
		} catch (LoginCancelledException lex) {
			exceptionMessage.setLength(0);
		}

		return result;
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
					status = Services.database.getServerFile(host, password, signatureVerified, statusList);
					this.reportStatus(statusList, status);
					if (status != ServerStatus.OK) {
						errorMessage.append(StatusMessages.getStatusText(status));
					} else {
						errorMessage.setLength(0);
					}
					return status;
			}
				tracer.trace(SessionTracer.TraceCategory.Application,
								"PerformCheckElectronicSignature: invalid commClient parameter.");
						errorMessage.append(prompt);
		return status;
	}

	private ServerStatus runFileDateCheck(MessageType messageType, String host, boolean isAdmin,
			boolean checkExists, String currentContent, StringBuilder response, FlagBox updateAvailable) {
		updateAvailable.enabled = true;
		ServerStatus status = ServerStatus.OK;
		if (currentContent != null && currentContent.length() > 0) {
			StringBuilder serverContent = new StringBuilder();
			ArrayList<String> statusList = new ArrayList<String>();
					Services.database.setUserId(host);
					status = Services.database.sendCommand(messageType, isAdmin, serverContent,
							statusList);
					if ((status != ServerStatus.OK) && ((messageType == MessageType.GetLangMainFileDateTime) || (messageType == MessageType.GetLangUserFileDateTime)))
						status = ServerStatus.OK;
					this.reportStatus(statusList, status);
					if (checkExists && (status == ServerStatus.DuplicateLicensedUser) && this.isDeviceCached(host)) {
						serverContent.setLength(0);
							status = Services.database.sendCommand(messageType, isAdmin, serverContent,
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

	private ServerStatus runCheckWithBuilders(String host, MessageType messageType, boolean isAdmin,
			boolean checkExists, StringBuilder content, StringBuilder response) {
			Services.database.setUserId(host);
			ArrayList<String> statusList = new ArrayList<String>();
					ServerStatus status = Services.database.sendCommand(messageType, isAdmin, content,
							statusList);
					this.reportStatus(statusList, status);
					if (StatusCategory.Rejected == StatusMessages.getStatusCategory(status)) {
						response.append(StatusMessages.getStatusText(status));
						return status;
					}
					if (checkExists && (status == ServerStatus.DuplicateLicensedUser) && this.isDeviceCached(host)) {
						content.setLength(0);
							status = Services.database.sendCommand(messageType, isAdmin, content,
									statusList);
							this.reportStatus(statusList, status);
					}
		return status;
	}

	public ServerStatus getGlobalConfigElements(StringBuilder downloadedContent,
			StringBuilder errorMessage) {
		String host = this.getCurrentUser().getUserId();
		return this.runCheckWithBuilders( host,
				MessageType.GetGlobalConfigElements, true, true, downloadedContent, errorMessage);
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
			status = this.runFileDateCheck(profileSource.getFileDateTime(), host, profileSource.getFileLocation(),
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
			status = this.runCheckWithBuilders(host, profileSource.getTypeOf(), profileSource.isSecure(), isAdmin,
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
			Services.database.setUserId(this.currentUser.getUserId());
					status = Services.database.getAppList(content, statusList);
					this.reportStatus(statusList, status);
					if (StatusCategory.Rejected == StatusMessages.getStatusCategory(status)) {
						errorMessage.append(StatusMessages.getStatusText(status));
					} else {
						if (isAdmin && (status == ServerStatus.DuplicateLicensedUser)
								&& this.isDeviceCached(this.currentUser.getUserId())) {
							content.setLength(0);
								status = Services.database.getAppList(content, statusList);
								this.reportStatus(statusList, status);
						}
						if (status == ServerStatus.OK) {
							this.getAppListCache().parseAppList(content.toString());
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
			if (toDevice || this.client.isReady()) {
				this.client.setUserId(host);
				int originalLevel = this.client.getLevel();
				this.client.setLevel(4);
				StringBuilder response = new StringBuilder();
					status = this.client.sendCommand(MessageType.PingUTC, false, response,
							statusList);
					this.reportStatus(statusList, status);
					if (status == ServerStatus.DuplicateLicensedUser) {
						if (!toDevice) {
							this.client.reset();
							status = ServerStatus.CannotConnect;
						} else if (isAdmin && this.isDeviceCached(host)) {
								status = this.client.sendCommand(MessageType.PingUTC, false, response,
									statusList);
								this.reportStatus(statusList, status);
						}
					}
				this.client.setLevel(originalLevel);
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
			if (toDevice || this.client.isReady()) {
				this.client.setUserId(host);
				int originalLevel = this.client.getLevel();
				this.client.setLevel(4);
								status = this.client.sendCommand(MessageType.GetOktasettingsByUserId, false,
										settings, statusList);
						if (status == ServerStatus.DuplicateLicensedUser) {
							if (!toDevice) {
								this.client.reset();
								status = ServerStatus.CannotConnect;
							} else if (isAdmin && this.isDeviceCached(host)) {
										status = this.client.sendCommand(MessageType.GetOktasettingsByUserId,
												false, settings, statusList);
										this.reportStatus(statusList, status);
							}
						} else if (status == ServerStatus.UserNotPresent) {
							this.logMessage(Messages.getMessage(status.getMessageKey()).replace("{0}", host));
						} else {
							this.reportStatus(statusList, status);
						}
				this.client.setLevel(originalLevel);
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
			if (this.client.isReady()) {
				this.client.setUserId(host);
				client.fetchAll(statusList);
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
			if (item.getQueueIndex() < itemQueues.size()) {
				itemQueues.elementAt(item.getQueueIndex()).add(item);
			}
		}
	}

	public void clearRows(int firstRow, int lastRow) {
		if (lastRow < 0) {
			lastRow = screenManager.buffer.lineCount - 1;
		}
		if (lastRow < firstRow) {
			return;
		}
		hostClearRows(firstRow, lastRow);
		String blankText = StringUtils.repeat(' ', screenManager.getColumnCount());
		String blankAttributes = StringUtils.repeat('\u0001', screenManager.getColumnCount());
		for (int row = firstRow; row <= lastRow; row++) {
			screenManager.setRow(row, blankText, blankAttributes);
		}
		ScreenBuffer buffer = screenManager.buffer;
		buffer.cursorRow = firstRow - 1;
		if (buffer.cursorRow < -1) {
			buffer.cursorRow = -1;
		}
	}

	public boolean bindValue(String propertyName, ValueBinding binding) {
		try {
			if (commandThread != null) {
				return commandThread.bindValue(propertyName, binding);
			}
		} catch (Exception ex) {
		}
		return false;
	}

	public void writeText(int row, int column, String text, char attribute) {
		if (screenManager.getColumnCount() != 0 && screenManager.getRowCount() != 0
				&& row < screenManager.getRowCount() && column <= screenManager.getColumnCount()) {
			if (text.length() + column > screenManager.getColumnCount()) {
				text = text.substring(0, screenManager.getColumnCount() - column);
			}
			int lineBreak = StringUtils.indexOfAny(text, new char[]{'\n', '\r'});
			if (lineBreak > -1) {
				text = text.substring(0, lineBreak);
			}
			hostWriteText(row, column, text, attribute);
			screenManager.writeText(row, column, text, attribute);
			if (row > screenManager.getCurrentRow()) {
				screenManager.setCurrentRow(row);
			}
		}
	}

	// Word-wraps each line to the screen width and scrolls when the last row is reached.
	public void writeLines(String text, char attribute) {
		if (this.screenManager.getColumnCount() != 0 && this.screenManager.getRowCount() != 0) {
			String[] lines = StringUtils.split(text, '\n', '\r');
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				String remaining = line;
				while (remaining.length() > 0 || line.length() == 0) {
					String part;
					if (remaining.length() > getScreenColumns()) {
						part = remaining.substring(0, getScreenColumns());
						int lastSpace = part.lastIndexOf(' ');
						if (lastSpace == -1) {
							remaining = StringUtils.trimStart(remaining.substring(getScreenColumns()));
						} else {
							part = remaining.substring(0, lastSpace);
							lastSpace++;
							remaining = StringUtils.trimStart(remaining.substring(lastSpace));
						}
					} else {
						part = remaining;
						remaining = "";
					}
					if (screenManager.buffer.cursorRow > screenManager.getRowCount() - 2) {
						screenManager.buffer.scroll(0, screenManager.getRowCount() - 1, 1);
						screenManager.buffer.cursorRow = screenManager.getRowCount() - 2;
						hostScroll(0, screenManager.getRowCount() - 1, 1);
					}
					screenManager.buffer.cursorRow++;
					hostWriteText(screenManager.getCurrentRow(), 0, part, attribute);
					screenManager.writeText(screenManager.getCurrentRow(), 0, part, attribute);
					if (line.length() == 0) {
						break;
					}
				}
			}
		}
	}

	public void getRowData(int row, StringHolder text, StringHolder attributes) throws Exception {
		if (row < 0 || row >= screenManager.getRowCount()) {
			throw new Exception("ClientSession.GetRowData row parameter out of range");
		}
		text.value = screenManager.buffer.textRows.elementAt(row);
		attributes.value = screenManager.buffer.attributeRows.elementAt(row);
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
				commandThread.scroll(firstRow, lastRow, count);
			}
		} catch (Exception ex) {
		}
	}

	public int showMenu(MenuRequest request) {
		int result = 2;
		try {
			if (commandThread != null) {
				result = commandThread.showMenu(request);
			}
		} catch (Exception ex) {
		}
		return result;
	}

	public int showDialog(DialogRequest request) {
		int result = 1;
		try {
			if (commandThread != null) {
				result = commandThread.showDialog(request);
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
			returnValue = commandThread != null ? commandThread.confirm(text, defaultValue)
					: Services.logger.confirm(text, defaultValue);
		} catch (Exception ex) {
		}
		return returnValue;
	}

	public int showPopup(ListPopup popup) {
		try {
			if (commandThread != null) {
				return commandThread.showPopup(popup);
			}
		} catch (Exception ex) {
		}
		return -1;
	}

	public boolean handleObject(Object value) {
		try {
			if (commandThread != null) {
				return commandThread.handleObject(value);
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
			return commandThread != null ? commandThread.processRecordsWithTimeout(assignments, this, timeoutValue) : false;
		} catch (Exception ex) {
			throw ex;
		}
	}

	public boolean executeWithArgs(String name, Map<String, String> args) {
		try {
			return commandThread != null ? commandThread.executeWithArgs(name, args) : false;
		} catch (Exception ex) {
			throw ex;
		}
	}

	public void hostSetField(int fieldIndex, String value) {
		try {
			if (commandThread != null) {
				commandThread.setField(fieldIndex, value);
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
				tracer.trace(SessionTracer.TraceCategory.Operations, "ObtainPlatforms: invalid commClient parameter");
				errorMessage.append(StatusMessages.getStatusText(status));
				return status;
			}
			client.setUserId(userId);
			ArrayList<String> statusList = new ArrayList<>();
			StringHolder found = new StringHolder();
			result = client.obtainPlatform(platformName, found, statusList);
			reportStatus(statusList, result);
			if (StatusMessages.getStatusCategory(result) == StatusCategory.Rejected) {
				errorMessage.append(StatusMessages.getStatusText(result));
				return result;
			}
			if (result == ServerStatus.OK) {
				if (StringUtils.isEmpty(found.value)) {
					errorMessage.append(StringUtils.formatMessage(Messages.getMessage("DefPlatformNoExist"), platformName));
					return ServerStatus.PlatformNotExist;
				}
				platform.value = found.value;
			} else {
				errorMessage.append(StatusMessages.getStatusText(result));
				if (StatusMessages.getStatusCategory(result) == StatusCategory.Rejected) {
					tracer.trace(SessionTracer.TraceCategory.Operations, "ObtainPlatforms error: %s", errorMessage.toString());
				}
			}
		} catch (Exception ex) {
			tracer.trace(SessionTracer.TraceCategory.Operations, "ObtainPlatforms exception: {0}", ex.toString());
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

	public int showList(int mode, ListItem item, boolean flag) {
		return commandThread.showList(mode, item, flag);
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
		commandThread.navigate(target, firstFlag, secondFlag);
	}
}
