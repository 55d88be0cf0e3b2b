/*
 * Drives the menu of client applications shown after login. onCreate starts a CommandThread that
 * refreshes the application list and posts onListLoaded, whose message 3 builds the
 * region-to-product map. That step then either opens the user's configured startup application or
 * builds the list view, sending the user to the promo/environment picker when the choice is not
 * fixed. Menu choices and activity results start further CommandThread workers (sync, transmit,
 * permission update, logoff, session switch) that report back through uiHandler message codes,
 * because dialogs and finish() belong on the UI thread. A worker that needs a yes/no answer posts
 * a message and blocks on answerLock until a dialog button stores the answer and notifies. The
 * fields applications, promoLevel, environment and worker are shared between the UI thread and
 * those workers, and the static saved comm fields carry connection settings from switchSession to
 * the later action-5 teardown.
 */
package com.brinetia.mobileclient.appmain;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.device.InactivityMonitor;
import app.device.RememberMeStore;
import app.cache.list.AppListEntry;
import app.cache.list.RepositoryFile;
import app.cache.list.RepositoryList;
import app.cache.list.ScriptFileCache;
import app.cache.list.StorageLocation;
import app.engine.AppIdentifier;
import app.engine.AppInfo;
import app.engine.AppInfoWrapper;
import app.engine.CommandThread;
import app.engine.ProfileKey;
import app.login.AuthMode;
import app.login.ClientSession;
import app.login.UserCommand;
import app.login.UserRole;
import app.comm.status.ServerStatus;
import app.comm.status.StatusMessages;
import app.marker.Messages;
import app.util.FlagBox;
import app.util.Services;
import app.util.StringHolder;
import app.util.StringUtils;
import app.scanner.BarcodeScanner;
import app.scanner.FileStorage;
import app.scanner.ScannerSelector;
import app.action.ActionType;

import com.brinetia.mobileclient.appmain.applist.AppIconSize;
import com.brinetia.mobileclient.appmain.applist.AppListController;
import com.brinetia.mobileclient.appmain.applist.AppListFactory;
import com.brinetia.mobileclient.appmain.applist.AppListMode;
import com.brinetia.mobileclient.appmain.applist.AppListSettings;
import com.brinetia.mobileclient.appmain.applist.AppListUtils;
import com.brinetia.mobileclient.appmain.applist.ScreenMetrics;
import com.brinetia.mobileclient.appsettings.MenuFilter;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.notifications.NotificationHelper;
import com.brinetia.mobileclient.notifications.PushRegistrar;
import com.brinetia.mobileclient.screens.ChangePassword;
import com.brinetia.mobileclient.screens.ClientAppScreenImpl;
import com.brinetia.mobileclient.screens.CommConfigScreen;
import com.brinetia.mobileclient.screens.DatabaseReplicationDialogFragment;
import com.brinetia.mobileclient.screens.FileManager;
import com.brinetia.mobileclient.screens.FullWidthDialogFragment;
import com.brinetia.mobileclient.screens.Logfiles;
import com.brinetia.mobileclient.screens.MCLogin;
import com.brinetia.mobileclient.screens.PasscodeEntry;
import com.brinetia.mobileclient.screens.PlatformConfig;
import com.brinetia.mobileclient.screens.ProgressDialogHelper;
import com.brinetia.mobileclient.screens.PromoLevelConfig;
import com.brinetia.mobileclient.screens.ScreenPreferences;
import com.brinetia.mobileclient.screens.TracePreferences;
import com.brinetia.mobileclient.shared.location.GPSMonitorService;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerService;
import com.brinetia.mobileclient.ui.appconfig.activity.AppConfigActivity;
import com.brinetia.mobileclient.ui.appconfig.fragment.AppConfigMainFragment;
import com.brinetia.mobileclient.ui.appconfig.storage.ConfigItemParser;
import com.brinetia.mobileclient.ui.drawer.DrawerController;
import com.brinetia.mobileclient.ui.drawer.MenuCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * List clicks arrive as adapter positions, and onItemClick and onItemLongClick use them directly
 * as indexes into applications. The list view must therefore be built from a list in the same
 * order, which refreshAppList ensures by copying applications into visibleApplications.
 */
public class AppMainScreen extends MCActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, MenuCallback {

    public static boolean finishRequested = false;
    /**
     * Assigned in onCreate only when Services.fileOptions does not report push as disabled, so it
     * stays null otherwise.
     */
    public PushRegistrar pushRegistrar;
    // Logout parameters
    private static String savedDeviceName;
    /**
     * savedDeviceName through savedSyncFlag are written by switchSession just before a startup
     * application is launched with request 5. They come from the COMM_CONFIG extra for actions 8
     * and 9, or from configStore for any other action. When that application returns,
     * switchSession(5) runs a worker that writes these values back into configStore. Being static,
     * they outlive this activity instance between those two steps.
     */
    private static int savedCommIndex;
    private static String savedCommAddress;
    private static int savedCommTimeout;
    private static boolean savedSyncFlag;
    /**
     * Built once by createRefreshListener in onCreate and passed to every
     * AppListFactory.createAppList call, so a swipe on any rebuilt list reloads the applications
     * on a background AsyncTask.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener;
    /**
     * Replaced with a new DrawerController each time the list view is rebuilt. It stays null until
     * the first list build after message 3.
     */
    private DrawerController drawerController;
    /**
     * Compared with Thread.currentThread().getId() in askYesNoQuestion and hostTerminateUser. Only
     * a caller on a different thread posts a dialog message and waits on answerLock.
     */
    long uiThreadId;
    // Application data
    protected List<AppInfo> applications;
    /**
     * Allocated in onCreate only when a session exists. refreshAppList clears and refills it from
     * applications before handing it to the list view.
     */
    protected ArrayList<AppInfo> visibleApplications;
    // Settings
    private boolean passcodeResetPending = false;
    private boolean restartAfterLogoff = false;
    // Promo level selection
    private String promoLevel = null;
    private String environment = null;
    // Data entry
    boolean userAnswer;
    boolean terminateAnswer;
    Object answerLock = new Object();
    /**
     * Holds the most recently started CommandThread; every background action overwrites it.
     * startApplicationListLoad refuses to start a new load while the thread held here is still
     * alive, whichever action started it.
     */
    CommandThread worker = null;
    /**
     * First passcode typed in request 10, kept until the re-entry screen (request 11) returns a
     * value to compare it with.
     */
    String pendingPasscode = null;
    // new plaform info
    private StringHolder platformInfo = null;
    /**
     * Created when symbology settings are opened. onResume saves its preferences, stops it and
     * sets it back to null when the user returns to this screen.
     */
    BarcodeScanner scanner;
    /**
     * Maps each application region to the set of its products. It is built in message 3 before
     * loadApplicationScreen, which needs it because resolveSessionApplication reads its size.
     */
    private Map<String, Set<String>> promoEnvMap = null;
    /**
     * Defaults until loadMenuPreferences replaces them with values from configStore.
     */
    private AppListMode menuLayout = AppListMode.List;
    private AppIconSize menuTextSize = AppIconSize.Medium;
    /**
     * Runnable invoked from the worker thread after list has been loaded.
     */
    final Runnable onListLoaded = new Runnable() {
        @Override
        public void run() {
            // Ends the load progress started in startApplicationListLoad, then hands off to
            // message 3 so initialization continues inside uiHandler.
            Services.logger.endProgress();
            Message m = Message.obtain();
            // Code 3 makes uiHandler build promoEnvMap, choose between the startup application and
            // the list, and then check for a URL launch.
            m.what = 3;
            uiHandler.sendMessage(m);
        }
    };

    /**
     * Posted by the sync worker in syncAppsAndFiles once sync finishes. It reloads the visible
     * applications and, when both a promo level and an environment are chosen, replaces them with
     * the filtered and sorted subset before rebuilding the list view.
     */
    final Runnable reloadListTask = new Runnable() {
        @Override
        public void run() {
            applications = Services.logger.getVisibleApps();
            Services.logger.endProgress();
            if (!StringUtils.isEmpty(promoLevel) && !StringUtils.isEmpty(environment)) {
                applications = loadApplicationsFor(promoLevel, environment);
            }
            refreshAppList();
        }
    };
    /**
     * Handler for messages sent from the worker thread.
     */
    final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Shows the terminate dialog whose buttons set terminateAnswer and notify
                    // answerLock, releasing the worker blocked in hostTerminateUser.
                    runTerminateUser();
                    break;
                case 2:
                    // Codes 2 and ASK_YESNO_QUESTION expect msg.obj to be a ResultMessage; any
                    // other object here would fail the cast.
                    ResultMessage r = (ResultMessage) msg.obj;
                    runShowMessage(r.message, r.title);
                    Services.logger.endProgress();
                    break;
                // Acts only after a session timeout. terminateUser clears it, so a second 777
                // does nothing.
                case 777:
                    if (AppMain.sessionTimedOut) {
                        terminateUser();
                    }
                    break;
                case 3:
                    // Finish initialization.
                    buildPromoEnvMap();
                    loadApplicationScreen();
                    // If the first call in loadApplicationScreen found a list, it already cleared
                    // ClientSession.urlLaunchApp, so this call returns at once.
                    checkForURLLaunch();
                    break;
                case ASK_YESNO_QUESTION:
                    ResultMessage m = (ResultMessage) msg.obj;
                    runAskYesNoQuestion(m.message, m.title);
                    break;
                case 16:// return to login
                    // Code 16 is sent by the switchSession worker after the connection is closed
                    // and logs are flushed. It closes the repository and clears the remembered
                    // user before opening the login screen.
                    Services.logger.endProgress();
                    AppMain.appRepository.close();
                    finish();
                    RememberMeStore.forgetRememberUser();
                    returnToLogin();
                    break;
                case 17: // clear remember user
                    // Code 17 is sent by the logoffUser worker. It also stops GPS and metrics
                    // services, and finishes without opening login.
                    Services.logger.endProgress();
                    RememberMeStore.forgetRememberUser();
                    GPSMonitorService.stopMonitoring();
                    MetricsLoggerService.stopMetricsLoggerService();
                    finish();
                    break;
                case SHOW_SPLASH_SCREEN:
                    finish();
                    launchSplashScreen();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    final Runnable showPlatformTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the UI thread once loadSessionInfo has stored the server's platform listing
            // in platformInfo.
            launchPlatformConfig();
        }
    };
    private AppListController appListView;

    /**
     * Runs on a worker started by updatePermissions. Every path sends code 2, which shows the
     * outcome and ends the progress display started there.
     */
    private void updatePermissionsFromServer() {

        Message m = Message.obtain();
        m.what = 2;
        // Without GetUserFile rights no server call is made and the user sees the not-authorized
        // text as both title and message.
        if (!AppMain.appRepository.isActionAllowed(UserCommand.GetUserFile)) {
            m.obj = new ResultMessage(Messages.getLocalizedText(0,
                    "UserNotAuthorized"), Messages.getLocalizedText(0, "UserNotAuthorized"));
            uiHandler.sendMessage(m);
            return;
        }
        ClientSession s = AppMain.appRepository;
        boolean currentStateFilePermission = s.stateFilePermission;
        // The state-file permission flag is forced true for the re-logon and then put back to its
        // earlier value, whatever status the server returns.
        s.stateFilePermission = true;
        ServerStatus r = s.logOnCurrentUser(true, new StringBuilder());
        AppMain.appRepository.stateFilePermission = currentStateFilePermission;
        if (r == ServerStatus.OK) {
            m.obj = new ResultMessage(Messages
                    .getLocalizedText(0, "PermissionUpdated"), Messages.getLocalizedText(0, "ProgramName"));
            uiHandler.sendMessage(m);
        } else {
            m.obj = new ResultMessage(Messages.getLocalizedText(0,
                    "PermissionUpdateFailed"),
                    Messages.getLocalizedText(0, "PermissionUpdateFailed"));
            uiHandler.sendMessage(m);
        }

    }

    /**
     * Called from onResume whenever a pending comm configuration is waiting.
     */
    private void handleCommConfigChange() {
        confirmCommChange(ClientSession.pendingCommConfig);
    }

    private void notifyActivityCenter() {
        //remove the activity center notification when user open's the app.
        NotificationHelper notificationHelper = new NotificationHelper(AppMainScreen.this, null);
        notificationHelper.cancel();
    }

    /**
     * Session info may carry extra data after a plus sign. For example, "Receiving+WH1" is shown
     * as "Receiving". A plus at position 0 keeps the whole string, and an empty value shows no
     * dialog at all.
     */
    private void showNoPermissionToRunApp() {
        String appName = AppMain.appRepository.getCurrentUser().getSessionInfo();
        if (!StringUtils.isEmpty(appName)) {
            int index = appName.indexOf('+');
            if (index > 0) {
                appName = appName.substring(0, index);
            }
            showErrorDialog(Messages.getLocalizedText(0, "ProgramName"), Messages.getLocalizedText(0, "NoPermissionToRunApp") + " " + appName);
        }
    }

    /**
     * Searches the full visible list from Services.logger rather than the possibly filtered
     * applications field; switchSession relies on this so a startup application is found whatever
     * promo level is selected.
     */
    private AppInfo findStartupApplication() {
        List<AppInfo> apps = Services.logger.getVisibleApps();
        return findApplicationByName(AppMain.appRepository.getCurrentUser().getSessionInfo(), apps);
    }

    private AppInfo findPreferredApplication() {
        // Searches applications as loaded by the worker; used by loadApplicationScreen during
        // initial load.
        return findApplicationByName(AppMain.appRepository.getCurrentUser().getSessionInfo(), applications);
    }

    /**
     * Unlike showNoPermissionToRunApp, pressing OK here logs the session off. switchSession calls
     * it only when session info is non-empty, so indexOf runs on a non-null string there.
     */
    private void showNoPermissionDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(Messages.getLocalizedText(0, "ProgramName"));
        String appName = AppMain.appRepository.getCurrentUser().getSessionInfo();
        int index = appName.indexOf('+');
        if (index > 0) {
            appName = appName.substring(0, index);
        }
        b.setMessage(Messages.getLocalizedText(0, "NoPermissionToRunApp") + " " + appName);
        b.setPositiveButton(Messages.getLocalizedText(0, "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                logoffSession();
            }
        });
        b.setIcon(R.drawable.dsilogo);
        b.show();
    }

    /**
     * Teardown order: disconnect, stop the inactivity monitor, wait for it, flush the tracer and
     * the log, then go to login.
     */
    private void logoffSession() {
        // Disconnect from host
        AppMain.appRepository.client.disconnect();
        InactivityMonitor t = AppMain.inactivityMonitor;
        if (t != null) {
            t.stopMonitor();
        }
        // Spins while the monitor thread stored in AppMain is alive. The field is re-read each
        // pass, so clearing it to null also ends the wait.
        do {
            t = AppMain.inactivityMonitor;
        } while (t != null && t.isAlive());
        AppMain.appRepository.tracer.flush();
        Services.logger.flushLog(AppMain.appRepository);
        returnToLogin();
    }

    /**
     * With a configured startup application, the screen opens it directly (request 4) after
     * resolveSessionApplication adopts its region and product. Otherwise it reports the missing
     * permission, handles any URL launch, and either opens the promo picker or builds the list.
     */
    private void loadApplicationScreen() {
        // Look for configured startup app
        AppInfo app = findPreferredApplication();
        if (app != null) {
            AppMain.appRepository.currentApp = new AppInfoWrapper(app);
            resolveSessionApplication(app);
            Intent cas = new Intent(AppMainScreen.this, ClientAppScreenImpl.class);
            startActivityForResult(cas, 4);
        } else {
            showNoPermissionToRunApp();
            // Figure out if we need to prompt for a promo level and environment
            checkForURLLaunch();
            boolean promptForPromo = resolveSessionApplication(null);
            if (promptForPromo) {
                launchPromoLevelConfig(false);
            } else {
                refreshAppList();
            }
            // refreshAppList, on the non-prompt path, already created the view, so a new view is
            // made here only when none exists yet (the prompt path on first load). It starts from
            // whatever visibleApplications holds, and an existing view is refreshed instead.
            if (appListView == null) {
                boolean displayCloseButton = (promoLevel != null && environment != null);
                appListView = AppListFactory.createAppList(this, AppMain.appRepository.getConfigProfileCache().getCacheFile(), visibleApplications, menuLayout, menuTextSize,
                        new AppListSettings(promoLevel, environment, displayCloseButton),
                        AppMain.appRepository.getRepositoryList(), isNonMobileUser(), refreshListener);
                drawerController = new DrawerController(this, AppMainScreen.this);
            } else {
                appListView.refresh();
            }
        }
    }

    /**
     * Starts the background load of the application list. It returns silently when there is no
     * session.
     */
    private void startApplicationListLoad() {
        final ClientSession session = AppMain.appRepository;
        if (session == null) {
            return;
        }

        try {
            // interrupt() does not stop a thread at once, so a worker still alive after it keeps
            // this.worker non-null. In that case no new load is started on this call.
            if (this.worker != null) {
                Thread currentWorker = this.worker;
                if (currentWorker.isAlive()) {
                    currentWorker.interrupt();
                }
                if (!currentWorker.isAlive()) {
                    this.worker = null;
                }
            }
            if (this.worker == null) {
                worker = new CommandThread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag starts true and is read after refreshAppList returns.
                        // Repository downloads run only when it is still enabled.
                        FlagBox modified = new FlagBox(true);
                        applications = Services.logger.refreshAppList(AppMain.appRepository,
                                modified, true);
                        // Sorting by name fixes the order that list positions, and therefore click
                        // indexes, refer to.
                        Collections.sort(applications, AppInfo.NAME_COMPARATOR);
                        if (modified.enabled) {
                            HashMap<String, RepositoryFile> itemMap
                                    = AppListUtils.buildItemMap(applications, AppMain.appRepository.getConfigProfileCache().getCacheFile(), AppMain.appRepository.getRepositoryList());
                            AppMain.appRepository.getRepositoryList().downloadAll(itemMap, AppMain.appRepository);
                        }
                        // Queued records are sent before the UI is told the list is loaded, so
                        // message 3 does not arrive until transmission ends.
                        if (session.pendingCount > 0) {
                            Services.logger.openFile("Transmitting Queue");
                            session.sendPendingRecords();
                        }
                        uiHandler.post(AppMainScreen.this.onListLoaded);
                    }
                });
                // Every worker in this class is registered the same way, with this screen as
                // target and the session as form, and the session is given the thread before
                // start() is called.
                worker.setTarget(this);
                worker.setForm(session);
                session.setCommandThread(worker);
                Services.logger.removeFile("Loading Application List");
                worker.start();
            }
        } catch (Exception ex) {
            showErrorDialog(Messages.getText("ProgramName"), "Unhandled Exception");
            Services.fileOptions.logError(1, "Unhandled exception in handleThreadLoadedApplicationList", ex);
        }
    }

    /**
     * Request 14 rebuilds the list with refreshAppList when the configuration screen returns.
     */
    private void launchAppConfig() {
        Intent appConfig = new Intent(this, AppConfigActivity.class);
        startActivityForResult(appConfig, 14);
    }

    private void showSymbologySettings() {
        scanner = new ScannerSelector();
        scanner.showSymbologyPreferences();
    }

    /**
     * Opens the application requested by a URL once the list exists. It needs a non-null request
     * with a non-empty id and a non-empty applications list; otherwise it returns and leaves the
     * request in place for a later call.
     */
    private void checkForURLLaunch() {
        AppInfo info = ClientSession.urlLaunchApp;
        if (info == null || info.getId().equals("")) {
            return;
        }
        List<AppInfo> apps = applications;
        if (apps == null || apps.isEmpty()) {
            return;
        }
        Services.fileOptions.logError(3, "Checking application " + info.getId(), null);
        // Returns -1 both when no application matches and when more than one does, so an ambiguous
        // request is reported as not found.
        int startupIndx = findApplicationIndex(info);
        Services.fileOptions.logError(3, "Found application " + info.getId()
                + "at location " + startupIndx, null);
        if (startupIndx != -1) {
            AppMain.appRepository.launchData = info.getSubtitle();
            // startApplication still reads ClientSession.urlLaunchApp to copy its subtitle and
            // settings, so the request is cleared only after this call.
            startApplication(startupIndx, false);
            ClientSession.urlLaunchApp = null;
        } else {
            showErrorDialog(Messages.getText("ProgramName"),
                    StringUtils.formatString(Messages
                            .getText("AppNameNotFound"), info.getId()));
            ClientSession.urlLaunchApp = null;
        }
    }

    /**
     * Passes the current user id, device name and stored password so the password screen can act
     * without asking for them again.
     */
    private void launchChangePassword() {
        Intent changePassword = new Intent(this, ChangePassword.class);
        changePassword.putExtra("USER_ID",
                AppMain.appRepository.getCurrentUser().getUserId());
        changePassword.putExtra("DEVICE_NAME",
                AppMain.appRepository.configStore.getDeviceName());
        changePassword.putExtra("USER_PW",
                AppMain.appRepository.getCurrentUser().password);
        changePassword.putExtra("HANDLE_TERM", true);
        startActivity(changePassword);
    }

    private void launchFileManager() {
        Intent fileManager = new Intent(this, FileManager.class);
        startActivity(fileManager);
    }


    /**
     * Commits the local database dialog fragment under the tag "LocalDB" and then toggles the
     * drawer.
     */
    private void showLocalDbFragment() {
        DatabaseReplicationDialogFragment local = new DatabaseReplicationDialogFragment();
        if (local.isAdded()) {
            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.show(local);
            transaction.commit();
        } else {
            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(local, "LocalDB");
            transaction.commit();
        }
        drawerController.toggleDrawer();
    }

    /**
     * When Services.fileOptions reports the alternate build, the log screen class is loaded by
     * name and a lookup failure is logged; other builds use Logfiles directly.
     */
    private void launchLogfiles() {
        Class dest = Logfiles.class;
        Intent intent = null;
        if (Services.fileOptions.isHoneywellBuild()) {
            try {
                dest = Class.forName("main.honeywell.LogfilesHoneywell");
            } catch (Exception ex) {
                Services.fileOptions.logError(1, "Exception launching LogfilesHoneywell activity ", ex);
                dest = null;
            }
            intent = new Intent(this, dest);
        } else {
            intent = new Intent(this, Logfiles.class);
        }
        startActivity(intent);
    }

    /**
     * initialized and loggedOn are cleared before login opens and this screen finishes.
     */
    private void returnToLogin() {
        AppMain.appRepository.initialized = false;
        Intent intent = new Intent(this, MCLogin.class);
        AppMain.appRepository.loggedOn = false;
        startActivity(intent);
        finish();
        overridePendingTransition(R.layout.translucent_enter,
                R.layout.translucent_exit);
    }

    /**
     * Fetches the platform list on a worker; loadSessionInfo posts showPlatformTask, which opens
     * PlatformConfig with request 6.
     */
    private void launchDevicePlatform() {
        worker = new CommandThread(new Runnable() {
            @Override
            public void run() {
                // load platform info entry
                loadSessionInfo();
            }
        });
        worker.setTarget(this);
        worker.setForm(AppMain.appRepository);
        AppMain.appRepository.setCommandThread(worker);
        worker.start();
    }

    /**
     * Opens the comm settings screen with an empty AppListEntry and a marker naming this activity.
     * Result codes 8 and 9 from request 7 switch the session; any other non-cancel result may
     * trigger a list reload. It always returns true so the menu treats the item as handled.
     */
    private boolean launchCommConfig() {
        Intent intent = new Intent(this, CommConfigScreen.class);
        // Create extras
        if (AppMain.appRepository != null) {
            AppListEntry ace = new AppListEntry();
            intent.putExtra("COMM_CONFIG", ace);
            intent.putExtra("startActivity", "AppMainScreen");
        }
        startActivityForResult(intent, 7);
        overridePendingTransition(R.layout.translucent_enter,
                R.layout.translucent_exit);
        return true;
    }

    private void launchScreenSettings() {

        Intent iapp = new Intent(this, ScreenPreferences.class);
        // Without a list view yet, the settings screen is seeded with LargeIcons and Small instead
        // of the values the screen would otherwise read from the view.
        iapp.putExtra("CURRENT_APP_MENU_LAYOUT", (appListView == null) ? AppListMode.LargeIcons : appListView.getLayoutMode());
        iapp.putExtra("CURRENT_APP_MENU_TEXT_SIZE", (appListView == null) ? AppIconSize.Small : appListView.getIconSize());
        startActivityForResult(iapp, 13);
    }

    private void launchTraceSettings() {
        Intent intent = new Intent(this, TracePreferences.class);
        startActivity(intent);
    }

    /**
     * The stored layout is taken first, and a stored Default is replaced with the configured
     * default layout.
     */
    private void loadMenuPreferences() {
        ClientSession session = AppMain.appRepository;
        this.menuLayout = session.configStore.getValue();
        if (this.menuLayout == AppListMode.Default) {
            this.menuLayout = session.configStore.getAppMenuDefaultLayout();
        }
        this.menuTextSize = session.configStore.getAppMenuTextSize();
        if (this.menuTextSize == AppIconSize.Default) {
            this.menuTextSize = AppMain.appRepository.configStore.getAppMenuTextSize();
        }
    }

    /**
     * Groups the loaded applications by region, collecting each region's distinct products. For
     * example (R1,P1), (R1,P2), (R2,P1) and a second (R1,P1) give {R1:{P1,P2}, R2:{P1}}. An empty
     * list gives an empty map, which resolveSessionApplication treats as the no-applications case.
     */
    private void buildPromoEnvMap() {
        Map<String, Set<String>> env = new HashMap<String, Set<String>>();
        for (AppInfo appInfo : this.applications) {
            String level = appInfo.getRegion();
            Set<String> environments;
            if (env.containsKey(level)) {
                environments = env.get(level);
            } else {
                environments = new HashSet<String>();
                env.put(level, environments);
            }
            environments.add(appInfo.getProduct());
        }
        this.promoEnvMap = env;
    }

    /**
     * Clears the queued output on a worker: transaction file 0 is deleted and a success entry is
     * logged. It stops early without a session or without InitializeOutput rights.
     */
    private void initializeOutput() {
        ClientSession s = AppMain.appRepository;
        if (s == null) {
            showErrorDialog(Messages.getLocalizedText(0, "ProgramName"), "menuTransmitQueue: session == null");
            return;
        }
        if (!s.isActionAllowed(UserCommand.InitializeOutput)) {
            s.hostSetStatus(Messages.getLocalizedText(0, "UserNotAuthorized"));
            return;
        }
        try {
            worker = new CommandThread(new Runnable() {
                @Override
                public void run() {
                    ClientSession s = AppMain.appRepository;
                    if (s != null) {
                        s.deleteTransFile(0);
                        s.logEntry(Messages.getLocalizedText(0, "InitOutputSuccess"), Messages.getLocalizedText(0,
                                "ProgramName"));
                    }
                }
            });
            worker.setTarget(this);
            worker.setForm(s);
            s.setCommandThread(worker);
            worker.start();
        } catch (Exception ex) {
            Services.fileOptions.logError(1,
                    "Exception in :"
                            + getClass().getEnclosingMethod().getName(), ex);
        }
    }

    /**
     * Full sync from the sync menu item. After the session, comm and user checks, a worker
     * refreshes the repository list. Unless that hits a connect failure or timeout it runs syncAll
     * and downloads the files for the current applications, then posts reloadListTask to rebuild
     * the list.
     */
    private void syncAppsAndFiles() {
        final ClientSession session = AppMain.appRepository;
        if (session == null) {
            showErrorDialog(Messages.getText("ProgramName"),
                    "ClientAppScreen.onItemClick: session == null");
            return;
        }
        if (!session.isCommEnabled()) {
            showErrorDialog(Messages.getText("ProgramName"),
                    Messages.getText("CommNotEnabled"));
            return;
        }
        if (session.getCurrentUser() == null) {
            showErrorDialog(Messages.getText("ProgramName"),
                    Messages.getText("UserObjectNull"));
            return;
        }
        worker = new CommandThread(new Runnable() {
            @Override
            public void run() {
                ServerStatus r;
                ClientSession s = AppMain.appRepository;
                // The state-file permission flag is raised for the whole sync and restored before
                // reloadListTask is posted, on both the success and the timeout path.
                boolean currentStateFilePermission = s.stateFilePermission;
                s.stateFilePermission = true;
                r = s.getRepositoryList().refreshList(s, null);
                if (r != ServerStatus.CannotConnect && r != ServerStatus.CommTimeOut) {
                    syncAll();
                    HashMap<String, RepositoryFile> itemMap
                            = AppListUtils.buildItemMap(applications, AppMain.appRepository.getConfigProfileCache().getCacheFile(), s.getRepositoryList());
                    s.getRepositoryList().downloadAll(itemMap, s);
                } else {
                    s.hostSetStatus(Messages.getText("CommTimedOutStatus"));
                }

                s.stateFilePermission = currentStateFilePermission;
                uiHandler.post(AppMainScreen.this.reloadListTask);
            }
        });
        worker.setTarget(this);
        worker.setForm(session);
        session.setCommandThread(worker);

        dh.setCancelled(true);
        dh.setProgressRange(0, 5);
        // Progress starts from zero on a range of 0 to 5 before the worker begins.
        ProgressDialogHelper.updateProgress(0);
        Services.logger.deleteFile(Messages.getText("UN_SyncAppsAndFiles"));
        worker.start();
    }

    /**
     * Sends queued transactions on a worker. The progress display is prepared on the UI thread
     * first, and the worker completes it to 100 and ends it after sendPendingRecords returns.
     */
    private void transmitQueue() {
        ClientSession session = AppMain.appRepository;
        if (session == null) {
            showErrorDialog(Messages.getLocalizedText(0, "ProgramName"), "menuTransmitQueue: session == null");
            return;
        }
        Services.logger.setProgressVisible(false);
        Services.logger.setProgressStep(0, 100);
        Services.logger.deleteFile("Sending transactions");
        try {
            worker = new CommandThread(new Runnable() {
                @Override
                public void run() {
                    ClientSession s = AppMain.appRepository;
                    if (s != null) {
                        s.sendPendingRecords();
                        Services.logger.setProgress(100);
                        Services.logger.endProgress();
                    }
                }
            });
            worker.setTarget(this);
            worker.setForm(session);
            session.setCommandThread(worker);
            worker.start();
        } catch (Exception e) {
            Services.logger.setProgress(100);
            Services.logger.endProgress();
        }
    }

    /**
     * Re-logs the current user on a worker so the server's permissions are reloaded;
     * updatePermissionsFromServer reports the result through message 2.
     */
    private void updatePermissions() {
        worker = new CommandThread(new Runnable() {
            @Override
            public void run() {
                updatePermissionsFromServer();
            }
        });
        ClientSession session = AppMain.appRepository;
        worker.setTarget(this);
        worker.setForm(session);
        session.setCommandThread(worker);
        dh.showProgressMessage("Updating Permissions");
        worker.start();
    }

    /**
     * Built on the UI thread in response to ASK_YESNO_QUESTION. Each button re-enables the
     * progress dialog suppressed by askYesNoQuestion, stores the answer and then notifies
     * answerLock, so the worker resumes with userAnswer already set.
     */
    private void runAskYesNoQuestion(String message, String strCaption) {
        AlertDialog.Builder builder = new AlertDialog.Builder(AppMainScreen.this);
        builder.setTitle(strCaption);
        builder.setMessage(message);
        builder.setPositiveButton(Messages.getText("Yes"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ProgressDialogHelper.suppressed = false;
                        runShowProgressDialogAfterResume();
                        userAnswer = true;
                        synchronized (answerLock) {
                            answerLock.notify();
                        }
                    }
                });
        builder.setNegativeButton(Messages.getText("No"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ProgressDialogHelper.suppressed = false;
                        runShowProgressDialogAfterResume();
                        userAnswer = false;
                        synchronized (answerLock) {
                            answerLock.notify();
                        }
                    }
                });
        builder.setIcon(R.drawable.dsilogo);
        builder.show();
    }

    /**
     * An empty listing means the server returned nothing, and the user sees an error instead of
     * the picker. The current platform id, or "" without a session, is passed so the picker can
     * mark it.
     */
    private void launchPlatformConfig() {
        String listing = platformInfo.value;
        if (StringUtils.isEmpty(listing)) {
            showErrorDialog(Messages.getText("ProgramName"),
                    "No platform data received");
            return;
        }

        Intent intent = new Intent(this, PlatformConfig.class);
        intent.putExtra("PLATFORMS", listing);
        ClientSession s = AppMain.appRepository;
        intent.putExtra("SELECTED",
                ((s != null) ? s.configStore.getPlatformId() : ""));
        startActivityForResult(intent, 6);
    }

    /**
     * Runs on an AsyncTask background thread for the refresh button and swipe. Unlike the initial
     * load it narrows the list to the selected promo level and environment, where a null choice
     * keeps all applications.
     */
    private void reloadApplicationList() {

        FlagBox doRefresh = new FlagBox(true);
        applications = Services.logger.refreshAppList(
                AppMain.appRepository, doRefresh, false);
        Collections.sort(applications, AppInfo.NAME_COMPARATOR);
        // filterByPromoAndEnv returns null rather than an empty list when no applications came
        // back, so applications can be null after this line.
        applications = filterByPromoAndEnv(applications, promoLevel,
                environment);
        if (doRefresh.enabled) {
            HashMap<String, RepositoryFile> itemMap
                    = AppListUtils.buildItemMap(applications, AppMain.appRepository.getConfigProfileCache().getCacheFile(), AppMain.appRepository.getRepositoryList());
            AppMain.appRepository.getRepositoryList().downloadAll(itemMap, AppMain.appRepository);
        }
    }

    /**
     * Clears the launch data and refreshes the list; returns to the login
     * screen when the session asked for a logoff.
     */
    private void logoffIfRequested() {
        // Runs after an application screen returns. Launch data is cleared so the next start does
        // not reuse it, and the list is rebuilt before any logoff check.
        AppMain.appRepository.launchData = "";
        refreshAppList();
        ClientSession s = AppMain.appRepository;
        // The flag is cleared before teardown so a later return to this screen does not log off
        // again.
        if (s.logoffRequested) {
            s.logoffRequested = false;
            s.client.disconnect();
            InactivityMonitor m = AppMain.inactivityMonitor;
            if (m != null) {
                m.stopMonitor();
            }
            do {
                m = AppMain.inactivityMonitor;
            } while (m != null && m.isAlive());
            AppMain.appRepository.tracer.flush();
            Services.logger.flushLog(AppMain.appRepository);
            returnToLogin();
        }
    }

    /**
     * Runs on a worker. A session without a current user asks for platforms with an empty user id,
     * and any error text goes into a local builder that is not read. showPlatformTask is posted in
     * every case.
     */
    private void loadSessionInfo() {
        ClientSession session = AppMain.appRepository;
        if (session != null) {

            String userId = (session.getCurrentUser() != null) ? session.getCurrentUser().getUserId() : "";
            platformInfo = new StringHolder();
            StringBuilder errorInfo = new StringBuilder();
            session.obtainPlatform(userId, "Android", platformInfo,
                    errorInfo);
        }
        uiHandler.post(showPlatformTask);
    }

    /**
     * The swipe handler repeats the refresh-button flow without the icon swap: label set on the UI
     * thread, reloadApplicationList in the background, then refreshAppList and end of progress
     * back on the UI thread.
     */
    private void createRefreshListener() {
        refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        reloadApplicationList();
                        return null;
                    }

                    @Override
                    protected void onPreExecute() {
                        Services.logger.removeFile("Loading Application List");
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        refreshAppList();
                        Services.logger.endProgress();
                    }
                }.execute();
            }
        };
    }

    private boolean isNonMobileUser() {
        // Any license mode other than MobileClientUser counts as non-mobile, and the flag is
        // passed to every list build.
        return (AppMain.appRepository.getCurrentUser().licenseMode != UserRole.MobileClientUser);
    }

    /**
     * Runs on the sync worker and downloads everything the applications need. It refreshes user
     * data, fetches the roles file and common list, then for each cached application fetches its
     * source, configuration values and decision tables and updates repository files. The
     * repository list is saved at the end and leftover files are downloaded. Connect failures and
     * timeouts set a status and return early.
     */
    private void syncAll() {
        ClientSession session = AppMain.appRepository;
        if (!session.isCommEnabled()) {
            session.logEntry(Messages.getText("CommNotEnabled"),
                    Messages.getText("ProgramName"));
            return;
        }
        int cntr = 0;
        StringBuilder sbTransactionData = new StringBuilder();
        ServerStatus rc = ServerStatus.ClientProcessError;
        // The loop body runs at most once: OK sets cntr to 1, and every other status returns from
        // the method.
        while (cntr == 0) {
            sbTransactionData.setLength(0);
            rc = AppMain.appRepository
                    .refreshUserData(true, sbTransactionData);
            // applications is replaced here on the worker thread, before the status is checked.
            applications = Services.logger.getVisibleApps();
            if (rc == ServerStatus.CannotConnect
                    || rc == ServerStatus.CommTimeOut) {
                session.hostSetStatus(Messages.getText("CommTimedOutStatus"));
                return;
            }
            if (rc == ServerStatus.OK) {
                cntr = 1;
            } else {
                showCommError(rc);
                return;
            }

        }
        Services.logger.flushLog(AppMain.appRepository);
        setProgressBarRange(getProgress(), 10);
        sbTransactionData.setLength(0);
        AppMain.appRepository.fetchFromRolesFile(session.getCurrentUser().getUserId(),
                true, sbTransactionData);
        ArrayList<String> results = new ArrayList<String>();
        HashMap<String, RepositoryFile> remoteFiles = new HashMap<String, RepositoryFile>();
        ArrayList<String> appFiles = new ArrayList<String>();
        ArrayList<String> cfgXML = new ArrayList<String>();
        ConfigItemParser configitemParser = new ConfigItemParser();
        setProgressBarRange(getProgress(), 12);
        results.clear();
        boolean doCleanup = false;
        // Fills remoteFiles with the common list. Only connect failure or timeout stops the sync
        // here; other statuses continue to the per-application loop.
        rc = session.getRepositoryList().getCommonList(session, remoteFiles,
                results);
        if (rc == ServerStatus.CannotConnect
                || rc == ServerStatus.CommTimeOut) {
            dismissProgressDialog();
            session.hostSetStatus(Messages.getText("CommTimedOutStatus"));
            return;
        }

        incrementProgressDialogTo(100);
        // Now that this is loaded, do each application.
        StringBuilder fileContents = new StringBuilder();
        AppInfo appList[] = AppMain.appRepository
                .getAppListCache().getApps();
        int baseProgress = Services.logger.getProgress();
        for (int i = 0; i < appList.length; i++) {
            AppInfo ai = appList[i];
            appFiles.add(ai.getPackage());
            // The percentage is computed in floating point before truncation. For example, i = 1
            // of 4 applications gives (int)(100 * 0.25) = 25.
            int relativeProgress = getSyncApplicationRelativeProgressValue(
                    baseProgress, 75, (int) (100 * (i / (double) appList.length)));
            setProgressBarRange(Services.logger.getProgress(),
                    relativeProgress);
            // An application whose package file already exists in OTHER storage is skipped
            // entirely: no source, configuration, decision table or config-item parsing runs for
            // it, and progress jumps to 100.
            if (FileStorage.fileExists(appList[i].getPackage(),
                    StorageLocation.OTHER)) {
                Services.logger.setProgress(100);
                continue;
            }
            StringBuilder transactionData = new StringBuilder();
            // Load the source. The delta is applied in memory.
            fileContents.setLength(0);
            results.clear();
            rc = AppMain.appRepository.client.getAppFile(
                    appList[i].getPackage(), fileContents, results);
            if (rc == ServerStatus.CannotConnect
                    || rc == ServerStatus.CommTimeOut) {
                session.hostSetStatus(Messages.getText("CommTimedOutStatus"));
                return;
            }
            if (rc != ServerStatus.OK) {
                showCommError(rc);
                return;
            }
            // Configuration values are fetched only for applications whose yes-flag is set, the
            // same flag that enables the long-press configuration dialog.
            if (appList[i].isYesFlag()) {
                rc = AppMain.appRepository.client
                        .getConfigValues(transactionData, appList[i].getId(),
                                results, appList[i].getConfigValuesFile());
                if (rc != ServerStatus.OK) {
                    showCommError(rc);
                    return;
                }
            }

            List appIdentifiers = appList[i].getIdentifiers();
            if (appIdentifiers != null) {
                // There are application ids.
                for (AppIdentifier dbi : (List<AppIdentifier>) appIdentifiers) {
                    rc = AppMain.appRepository
                            .client.getDecisionTable(transactionData, results, dbi);
                    if (rc != ServerStatus.OK) {
                        showCommError(rc);
                        return;
                    }
                }
            }

            // True means the source listed files that need downloading for this package. False
            // switches on doCleanup, which stays on for every later application unless
            // UnrecognizedMessage clears it.
            boolean updated = session.getRepositoryList().parseRepositoryList(fileContents, remoteFiles, appList[i]
                    .getPackage());

            if (updated) {
                rc = session.getRepositoryList().downloadList(
                        remoteFiles, session, true, results, updated,
                        null);
                if (rc == ServerStatus.OK) {
                    remoteFiles.clear();
                    baseProgress = Services.logger.getProgress();
                    // Integer arithmetic: with baseProgress 20, 4 applications and i = 2, the
                    // target is (80 / 4) * 2 + 20 = 60.
                    incrementProgressDialogTo(((100 - baseProgress) / appList.length) * i
                                    + baseProgress
                    );
                }
            } else {
                doCleanup = true;
            }

            // A failure reading or parsing an application's script is logged and the loop goes on
            // with the next application.
            try {
                ScriptFileCache.readScriptFile(session, appList[i].getPackage(), cfgXML);
                // Parse the data to extract the config items
                configitemParser.parseConfigItems(cfgXML, appList[i].getRegion(), appList[i].getProduct(),
                        appList[i].getId(), appList[i].getBrand());

            } catch (Exception ex) {
                Services.fileOptions.logError(1, "Error in parsing and loading ConfigItems for App " + appList[i].getId(), ex);
            }

            if (doCleanup) {
                // Process error encountered. End the connection.
                results.clear();
                rc = session.getRepositoryList().getListForApp(appList[i].getPackage(), session,
                        remoteFiles, results);
                if (rc == ServerStatus.CannotConnect
                        || rc == ServerStatus.CommTimeOut) {
                    session.hostSetStatus(Messages.getText("CommTimedOutStatus"));
                    return;
                }
                // UnrecognizedMessage clears doCleanup and leaves the loop, so the final cleanup
                // download is skipped while later applications are not processed.
                if (rc == ServerStatus.UnrecognizedMessage) {
                    doCleanup = false;
                    break;
                }
                // A duplicate licensed user is removed from the device cache, and the sync stops
                // only if that removal fails.
                if (rc == ServerStatus.DuplicateLicensedUser) {
                    if (!AppMain.appRepository.removeCurrentUserFromDeviceCache()) {
                        dismissProgressDialog();
                        return;
                    }
                }
            }
        }

        // Write file entries.
        AppMain.appRepository.getRepositoryList()
                .save();
        // Captured as final so the anonymous progress callback can use the value the progress had
        // when writing started.
        final int writeBaseProgress = Services.logger.getProgress();
        if (doCleanup) {
            if (remoteFiles.size() > 0) {
                rc = session.getRepositoryList().downloadList(
                        remoteFiles, session, true, results, false,
                        new RepositoryList.ProgressCallback() {
                            int progress = 0;

                            @Override
                            public void onProgress(double progressValue) {
                                incrementProgressDialogTo(100);
                                // Maps download progress onto 70 points above the starting value.
                                // For example, a start of 30 and a value of 0.5 give 30 + 35 = 65.
                                progress = (int) (writeBaseProgress + (progressValue * 70));
                                Services.logger
                                        .setProgressStep(Services.logger.getProgress(), progress);
                            }
                        });
                if (rc != ServerStatus.OK) {
                    // Implies Write or Flush failure
                    dismissProgressDialog();
                    return;
                }
            }
        }
        dh.setProgressRange(Services.logger.getProgress(), 100);
        ProgressDialogHelper.updateProgress(100);
        dismissProgressDialog();
    }

    /**
     * Must run on the UI thread because it builds views. It copies applications into
     * visibleApplications (a null list leaves it empty), reloads menu preferences and stale state,
     * and replaces the list view and drawer controller with new instances.
     */
    private void refreshAppList() {
        visibleApplications.clear();
        int count = (applications != null) ? applications.size() : 0;

        for (int i = 0; i < count; i++) {
            AppInfo appInfo = applications.get(i);
            visibleApplications.add(appInfo);
        }
        AppListUtils.buildItemMap(visibleApplications, AppMain.appRepository.getConfigProfileCache().getCacheFile(), AppMain.appRepository.getRepositoryList());
        boolean displayCloseButton = (promoLevel != null && environment != null);
        loadMenuPreferences();
        FileStorage.loadStaleState(AppMain.appRepository, visibleApplications);
        appListView = AppListFactory.createAppList(this, AppMain.appRepository.getConfigProfileCache().getCacheFile(), visibleApplications, menuLayout, menuTextSize,
                new AppListSettings(promoLevel, environment, displayCloseButton),
                AppMain.appRepository.getRepositoryList(), isNonMobileUser(), refreshListener);
        drawerController = new DrawerController(this, this);
        // The message-center button is made non-focusable, presumably so key focus goes to the
        // list entries.
        ImageButton refreshAppListButton = findViewById(R.id.msgcenter_icon);
        if (refreshAppListButton != null) {
            refreshAppListButton.setFocusable(false);
        }
    }

    /**
     * Called when the logoff button is pressed.
     */
    public void logoffUser() {
        AppMain.inactivityMonitor.stopMonitor();
        worker = new CommandThread(new Runnable() {
            @Override
            public void run() {
                // Remove session/user info.
                AppMain.appRepository.loggedOn = false;
                AppMain.appRepository.client.disconnect();

                InactivityMonitor m = AppMain.inactivityMonitor;
                if (m != null) {
                    m.stopMonitor();
                }
                do {
                    m = AppMain.inactivityMonitor;
                } while (m != null && m.isAlive());

                // Configuration is saved before the repository is closed; message 17 then stops
                // GPS and metrics and finishes the screen.
                AppMain.appRepository.configStore.save();
                AppMain.appRepository.tracer.flush();
                AppMain.appRepository.close();
                Message message = Message.obtain();
                message.what = 17;
                uiHandler.sendMessage(message);
            }
        });
        dh.showProgressMessage(Messages.getLocalizedText(0, "CommMsgLogoffUser"));
        worker.start();
        AppMain.needsInitialization = true;
    }

    /**
     * Ends the session and returns to the login screen.
     */
    public void terminateUser() {
        // Also clears the remembered user. Clearing sessionTimedOut at the end makes any later 777
        // message do nothing.
        RememberMeStore.forgetRememberUser();
        AppMain.appRepository.client.disconnect();

        InactivityMonitor m = AppMain.inactivityMonitor;
        if (m != null) {
            m.stopMonitor();
        }
        do {
            m = AppMain.inactivityMonitor;
        } while (m != null && m.isAlive());

        AppMain.appRepository.tracer.flush();
        AppMain.appRepository.close();
        Services.logger.flushLog(AppMain.appRepository);
        AppMain.sessionTimedOut = false;
        returnToLogin();
    }


    /**
     * Update the unread message count badge icon on the action bar in app main screen
     */
    public void updateMessageBadge() {
        if (AppMain.appRepository.isNotificationEnabled()) {
            TextView badgeCount = findViewById(R.id.msgcenter_badge_icon);

            if (badgeCount != null) {
                if (ClientSession.unreadCount == 0) {
                    badgeCount.setVisibility(TextView.INVISIBLE);
                } else {
                    badgeCount.setVisibility(TextView.VISIBLE);
                    if (ClientSession.unreadCount > 999) {
                        badgeCount.setText("999");
                    } else {
                        badgeCount.setText(String.valueOf(ClientSession.unreadCount));
                    }
                }
            }
        }
    }

    @Override
    public boolean askYesNoQuestion(String question, boolean isError) {
        ProgressDialogHelper.suppressed = true;
        if (Thread.currentThread().getId() != uiThreadId) {
            ResultMessage r = new ResultMessage(question, Messages.getLocalizedText(0, "ProgramName"));
            Message m = Message.obtain();
            m.what = ASK_YESNO_QUESTION;
            m.obj = r;
            uiHandler.sendMessage(m);
            if (answerLock != null) {
                synchronized (answerLock) {
                    try {
                        answerLock.wait();
                    } catch (Exception e) {
                        // Ignore exception due to interrupt
                    }
                }
            }
        }
        return userAnswer;
    }

    @Override
    public void doThisOnResume() {
        // After a timeout every resume stops the inactivity monitor and queues message 777, which
        // ends the session.
        if (AppMain.sessionTimedOut) {
            InactivityMonitor t = AppMain.inactivityMonitor;
            if (t != null) {
                t.stopMonitor();
            }
            do {
                t = AppMain.inactivityMonitor;
            } while (t != null && t.isAlive());
            sendLogoffMessage();
        }
    }

    /**
     * Same reload as the swipe refresh, but the tapped view, which must be an ImageView, shows a
     * sync icon while the background reload runs and gets the refresh icon back afterwards.
     */
    public void handleRefreshButtonClick(final View view) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                reloadApplicationList();
                return null;
            }

            @Override
            protected void onPreExecute() {
                Services.logger.removeFile("Loading Application List");
                ((ImageView) view).setImageResource(android.R.drawable.ic_popup_sync);
            }

            @Override
            protected void onPostExecute(Void result) {
                refreshAppList();
                Services.logger.endProgress();
                ((ImageView) view).setImageResource(R.drawable.ic_action_refresh);
            }
        }.execute();
    }

    @Override
    public void hostShowMessage(String message, String caption) {
        ProgressDialogHelper.suppressed = true;
        Message m = Message.obtain();
        m.what = 2;
        m.obj = new ResultMessage(message, caption);
        uiHandler.sendMessage(m);
    }

    @Override
    public boolean hostTerminateUser() {
        if (Thread.currentThread().getId() != uiThreadId) {
            Message m = Message.obtain();
            m.what = 1;
            uiHandler.sendMessage(m);
            synchronized (answerLock) {
                try {
                    answerLock.wait();
                } catch (Exception e) {
                    // Ignore exception due to interrupt
                }
            }
            return terminateAnswer;
        }
        return false;

    }

    public void launchPromoEnvSelection(View v) {
        launchPromoLevelConfig(false);
    }

    public void menuIconClicked(View v) {
        drawerController.toggleDrawer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // A lost session restarts from the splash screen, and result 9999 finishes this
            // screen. Neither returns, so the request-specific handling below still runs.
            if (AppMain.appRepository == null) {
                launchSplashScreen();
            }
            if (resultCode == 9999) {
                finish();
            }
            if (requestCode == 3) {
                if (data != null && data.getBooleanExtra("FINISH_APPLICATION", false)) {
                    logoffIfRequested();
                }
                // On logoff from the application, a pending comm change takes priority: its entry
                // is completed from configStore and the session switches with action 9. Otherwise
                // it is a plain logoff (action 1).
                if (resultCode == ActionType.Logoff.getCode()) {
                    AppListEntry ace = ClientSession.pendingCommConfig;
                    if (ace != null) {
                        ClientSession.pendingCommConfig = null;
                        ace.setName(AppMain.appRepository.configStore.getDeviceName());
                        ace.setVisible(AppMain.appRepository.configStore.usesTcpIp());
                        ace.setKind(AppMain.appRepository.configStore.getDeviceLicenseMode());
                        data.putExtra("COMM_CONFIG", ace);
                        switchSession(9, data);
                    } else {
                        switchSession(1, null);
                    }
                } else if (resultCode == ActionType.ForNotification.getCode()) {
                    // With exactly one pending notification its detail screen opens directly;
                    // otherwise the activity center lists them.
                    if (AppMain.getPendingCount() == 1) {
                        launchActivityDetailScreen(data);
                    } else {
                        launchActivityCenter();
                    }
                } else {
                    // Any other result only reloads stale markers and redraws the existing list
                    // view.
                    FileStorage.loadStaleState(AppMain.appRepository, visibleApplications);
                    appListView.refresh();
                }

            } else if (requestCode == 4) {
                logoffIfRequested();
                if (appListView != null) {
                    appListView.refresh();
                }
            } else if (requestCode == 5) {
                switchSession(5, null);
            } else if (requestCode == 6) {
                // The platform is changed only for a non-empty selection that differs from the
                // stored id. It is saved, pushed to the client when one exists, and the
                // application list is reloaded for the new platform.
                String selection = data.getStringExtra("SELECTED");
                if ((selection != null) && (selection.length() > 0)
                        && (AppMain.appRepository != null)) {
                    if (!AppMain.appRepository.configStore.getPlatformId()
                            .equals(selection)) {
                        AppMain.appRepository.configStore
                                .setPlatformId(selection);
                        AppMain.appRepository.configStore
                                .save();
                        if (AppMain.appRepository.client != null) {
                            AppMain.appRepository.client
                                    .setPlatformId(selection);
                        }
                        // Refresh apps in APP-List
                        startApplicationListLoad();
                    }
                }
            } else if (requestCode == 7) {
                // Both flags are reset first so only the current result's flag is set. For
                // example, result 8 leaves restartAfterLogoff true and passcodeResetPending false.
                if ((resultCode == 8) || (resultCode == 9)) {
                    this.restartAfterLogoff = false;
                    this.passcodeResetPending = false;
                    if (resultCode == 8) {
                        restartAfterLogoff = true;
                    }
                    if (resultCode == 9) {
                        passcodeResetPending = true;
                    }
                    switchSession(resultCode, data);
                } else {
                    // RESULT_CANCELED brings no data back.
                    if (resultCode == Activity.RESULT_CANCELED) {
                        return;
                    }
                    Bundle extras = data.getExtras();
                    // The SYNC extra is read only when the configuration uses TCP/IP, and a true
                    // value reloads the application list.
                    if (AppMain.appRepository.configStore.usesTcpIp()) {
                        boolean executeCommEnable = extras.getBoolean("SYNC");
                        if (executeCommEnable) {
                            startApplicationListLoad();
                        }
                    }
                }
            } else if (requestCode == 10) {
                // Two-step passcode: the first value is kept and the re-entry screen opens. If the
                // second value differs, for example 1234 then 1243, a toast shows and entry starts
                // again at request 10; a match stores the passcode.
                if (resultCode == Activity.RESULT_FIRST_USER) {
                    pendingPasscode = data.getStringExtra("PASSCODE");
                    launchPasscodeEntry(11);
                }
            } else if (requestCode == 11) {
                if (resultCode == Activity.RESULT_FIRST_USER) {
                    String passcode = data.getStringExtra("PASSCODE");
                    if (!pendingPasscode.equals(passcode)) {
                        pendingPasscode = null;
                        Toast.makeText(this, "Passwords do not match",
                                Toast.LENGTH_LONG).show();
                        launchPasscodeEntry(10);
                    } else {
                        RememberMeStore.updatePasscode(pendingPasscode);
                    }
                }
            } else if (requestCode == 55) {
                // GPS monitoring restarts only for RESULT_CANCELED.
                if (resultCode == Activity.RESULT_CANCELED) {
                    GPSMonitorService.startMonitoring(this, AppMain.appRepository.securityProfile.locationPollingFrequency, AppMain.appRepository.securityProfile.locationReportingFrequency);
                }
            } else if (requestCode == 12) {
                System.out.println("Back From PromoLevel Config Screen-------");
                if (resultCode == Activity.RESULT_OK) {
                    // Either value missing keeps the picker state and leaves the list unchanged.
                    // Otherwise the list is reloaded for the chosen pair.
                    promoLevel = data.getStringExtra("SEL_PROMO_LEVEL");
                    environment = data.getStringExtra("SEL_ENV_NAME");
                    // If we do not have both a level and environment we stay in prompt mode.
                    if (StringUtils.isEmpty(promoLevel) || StringUtils.isEmpty(environment)) {
                        return;
                    }
                    //Refresh menu
                    Services.logger.removeFile("Loading Application List");
                    applications = loadApplicationsFor(promoLevel, environment);
                    Services.logger.endProgress();
                    refreshAppList();
                }
            } else if (requestCode == 13) {
                // Rebuilds the view with the new layout and text size from the current
                // visibleApplications without reloading data.
                if (resultCode == Activity.RESULT_OK) {
                    loadMenuPreferences();
                    boolean displayCloseButton = (promoLevel != null && environment != null);
                    appListView = AppListFactory.createAppList(this, AppMain.appRepository.getConfigProfileCache().getCacheFile(), visibleApplications, menuLayout, menuTextSize,
                            new AppListSettings(promoLevel, environment, displayCloseButton),
                            AppMain.appRepository.getRepositoryList(), isNonMobileUser(), refreshListener);
                    drawerController = new DrawerController(this, AppMainScreen.this);
                }
            } else if (requestCode == 14) {
                refreshAppList();
            }
        } catch (Exception ex) {
            Services.fileOptions.logError(1, "Exception in OnActivityResult ", ex);
        }
    }

    public void onClickActivityCenterIcon(View view) {
        notifyActivityCenter();
        launchActivityCenter();
    }

    public void onClickFooter(View view) {
        launchPromoLevelConfig(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Context context = getApplication().getApplicationContext();
        if (appListView != null) {
            Display display = getWindowManager().getDefaultDisplay();
            ScreenMetrics metrics = new ScreenMetrics(display.getWidth(),
                    display.getHeight(), newConfig.orientation);
            appListView.applyLayout(context, metrics);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_AppCompat_NoActionBar);
        if (AppMain.appRepository == null) {
            Log.e("AppMainScreen", "Session is Null. Launching SplashScreen --");
            launchSplashScreen();
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            visibleApplications = new ArrayList<AppInfo>();
            startApplicationListLoad();
            try {
                GPSMonitorService.startMonitoring(AppMainScreen.this, AppMain.appRepository.securityProfile.locationPollingFrequency,
                        AppMain.appRepository.securityProfile.locationReportingFrequency);
            } catch (Exception ex) {
                Services.fileOptions.logError(1, "Exception in Initializing GPS Service ", ex);
            }
            if (!Services.fileOptions.isPushDisabled()) {
                pushRegistrar = new PushRegistrar(this);
                pushRegistrar.fetchToken();
            }
            createRefreshListener();
            new AppMainScreenUtil(this);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu mnu) {
        // fillMenu always returns true, so the superclass menu is not added.
        if (fillMenu(mnu)) {
            return true;
        }
        return super.onCreateOptionsMenu(mnu);
    }

    @Override
    protected void onDestroy() {
        if (AppMain.wakeLock != null) {
            if (AppMain.wakeLock.isHeld()) {
                AppMain.wakeLock.release();
            }
        }
        super.onDestroy();
        CookieManager.getInstance().removeAllCookie();
        if (!isFinishing()) {
            AppMain.appRepository.terminated = true;
            InactivityMonitor t = AppMain.inactivityMonitor;
            if (t != null) {
                t.stopMonitor();
            }
            do {
                t = AppMain.inactivityMonitor;
            } while (t != null && t.isAlive());
            AppMain.needsInitialization = true;
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Log.d("AppMainScreen", "onItemClick: is Called ");
        startApplication(position, false);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                   long id) {
        AppInfo app = applications.get(position);
        if(app.isYesFlag()) {
            Intent dialog = new Intent(AppMainScreen.this, AppConfigActivity.class);
            dialog.putExtra("IS_DIALOG", true);
            Bundle args = new Bundle();
            String appId = app.getId();
            args.putString("APP_ID", appId);
            String appEnv = app.getProduct();
            args.putString("APP_ENVIRONMENT", appEnv);
            String appPromo = app.getRegion();
            args.putString("APP_PROMO_LEVEL", appPromo);
            String appVersion = app.getBrand();
            args.putString("APP_VERSION", appVersion);
            RepositoryFile config = app.config;
            String appIcon = (config == null) ? "" : config.getFileName();
            args.putString("APP_ICON", appIcon);
            boolean state = app.isReady();
            args.putBoolean("APP_STATLE", state);
            String appFileName = app.getPackage();
            args.putString("APP_FILE_NAME", appFileName);
            String appDesc = app.getSubtitle();
            args.putString("APP_DESCRIPTION", appDesc);
            String appConfigVersion = app.getPromo();
            args.putString("APP_CONFIG_VERSION", appConfigVersion);
            new AppConfigMainFragment();
            dialog.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, AppConfigMainFragment.class.getName());
            dialog.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
            dialog.putExtras(args);
            startActivityForResult(dialog, 14);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppMain.inactivityMonitor.recordActivity();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawerController.isDrawerOpen()) {
                drawerController.toggleDrawer();
            } else {
                if (AppMain.wakeLock != null) {
                    if (AppMain.wakeLock.isHeld()) {
                        AppMain.wakeLock.release();
                    }
                }
            }
            CookieManager.getInstance().removeAllCookie();
            if (!isFinishing()) {
                AppMain.appRepository.terminated = true;
                InactivityMonitor t = AppMain.inactivityMonitor;
                if (t != null) {
                    t.stopMonitor();
                }
                do {
                    t = AppMain.inactivityMonitor;
                } while (t != null && t.isAlive());
                AppMain.needsInitialization = true;
                finish();
            }
            return false;
        }else if(keyCode == KeyEvent.KEYCODE_MENU){
            drawerController.toggleDrawer();
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (handleMenuItem(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (drawerController != null) {
            drawerController.closeDrawer();
        }
        ProgressDialogHelper.dismissDialog();
        AppMain.appUpdateAvailable = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu mnu) {
        if (prepareMenu(mnu)) {
            return true;
        }
        return super.onPrepareOptionsMenu(mnu);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            if (AppMain.wakeLock != null) {
                if (AppMain.wakeLock.isHeld()) {
                    AppMain.wakeLock.release();
                }
            }
        } catch (Exception ex) {
        }

        if (scanner != null) {
            scanner.saveSymbologyPreferemces();
            scanner.stopScanner();
            scanner = null;
        }
        doThisOnResume();
        runShowProgressDialogAfterResume();
        AppMain.appUpdateAvailable = true;

        if (ClientSession.urlLaunchApp != null) {
            checkForURLLaunch();
        }
        if (ClientSession.pendingCommConfig != null) {
            handleCommConfigChange();
        }
        updateMessageBadge();
        ImageView menuIcon = findViewById(R.id.ic_menu);
        if (menuIcon != null) {
            menuIcon.setImageResource(R.drawable.ic_drawer);
            menuIcon.setFocusable(false);

        }
    }

    @Override
    public void onUserInteraction() {
        InactivityMonitor t = AppMain.inactivityMonitor;
        if (t != null) {
            t.recordActivity();
        }
        super.onUserInteraction();
    }

    @Override
    public void runTerminateUser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Messages.getLocalizedText(0, "TerminateSession"));
        builder.setIcon(R.drawable.dsilogo);
        builder.setMessage(Messages.getLocalizedText(0, "UserIDInUse")
                + " "
                + Messages.getLocalizedText(0, "TerminateSessionYesNo"));
        builder.setPositiveButton(Messages.getLocalizedText(0, "Yes"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        terminateAnswer = true;
                        synchronized (answerLock) {
                            answerLock.notify();
                        }
                    }
                });
        builder.setNegativeButton(Messages.getLocalizedText(0, "No"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        terminateAnswer = false;
                        synchronized (answerLock) {
                            answerLock.notify();
                        }
                    }
                });
        builder.show();
    }

    @Override
    public void sendLogoffMessage() {
        Message m = Message.obtain();
        m.what = 777;
        uiHandler.sendMessage(m);
    }

    /**
     * Applies localized titles to the inflated items. The barcode item is checked for null because
     * fillMenu removes it on builds without that scanner.
     */
    private void setMenuTitles(Menu mnu) {

        mnu.size();

        mnu.findItem(R.id.menu_appconfig).setTitle(Messages.getText("ConfigTitle"));
        mnu.findItem(R.id.menu_logoff).setTitle(Messages.getText("Logoff"));
        mnu.findItem(R.id.menu_setcomm).setTitle(Messages.getText("ManageCommOptions"));
        mnu.findItem(R.id.menu_queuetransmit).setTitle(Messages.getText("transmitData"));
        mnu.findItem(R.id.menu_queueclear).setTitle(Messages.getText("ClearData"));
        mnu.findItem(R.id.menu_appsync).setTitle(Messages.getText("SynchronizeApps"));
        mnu.findItem(R.id.menu_update_permission).setTitle(Messages.getText("UpdatePermissions"));
        mnu.findItem(R.id.menu_password_change).setTitle(Messages.getText("ChangeUserPassword"));
        mnu.findItem(R.id.menu_settings_screen).setTitle(Messages.getText("ScreenSettings"));
        mnu.findItem(R.id.menu_settings_trace).setTitle(Messages.getText("ManageTraceOptions"));
        mnu.findItem(R.id.menu_log_files).setTitle(Messages.getText("LogFiles"));
        mnu.findItem(R.id.menu_local_db).setTitle(Messages.getText("MenuConfig_LocalDB"));
        mnu.findItem(R.id.menu_file_manager).setTitle(Messages.getText("FileMgr"));
        mnu.findItem(R.id.menu_device_platform).setTitle(Messages.getText("PlatformConfigMenu"));

        if (mnu.findItem(R.id.menu_barcode_settings) != null) {
            mnu.findItem(R.id.menu_barcode_settings).setTitle(Messages.getText("BarcodeSymbologySettings"));
        }
    }

    @Override
    public boolean hostChangePassword() {
        return false;
    }

    /**
     * The list from getVisibleApps is sorted by name in place and then filtered, so the filtered
     * list keeps name order.
     */
    private ArrayList<AppInfo> loadApplicationsFor(String level, String env) {
        List<AppInfo> apps = Services.logger.getVisibleApps();
        Collections.sort(apps, AppInfo.NAME_COMPARATOR);
        return filterByPromoAndEnv(apps, level, env);
    }

    private void showErrorDialog(String title, String message) {
        AlertDialog.Builder builder = ProgressDialogHelper.createDialogBuilder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(Messages.getLocalizedText(0, "OK"), null);
        builder.setIcon(R.drawable.dsilogo);
        builder.show();
    }

    @Override
    public boolean prepareMenu(Menu mnu) {
        ClientSession s = AppMain.appRepository;

        mnu.findItem(R.id.menu_queuetransmit).setTitle(Messages.getText("transmitData") + " (" + s.pendingCount + ")");

        if (!s.isCommEnabled()) {
            mnu.setGroupEnabled(R.id.menu_group_conn_dependent, false);
        } else {
            mnu.setGroupEnabled(R.id.menu_group_conn_dependent, true);
        }
        if (AppMain.appRepository.pendingCount == 0) {
            mnu.findItem(R.id.menu_queuetransmit).setEnabled(false);
        } else if ((AppMain.appRepository.pendingCount > 0) && AppMain.appRepository.isCommEnabled()) {
            mnu.findItem(R.id.menu_queuetransmit).setEnabled(true);
        }

        // Password change is enabled for Advanced security only while comm is enabled, or for LDAP
        // security in any comm state.
        if (!(AppMain.appRepository.securityProfile.securityMode == AuthMode.Advanced && AppMain.appRepository.isCommEnabled())
                && !(AppMain.appRepository.securityProfile.securityMode == AuthMode.LDAP)) {
            mnu.findItem(R.id.menu_password_change).setEnabled(false);
        } else {
            mnu.findItem(R.id.menu_password_change).setEnabled(true);
        }

        if(AppMain.appRepository.rememberedUser != null) {
            if (RememberMeStore.isPasscodeStored()) {
                // The reset item (id 18) is added just before the About item: an About order of 16
                // gives order 15.
                if (mnu.findItem(18) == null) {
                    int groupId = 0;
                    int itemId = 18;
                    int order = mnu.findItem(Menu.FIRST + 12).getOrder() - 1;
                    String svalue = Messages.getText("ResetPasscode");
                    MenuItem menuItem = mnu.add(groupId, itemId, order, svalue);
                    menuItem.setTitle(Messages.getText("ResetPasscode"));
                }
                if (!AppMain.appRepository.securityProfile.requirePasscode) {
                    mnu.findItem(17).setTitle
                            (Messages.getText("SetPasscodeOff"));
                }
            } else {
                if (AppMain.appRepository.securityProfile.allowPasscode) {
                    mnu.findItem(17).setTitle(Messages.getText("SetPasscodeOn"));
                }
                if (mnu.findItem(18) != null) {
                    mnu.removeItem(18);
                }
            }
        }
        // In secure mode, items turned off in the default shared preferences are removed by
        // MenuFilter.
        if (Services.fileOptions.isSecure()) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            MenuFilter.removeDisabledItems(mnu, pref);
        }
        return true;
    }

    @Override
    public boolean fillMenu(Menu mnu) {

        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.main_menu, mnu);

        if(AppMain.appRepository.rememberedUser != null) {
            if (RememberMeStore.isPasscodeStored()) {
                if (AppMain.appRepository.securityProfile.requirePasscode) {
                    MenuItem mi18 = mnu.add(0, 18, 0,
                            Messages.getText("ResetPasscode"));
                    mi18.setIcon(R.drawable.menu_pin_black);
                } else {
                    MenuItem mi17 = mnu.add(0, 17, 0,
                            Messages.getText("SetPasscodeOff"));
                    mi17.setIcon(R.drawable.menu_pin_black);
                }
            } else {
                if (AppMain.appRepository.securityProfile.allowPasscode) {
                    MenuItem mi17 = mnu.add(0, 17, 0,
                            Messages.getText("SetPasscodeOn"));
                    mi17.setIcon(R.drawable.menu_pin_black);
                }
            }
        }
        MenuItem item = mnu.add(Menu.NONE, Menu.FIRST + 12, 16, Messages.getText("MCAbout"));
        item.setIcon(R.drawable.menu_info_black);

        if (!Services.fileOptions.isHoneywellBuild() || !ScannerSelector.isHoneywellAvailable()) {
            mnu.removeItem(R.id.menu_barcode_settings);
        }
        setMenuTitles(mnu);

        return true;
    }

    /**
     * Any request other than 10 opens the entry screen in re-enter mode, so 11 asks the user to
     * confirm the passcode.
     */
    private void launchPasscodeEntry(int request) {
        Intent i = new Intent(this, PasscodeEntry.class);
        i.putExtra("launchAsReEnter", request != 10);
        startActivityForResult(i, request);
        overridePendingTransition(R.layout.translucent_enter,
                R.layout.translucent_exit);
    }

    /**
     * Returns true for each id it handles. Item 17 decides by its current title, so prepareMenu's
     * title change selects between setting and clearing the passcode. Queue clear and transmit run
     * only when session.busyCount is zero, and otherwise they are swallowed.
     */
    public boolean handleMenuItem(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.menu_logoff) {
            switchSession(1, null);
            return true;
        }
        if (id == Menu.FIRST + 1) {
            logoffUser();
            return true;
        }

        if (id == R.id.menu_setcomm) {
            return launchCommConfig();
        }

        if (id == R.id.menu_settings_screen) {
            launchScreenSettings();
            return true;
        }

        if (id == R.id.menu_password_change) {
            if (!AppMain.appRepository
                    .isActionAllowed(UserCommand.ChangePassword)) {
                showErrorDialog(Messages.getLocalizedText(0, "ProgramName"),
                        Messages.getLocalizedText(0, "UserNotAuthorized"));
                return true;
            }
            launchChangePassword();
            return true;
        }

        if (id == R.id.menu_appsync) {
            syncAppsAndFiles();
            return true;
        }

        if (id == R.id.menu_update_permission) {
            updatePermissions();
            return true;
        }

        if (id == R.id.menu_queueclear) {
            ClientSession session = AppMain.appRepository;
            if (session != null && session.busyCount == 0) {
                initializeOutput();
            }
            return true;
        }

        if (id == R.id.menu_settings_trace) {
            launchTraceSettings();
            return true;
        }

        if (id == R.id.menu_log_files) {
            launchLogfiles();
            return true;
        }

        if (id == R.id.menu_local_db) {
            showLocalDbFragment();
            return true;
        }

        if (id == R.id.menu_file_manager) {
            launchFileManager();
            return true;
        }
        if (id == R.id.menu_device_platform) {
            launchDevicePlatform();
            return true;
        }
        if (id == Menu.FIRST + 12) {
            FullWidthDialogFragment aboutDialog = new FullWidthDialogFragment();
            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(aboutDialog, "AboutDialog");
            transaction.commit();
            return true;
        }

        if (id == R.id.menu_queuetransmit) {
            ClientSession session = AppMain.appRepository;
            if (session != null && session.busyCount == 0) {
                transmitQueue();
            }
            return true;
        }

        if (id == 17) {
            if (item.getTitle().equals(Messages.getLocalizedText(0, "SetPasscodeOn"))) {
                launchPasscodeEntry(10);
            } else {
                RememberMeStore.clearPasscode();
            }
            return true;
        }
        if (id == 18) {
            launchPasscodeEntry(10);
            return true;
        }
        if (id == 19) {
            RememberMeStore.clearPasscode();
            return true;
        }

        if (id == R.id.menu_appconfig) {
            launchAppConfig();
            return true;
        }

        if (id == R.id.menu_barcode_settings) {
            showSymbologySettings();
            return true;
        }

        return false;
    }

    /**
     * Decides whether the user must pick a promo level and environment. For example, {A:{X}} fixes
     * A and X in configStore with no prompt, {A:{X,Y}} needs a choice, and more than one region
     * always does. A given startup application or saved last values that name a known region
     * resolve the choice instead. Returns true when the picker must open.
     */
    private boolean resolveSessionApplication(AppInfo startupApp) {

        String defaultPromo = null;
        String defaultEnv = null;
        boolean promptForPromo = false;

        int promoCount = this.promoEnvMap.size();

        if (promoCount == 0) {
            // Weird case, no applications
        } else if (promoCount == 1) {
            // If the environments belonging to this promo are one, default both.
            String promoArray[] = new String[1];
            // With a single region the only key is copied out to use as the default.
            this.promoEnvMap.keySet().toArray(promoArray);
            defaultPromo = promoArray[0];
            Set<String> envs = this.promoEnvMap.get(defaultPromo);
            AppMain.appRepository.configStore.setPromoLevel(defaultPromo);
            if (envs.size() == 1) {
                defaultEnv = envs.toArray()[0].toString();
                AppMain.appRepository.configStore.setEnvironment(defaultEnv);
            } else {
                promptForPromo = true;
            }
        } else {
            // We have more than one promo level to choose from
            promptForPromo = true;
        }
        // Specific application requested?
        if (promptForPromo && startupApp != null) {
            promptForPromo = false;
            defaultPromo = startupApp.getRegion();
            defaultEnv = startupApp.getProduct();
            this.promoLevel = defaultPromo;
            this.environment = defaultEnv;
            AppMain.appRepository.configStore.setPromoLevel(defaultPromo);
            AppMain.appRepository.configStore.setEnvironment(defaultEnv);
            AppMain.appRepository.configStore.save();
            applications = loadApplicationsFor(defaultPromo, defaultEnv);
        }
        // Check against the last used saved values
        if (promptForPromo) {
            String lastPromo = AppMain.appRepository.configStore.getPromoLevel();
            String lastEnv = AppMain.appRepository.configStore.getEnvironment();
            if (!StringUtils.isEmpty(lastPromo)
                    && !StringUtils.isEmpty(lastEnv)) {
                // Saved values are reused only when their region is still in the map; the saved
                // environment is not checked against that region's set.
                if (this.promoEnvMap.containsKey(lastPromo)) {
                    promptForPromo = false;
                    this.promoLevel = lastPromo;
                    this.environment = lastEnv;
                    applications = loadApplicationsFor(
                            this.promoLevel, this.environment);
                }
            } else {
                promptForPromo = true;
            }

        }
        return promptForPromo;
    }

    /**
     * Request 5 sends the user back through switchSession(5) when the application closes. The
     * extra marks it as launched from a session switch.
     */
    private void launchClientApp(AppInfo startupApp) {
        if (startupApp != null) {
            AppMain.appRepository.currentApp = new AppInfoWrapper(
                    startupApp);
            Intent cas = new Intent(AppMainScreen.this,
                    ClientAppScreenImpl.class);
            cas.putExtra("LogOffApplication", true);
            startActivityForResult(cas, 5);
        }
    }

    /**
     * Passes the current choice and the whole region-to-product map to the picker, and dialog mode
     * for the footer tap. The result arrives as request 12.
     */
    private void launchPromoLevelConfig(boolean dialogMode) {

        Intent promoIntent = new Intent(this, PromoLevelConfig.class);
        if (!StringUtils.isEmpty(this.environment)) {
            promoIntent.putExtra("CURRENT_ENV", this.environment);
        }
        if (!StringUtils.isEmpty(this.promoLevel)) {
            promoIntent.putExtra("CURRENT_PROMO_LEVEL",
                    this.promoLevel);
        }
        if (dialogMode) {
            promoIntent.putExtra("DIALOG_MODE", true);
        }
        // Load promo to environment map
        promoIntent.putExtra("PROMO_ENV_INFO",
                (Serializable) this.promoEnvMap);
        startActivityForResult(promoIntent, 12);
        overridePendingTransition(R.anim.zoom_enter,
                R.anim.zoom_exit);
    }

    /**
     * A selected connection is applied at once; otherwise a dialog that cannot be cancelled asks
     * first, with different wording when no user id is present. Answering No drops the pending
     * change.
     */
    public void confirmCommChange(final AppListEntry mobileConnection) {
        if (mobileConnection.isSelected()) {
            applyCommConfig(mobileConnection);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(Messages.getLocalizedText(0, "ProgramName"));
            String message;

            if (!AppMain.appRepository.getCurrentUser().hasUserId()) {
                message = Messages.getText("CommSettingChangedBeforeLogin");
            } else {
                message = Messages.getText("CommSettingChanged");
            }

            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(
                    Messages.getText("Yes"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            dialog.cancel();
                            applyCommConfig(mobileConnection);
                        }
                    });
            builder.setNegativeButton(
                    Messages.getText("No"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            dialog.cancel();
                            ClientSession.pendingCommConfig = null;
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Resets stored file state and clears the pending change before switching. The entry gets the
     * current device name and TCP/IP flag, configuration is saved, and switchSession runs with
     * action 9.
     */
    private void applyCommConfig(final AppListEntry mobileConnection) {
        FileStorage.resetState(true);
        ClientSession.pendingCommConfig = null;
        AppMain.appRepository.configStore.setCommType(true);
        Intent data = new Intent();
        mobileConnection
                .setName(AppMain.appRepository.configStore.getDeviceName());
        mobileConnection
                .setVisible(AppMain.appRepository.configStore.usesTcpIp());
        data.putExtra("COMM_CONFIG", mobileConnection);
        AppMain.appRepository.configStore.save();
        switchSession(9, data);
    }

    /**
     * Actions: 1 logoff, 5 return from a switched-to application, 8 restart with new comm
     * settings, 9 passcode reset with new comm settings. With a startup application (never for
     * action 5), the comm values are saved and that application opens. Without one, and with no
     * configured session application, a worker disconnects, applies the action's reset, and sends
     * code 16 to reach login.
     */
    private void switchSession(final int action, final Intent data) {
        CookieManager.getInstance().removeAllCookie();
        AppMain.appRepository.loggedOn = false;

        InactivityMonitor t = AppMain.inactivityMonitor;
        if (t != null) {
            t.stopMonitor();
        }
        // Re-reads AppMain.inactivityMonitor on each pass and spins until the monitor thread has
        // ended or the field is null.
        do {
            t = AppMain.inactivityMonitor;
        } while (t != null && t.isAlive());
        AppInfo startupApp;
        if (action == 5) {
            startupApp = null;
        } else {
            startupApp = findStartupApplication();
        }
        // A configured session application that was not found means the user lacks permission, so
        // the OK-to-logoff dialog is shown instead of the teardown worker.
        if (startupApp == null) {
            // Check if client-application is configured for this user.
            if ((!StringUtils.isEmpty(AppMain.appRepository.getCurrentUser()
                    .getSessionInfo())) && (action != 5)) {
                showNoPermissionDialog();
            } else {
                worker = new CommandThread(new Runnable() {
                    @Override
                    public void run() {
                        AppMain.appRepository.client.disconnect();

                        InactivityMonitor t = AppMain.inactivityMonitor;
                        if (t != null) {
                            t.stopMonitor();
                        }
                        do {
                            t = AppMain.inactivityMonitor;
                        } while (t != null && t.isAlive());

                        AppMain.appRepository.tracer.flush();
                        Services.logger.flushLog(AppMain.appRepository);
                        if (action == 9 || action == 8) {
                            if (action == 9) {
                                FileStorage.resetState(true);
                            } else if (action == 8) {
                                AppMain.appRepository.resetState();
                                FileStorage.clearDatabases();
                            }
                            // For actions 8 and 9 the intent must carry a COMM_CONFIG entry, which
                            // becomes the new configuration.
                            AppListEntry ace = (AppListEntry) data
                                    .getExtras().getSerializable(
                                            "COMM_CONFIG");
                            ace.copyInto(AppMain.appRepository.configStore);
                            FileStorage.ensureDirectories();
                            AppMain.appRepository.configStore.save();

                        } else if (action == 5) {
                            if (passcodeResetPending) {
                                FileStorage.resetState(true);
                            } else if (restartAfterLogoff) {
                                FileStorage.clearDatabases();
                                AppMain.appRepository.resetState();

                            }
                            // Restores the comm values saved before the startup application
                            // opened, so settings it changed do not persist.
                            AppMain.appRepository.configStore
                                    .setDeviceName(savedDeviceName);
                            AppMain.appRepository.configStore
                                    .setHostPort(savedCommIndex);
                            AppMain.appRepository.configStore
                                    .setHostIp(savedCommAddress);
                            AppMain.appRepository.configStore
                                    .setCommTimeOut(savedCommTimeout);
                            AppMain.appRepository.configStore
                                    .setCommType(savedSyncFlag);
                            FileStorage.ensureDirectories();
                            AppMain.appRepository.configStore
                                    .save();
                        }
                        Message m = Message.obtain();
                        m.what = 16;
                        uiHandler.sendMessage(m);
                    }
                });
                String message = Messages
                        .getLocalizedText(0, "CommMsgLogoffUser");
                dh.showProgressMessage(message);
                worker.start();
            }
        } else {
            // Actions 8 and 9 save the new settings from the intent, and other actions save the
            // current configuration. Either set is written back by the action-5 teardown when the
            // launched application returns.
            if ((action == 8) || (action == 9)) {
                AppListEntry ace = (AppListEntry) data.getExtras()
                        .getSerializable("COMM_CONFIG");
                savedDeviceName = ace.getName();
                savedCommIndex = ace.getVersionMajor();
                savedCommAddress = ace.getPackageName();
                savedCommTimeout = ace.getBuildVersion();
                savedSyncFlag = ace.isVisible();
                ace.getKind();
            } else {
                savedDeviceName = AppMain.appRepository.configStore
                        .getDeviceName();
                savedCommIndex = AppMain.appRepository.configStore
                        .getHostPort();
                savedCommAddress = AppMain.appRepository.configStore
                        .getHostIp();
                savedCommTimeout = AppMain.appRepository.configStore
                        .getCommTimeOut();
                savedSyncFlag = AppMain.appRepository.configStore
                        .usesTcpIp();
                AppMain.appRepository.configStore
                        .getDeviceLicenseMode();
            }
            launchClientApp(startupApp);
        }
        // Runs on every path, so the activity-center notification is cleared whenever the session
        // switches.
        notifyActivityCenter();
    }

    /**
     * Called from syncAll on the sync worker. A duplicate licensed user is removed from the device
     * cache, and the progress dialog closes only if that fails. Other statuses ask "status text,
     * newline, Continue?" and close the progress dialog when the answer is no.
     */
    private void showCommError(ServerStatus status) {
        String actionMessage = Messages.getText("Continue");
        String statusDetails;
        if (status == ServerStatus.DuplicateLicensedUser) {
            if (!AppMain.appRepository.removeCurrentUserFromDeviceCache()) {
                dismissProgressDialog();
            }
        } else {
            statusDetails = StringUtils.format("{0}\n{1}?",
                    new String[]{StatusMessages.getDeviceStatusText(status),
                            actionMessage});
            if (!AppMain.appRepository.ask(statusDetails)) {
                dismissProgressDialog();
            }
        }
    }

    /**
     * The index refers to applications, so it must come from a list built in the same order. A
     * pending URL launch supplies launch data and settings, callBackUrlLaunch marks the wrapper as
     * loaded, and request 3 handles the return.
     */
    protected void startApplication(int index, boolean callBackUrlLaunch) {
        try {
            ClientSession session = AppMain.appRepository;
            if (session == null) {
                showErrorDialog(Messages.getLocalizedText(0,
                        "ProgramName"), "StartApplication: session == null");
                return;
            }
            AppInfo ai = applications.get(index);
            if (ai == null) {
                showErrorDialog(
                        Messages.getText("ProgramName"),
                        "StartApplication: ApplicationInfo object == null");
                return;
            }
            if (ClientSession.urlLaunchApp != null) {
                AppMain.appRepository.launchData = ClientSession.urlLaunchApp.getSubtitle();
                ai.setSettings(ClientSession.urlLaunchApp.getSettings());
            }
            session.currentApp = new AppInfoWrapper(ai);
            session.currentApp.loaded = callBackUrlLaunch;
            getIntent().putExtra("ApplicationInProgress", true);
            Intent cas = new Intent(AppMainScreen.this,
                    ClientAppScreenImpl.class);
            startActivityForResult(cas, 3);
        } catch (Exception ex) {
            Services.fileOptions.logError(1, "uncaught exception for startApplication", ex);
        }
    }

    /**
     * An unparsable profile yields null, and otherwise the first application the key matches wins.
     */
    private static AppInfo findApplicationByName(String profile, List<AppInfo> applications) {
        AppInfo startupApp = null;
        ProfileKey profileKey = ProfileKey.parse(profile);
        if (profileKey == null) {
            return null;
        }
        for (AppInfo app : applications) {
            if (profileKey.matches(app)) {
                startupApp = app;
                break;
            }
        }
        return startupApp;
    }

    /**
     * The id must match exactly, while an empty product or region in the request matches any
     * value. A second match returns -1 at once: asking for id A with region P1 and no product,
     * against A/X/P1 and A/Y/P1, gives -1. An exception is logged and the index found so far is
     * returned.
     */
    private int findApplicationIndex(AppInfo app) {
        String envName = app.getProduct();
        String appId = app.getId();
        String promoLevel = app.getRegion();
        int indx = -1;

        try {
            for (int i = 0; i < applications.size(); i++) {
                AppInfo currentApp = applications.get(i);
                if (appId.equals(currentApp.getId())) {
                    if ((StringUtils.isEmpty(envName) || envName
                            .equals(currentApp.getProduct()))
                            && (StringUtils.isEmpty(promoLevel) || promoLevel
                            .equals(currentApp.getRegion()))) {
                        if (indx != -1) {
                            return -1; // ambiguity
                        }
                        indx = i;
                    }
                }
            }
        } catch (Exception ex) {
            Services.fileOptions.logError(1, "getApplicationAvailableInList::" + ex.getMessage(), ex);
        }
        return indx;
    }

    /**
     * A null choice matches every application. For example, promo P1 with a null environment keeps
     * all P1 applications. A null or empty input returns null, not an empty list.
     */
    private ArrayList<AppInfo> filterByPromoAndEnv(
            List<AppInfo> appList, String selectedPromo, String selectedEnv) {
        ArrayList<AppInfo> applications = null;
        if (appList != null && !appList.isEmpty()) {
            applications = new ArrayList<AppInfo>();
            for (int i = 0; i < appList.size(); i++) {
                AppInfo appInfo = appList.get(i);
                if ((selectedPromo == null || appInfo.getRegion().equals(selectedPromo))
                        && (selectedEnv == null || appInfo
                        .getProduct().equals(selectedEnv))) {
                    applications.add(appInfo);
                }
            }
        }
        return applications;
    }

    /**
     * Carries the text and the title of a message or question through Message.obj for codes 2 and
     * ASK_YESNO_QUESTION.
     */
    private class ResultMessage {
        public String message;
        public String title;

        public ResultMessage(String m, String t) {
            message = m;
            title = t;
        }
    }

}
