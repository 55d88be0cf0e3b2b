/*
 * Signs a user in through an Okta page shown in a WebView, then logs on to the host with the
 * returned authorization code and starts the app. For a new user, onCreate loads the Okta URL with
 * the email as a login hint. When a finished page's URL carries "code=", attemptLogon runs
 * openSession on a CommandThread and posts onLogonResult to the main thread. On success,
 * startLogon fetches platform settings in performLogon, and checkPlatform picks or asks for a
 * platform before proceedAfterLogon restarts the inactivity monitor and opens the main screen.
 * Worker threads fill logonResult, logonMessages, platformSettings and platformStatus, and the
 * handlers they post to the main thread read them.
 */
package com.brinetia.mobileclient.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.device.InactivityMonitor;
import app.engine.CommandThread;
import app.cache.list.SecurityProfile;
import app.login.ClientSession;
import app.login.LogonResult;
import app.comm.status.ServerStatus;
import app.comm.status.StatusCategory;
import app.comm.status.StatusMessages;
import app.marker.Messages;
import app.util.Services;
import app.util.StringHolder;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.notifications.NotificationStore;
import com.brinetia.mobileclient.shared.location.GPSMonitorService;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerService;
import com.brinetia.mobileclient.ui.DebugHelper;
import com.brinetia.mobileclient.ui.Platform;

import java.lang.ref.WeakReference;

/**
 * This Activity implements Login Screen Interface
 */
public class MCOktaLogin extends MCActivity {

    /**
     * Created on the thread that builds the activity, so posts from the worker threads run on that
     * thread's looper, which is the main thread.
     */
    private final Handler mainHandler = new Handler();
    private WebView webView;
    private Button closeButton;
    /**
     * Starts as logintypeUserNew and is replaced by the "loginPurpose" extra in onCreate. It
     * decides whether onCreate loads the Okta page or first fetches fresh Okta settings, and which
     * branch attemptLogon takes.
     */
    private MCLogin.LoginPurpose loginPurpose;
    private String oktaUrl;
    /**
     * The "code" query parameter read from the redirect URL in onPageFinished; openSession passes
     * it as both credential arguments.
     */
    private String oktaCode;
    private String emailId;
    private LogonResult logonResult;
    /**
     * Each worker makes a new builder before its host call, so text from an earlier attempt is
     * never shown; onLogonResult shows it only when logon fails and it is not empty.
     */
    private StringBuilder logonMessages;
    /**
     * Posted to mainHandler after openSession returns, so onLogonResult reads logonResult and
     * touches dialogs only on the main thread.
     */
    private final Runnable logonResultHandler = new Runnable() {
        @Override
        public void run() {
            onLogonResult();
        }
    };
    /**
     * Holds the single worker in use; attemptLogon and startOktaLogon try to stop a still-running
     * one before replacing it.
     */
    private CommandThread logonThread;
    /**
     * Zero until the user confirms the retry dialog. Once it is 1, the connectivity check no
     * longer blocks, so the retry goes ahead even without a network.
     */
    private int retryCount = 0;
    private static final String TAG = "MCOktaLogin";
    /**
     * Request code for the PlatformConfig screen, matched in onActivityResult.
     */
    private static final int PLATFORM_SELECT_REQUEST = 3;

    /**
     * Filled on the logon thread by performLogon and read by checkPlatform after
     * platformCheckHandler is posted; platformStatus is reset to ClientProcessError before each
     * obtainPlatform call.
     */
    private StringHolder platformSettings;
    private ServerStatus platformStatus;
    /**
     * Monitor for the privacy handshake: hostPrivacySettingAcknowledgement waits on it, and the
     * dialog buttons wake it through releaseWaitLock.
     */
    private final Object syncLock = new Object();
    private AlertDialog dialog;
    /**
     * Cleared before each privacy prompt and set to true only by the Accept button.
     */
    private boolean privacyAccepted;
    private final Runnable platformCheckHandler = new Runnable() {

        @Override
        public void run() {
            checkPlatform();
        }

    };
    /**
     * A message with what 5 carries the privacy text to show on the main thread; startOktaLogon
     * also uses this handler to post onOktaResult.
     */
    private final android.os.Handler messageHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 5)
                showPrivacyDialog(message.obj.toString());
            super.handleMessage(message);
        }
    };

    /**
     * Sets defaults that apply before onCreate; a null extras bundle leaves loginPurpose at
     * logintypeUserNew.
     */
    public MCOktaLogin() {
        logonThread = null;
        platformSettings = null;

        loginPurpose = MCLogin.LoginPurpose.logintypeUserNew;

        platformStatus = ServerStatus.ClientProcessError;
        privacyAccepted = false;

    }

    /**
     * Runs on the logon thread. It clears resumeSession before each attempt and returns the host's
     * logon result, which the worker stores in logonResult.
     */
    private LogonResult openSession() {
        ClientSession session = AppMain.appRepository;

        session.resumeSession = false;

        // the code stands for the password: the host's login data carries it back (P), and the
        // session's requests go out only with a password
        return session.logOnWithCredentials(emailId, oktaCode, oktaCode, logonMessages);
    }

    /**
     * The final step, reached from checkPlatform, onActivityResult, or from startLogon when there
     * is no session. It starts a background notification check, completes the login if the session
     * has not, sets RESULT_OK, and replaces the inactivity monitor. It then opens either the
     * custom app through PostLoginTask or AppMainScreen.
     */
    private void proceedAfterLogon() {
        ClientSession session = AppMain.appRepository;

        startNotificationInit();

        if (session.loginComplete == false)
            session.completeLogin(emailId, null, logonMessages);

        setResult(RESULT_OK);

        InactivityMonitor monitor = AppMain.inactivityMonitor;

        // Stops the old monitor, then spins until its thread is no longer alive, so the old thread
        // has ended before a new monitor takes the shared field. Each pass re-reads
        // AppMain.inactivityMonitor, so the loop also ends if the field becomes null.
        if (monitor != null) {

            monitor.stopMonitor();
        }

        while ((monitor = AppMain.inactivityMonitor) != null && monitor.isAlive()) {

        }

        AppMain.inactivityMonitor = new InactivityMonitor();

        // The lock timeout comes from deviceInactivitySeconds and the logoff timeout from
        // sessionInactivitySeconds; a profile value of 300 gives a 300-second timeout.
        AppMain.inactivityMonitor.setLockTimeoutSeconds(
                Long.valueOf(AppMain.appRepository.securityProfile.deviceInactivitySeconds));

        AppMain.inactivityMonitor.setLogoffTimeoutSeconds(
                Long.valueOf(AppMain.appRepository.securityProfile.sessionInactivitySeconds));
        AppMain.inactivityMonitor.start();

        // A custom app loads in the background while a progress dialog shows, and PostLoginTask
        // then opens ClientAppScreenImpl. Otherwise AppMainScreen opens at once and this screen
        // finishes.
        if (Services.fileOptions.isCustomApp()) {
            PostLoginTask startTask = new PostLoginTask(MCOktaLogin.this);

            startTask.execute();

        } else {
            startActivity(new Intent(MCOktaLogin.this, AppMainScreen.class));

            MCOktaLogin.this.finish();
            overridePendingTransition(R.layout.translucent_enter, R.layout.translucent_exit);
        }
    }

    /**
     * Called after a successful host logon. It runs performLogon on a new CommandThread that is
     * registered with the session; with no session, the platform step is skipped.
     */
    private void startLogon() {
        if (AppMain.appRepository != null) {
            logonThread = new CommandThread(new Runnable() {
                public void run() {
                    performLogon();
                }
            });
            logonThread.setTarget(this);
            logonThread.setForm(AppMain.appRepository);
            AppMain.appRepository.setCommandThread(logonThread);
            logonThread.start();
        } else {
            // no session - go on without logon
            proceedAfterLogon();
        }
    }

    /**
     * Clears WebView cookies so the next Okta page starts without this sign-in's cookies.
     * CLEAR_TOP brings back an existing MCLogin and drops the activities above it.
     */
    private void returnToLogin() {
        CookieManager.getInstance().removeAllCookie();
        Intent myIntent = new Intent(getBaseContext(), MCLogin.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
        finish();
    }

    /**
     * Runs from onPageFinished once a code is captured, and again from the retry dialog. Being
     * offline on the first try only shows the retry dialog; the retry sets retryCount to 1 and
     * passes the check.
     */
    private void attemptLogon() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        boolean isInternetActive = activeNetworkInfo != null
                && activeNetworkInfo.isConnected();
        if (isInternetActive == false && retryCount == 0) {
            showRetryDialog(
                    Messages.get("ProgramName"),
                    Messages.get("InternetConnectionIsRequired"));
        } else {
            ClientSession session = AppMain.appRepository;

            // The inactivity branch makes no host call here: it dismisses any progress dialog,
            // finishes this screen and restarts the inactivity monitor from the security profile.
            if (loginPurpose == MCLogin.LoginPurpose.logintypeInactivity) {

                if (dh != null)
                    ProgressDialogHelper.dismissDialog();

                MCOktaLogin.this.finish();

                InactivityMonitor monitor = AppMain.inactivityMonitor;

                if (monitor != null) {

                    monitor.stopMonitor();
                }

                while ((monitor = AppMain.inactivityMonitor) != null
                        && monitor.isAlive()) {

                }
                AppMain.inactivityMonitor = new InactivityMonitor();

                AppMain.inactivityMonitor.setLockTimeoutSeconds(
                        Long.valueOf(AppMain.appRepository.securityProfile.deviceInactivitySeconds));
                AppMain.inactivityMonitor.setLogoffTimeoutSeconds(
                        Long.valueOf(AppMain.appRepository.securityProfile.sessionInactivitySeconds));
                AppMain.inactivityMonitor.start();
            } else if (loginPurpose == MCLogin.LoginPurpose.logintypeUserNew) {
                try {
                    if (session != null) {
                        String ip = session.configStore.getHostIp();
                        int port = session.configStore.getHostPort();

                        if (ip != null && ip.length() != 0
                                && !ip.equals("0.0.0.0") && port != 0) {

                            createDialogHandler();
                            showProgressDialog(Messages.get("LoggingOn"));

                            // Stop, if thread already running!!!

                            if (logonThread != null && logonThread.isAlive()) {
                                // If stopThread throws, the exception is dropped after a 10 ms
                                // sleep, and a new thread is started anyway.
                                try {
                                    // TODO: interrupt the thread and work out the issue
                                    logonThread.stopThread();
                                } catch (Exception ex) {
                                    Thread.sleep(10);
                                }

                            }
                            logonThread = new CommandThread(new Runnable() {
                                @Override
                                public void run() {
                                    logonMessages = new StringBuilder();

                                    ClientSession session = AppMain.appRepository;

                                    // silentMode is forced to true only while openSession runs,
                                    // then restored to its earlier value.
                                    boolean currentlySilent = session.silentMode;
                                    session.silentMode = true;

                                    MCOktaLogin.this.logonResult = openSession();

                                    AppMain.appRepository.silentMode = currentlySilent;

                                    // The result handler is posted before the debug values are
                                    // logged, so onLogonResult may run on the main thread while
                                    // this thread is still logging.
                                    mainHandler.post(logonResultHandler);
                                    // do not dismiss progress dialog here!!!
                                    if (AppMain.appRepository.getCurrentUser() != null) {
                                        DebugHelper.logDebug("userId",
                                                AppMain.appRepository
                                                        .getCurrentUser().getUserId());
                                    }
                                    DebugHelper.logDebug("hostIP",
                                            AppMain.appRepository.configStore.getHostIp());
                                    DebugHelper.logDebug("hostPort",
                                            Integer.toString(AppMain.appRepository.configStore.getHostPort()));
                                    DebugHelper.logDebug("commTimeout",
                                            Integer.toString(AppMain.appRepository.configStore.getCommTimeOut()));
                                    DebugHelper.logDebug("hostHttpPort",
                                            Integer.toString(AppMain.appRepository.configStore.getHostHttpPort()));
                                }
                            });
                            // Here this is the activity, since the line is outside the Runnable.
                            logonThread.setTarget(this);
                            logonThread.setForm(session);
                            session.setCommandThread(logonThread);
                            logonThread.start();
                        } else {
                            showErrorDialog(
                                    Messages.get("ProgramName"),
                                    Messages.get("InvalidIPorPort"));
                        }
                    } else {
                        // Without a session, the error dialog is shown and the screen finishes
                        // right away.
                        showErrorDialog(Messages.get("ProgramName"),
                                "Session object creation failed");
                        MCOktaLogin.this.finish();
                    }
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Fire-and-forget: nothing waits for the notification check before the login continues.
     */
    private void startNotificationInit() {
        new NotificationInitTask().execute(null, null, null);
    }

    private static class NotificationInitTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The shared unread count is zeroed before the store checks for notifications.
            ClientSession.unreadCount = 0;
            new NotificationStore().checkForNotifications();
            return null;
        }
    }

    /**
     * Runs on the main thread and dismisses the progress dialog first. A failure with messages
     * shows the restart dialog, which returns to MCLogin; a failure with no messages shows
     * nothing. Success sends metrics at once when sendMetricsFrequency is positive, then starts
     * the platform step. Any other result does nothing.
     */
    private void onLogonResult() {
        dismissProgressDialog();
        switch (logonResult) {
            case LOGON_FAILED:
                if (logonMessages.length() > 0)
                    showRestartDialog(
                            Messages.get("ProgramName"),
                            logonMessages.toString());
                break;

            case LOGON_SUCCEEDED:

                // metrics
                if (AppMain.appRepository.securityProfile.sendMetricsFrequency > 0)
                    new MetricsLoggerService().sendNow();

                startLogon();
                break;
            default:
                break;
        }
    }

    /**
     * Holds the activity only weakly so the task does not keep a finished screen alive;
     * onPostExecute returns early when the reference has been cleared.
     */
    private static class PostLoginTask extends AsyncTask {

        WeakReference<MCOktaLogin> activityRef;

        public PostLoginTask(MCOktaLogin activity) {
            activityRef = new WeakReference<MCOktaLogin>(activity);
        }

        @Override
        protected void onPreExecute() {

            MCOktaLogin activity = activityRef.get();

            activity.showProgressDialog("Loading Application");
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // startApp runs on the background thread, keeping the main thread free while the
            // progress dialog shows.
            AppMain.environment.startApp();

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {

            MCOktaLogin activity = activityRef.get();

            if (activity == null) {
                return;
            }

            activity.dismissProgressDialog();
            activity.startActivity(new Intent(activity, ClientAppScreenImpl.class));
            activity.finish();
            activity.overridePendingTransition(R.layout.translucent_enter, R.layout.translucent_exit);
        }
    }

    /**
     * Runs on the main thread after performLogon. A Rejected status or PlatformNotExist shows an
     * error and stops, with no further step. Empty settings go straight to proceedAfterLogon.
     * Otherwise it parses the settings and picks the saved platform, the only platform, or asks
     * the user.
     */
    private void checkPlatform() {
        ServerStatus status = platformStatus;

        if (StatusMessages.getStatusCategory(status) == StatusCategory.Rejected ||
                status == ServerStatus.PlatformNotExist) {
            showErrorDialog(Messages.get("ProgramName"),
                    "NoPlatformData");
            return;
        }

        final String platform = platformSettings.value;

        if (StringUtils.isEmpty(platform)) {
            // settings not received here
            proceedAfterLogon();
            return;
        }

        Platform platforms = Platform.parse(platform);

        // With a saved platform id, the root name is compared first, then each child name,
        // ignoring case. A saved "android-tab" with root "Android" and child "Android-Tab" selects
        // the child. When nothing matches, the root is used and its name replaces the saved id.
        if (!StringUtils.isEmpty(AppMain.appRepository.configStore.getPlatformId())) {
            Platform selectedPlatform = null;

            if (!AppMain.appRepository.configStore
                    .getPlatformId().equalsIgnoreCase(
                            platforms.getName())) {
                Platform[] children = platforms.getChildren();

                for (int i = 0; i < children.length; i++) {
                    if (AppMain.appRepository.configStore
                            .getPlatformId().equalsIgnoreCase(
                                    children[i]
                                            .getName())) {
                        selectedPlatform = children[i];
                        break;
                    }

                }
            } else {
                selectedPlatform = platforms;
            }

            if (selectedPlatform == null) {
                selectedPlatform = platforms;

                AppMain.appRepository.configStore
                        .setPlatformId(selectedPlatform
                                .getName());
            }

            applyPlatform(selectedPlatform);

            proceedAfterLogon();
        } else {
            // With no saved id, a single named platform is stored on both the config and the
            // client and applied. Several children open PlatformConfig with the raw settings
            // string, and the flow resumes in onActivityResult.
            if (!platforms.hasChildren()) {

                if (platforms.getName().length() > 0) {
                    AppMain.appRepository.configStore
                            .setPlatformId(platforms.getName());

                    AppMain.appRepository.client
                            .setPlatformId(platforms.getName());
                    applyPlatform(platforms);
                }
                proceedAfterLogon();

            } else {
                Intent intent = new Intent(this,
                        PlatformConfig.class);

                intent.putExtra("PLATFORMS", platform);
                startActivityForResult(intent,
                        PLATFORM_SELECT_REQUEST);
            }
        }
    }

    /**
     * notifyAll must be called while holding syncLock; it wakes every thread waiting on it.
     */
    private void releaseWaitLock() {
        synchronized (syncLock) {
            try {
                syncLock.notifyAll();
            } catch (Exception ex) {
                Log.e(TAG, "Error in releasing Sync Object", ex);
            }
        }
    }

    /**
     * Runs on the logon thread and requests the "Android" platform for the current user id, or for
     * "" when there is none. platformCheckHandler is posted even when there is no session.
     */
    private void performLogon() {
        ClientSession session = AppMain.appRepository;

        if (session != null) {

            String user = session.getCurrentUser() != null ? session.getCurrentUser().getUserId() : "";

            platformSettings = new StringHolder();

            logonMessages = new StringBuilder();

            platformStatus = ServerStatus.ClientProcessError;

            platformStatus = session.obtainPlatform(user, "Android",
                    platformSettings, logonMessages);
        }

        mainHandler.post(platformCheckHandler);

    }

    /**
     * Must be called off the main thread: it posts the prompt as message 5, then blocks on
     * syncLock until a dialog button calls releaseWaitLock, and returns whether Accept was
     * pressed.
     */
    @Override
    public boolean hostPrivacySettingAcknowledgement(String toShow) {
        privacyAccepted = false;
        Message acknowledgementMessage = Message.obtain();
        acknowledgementMessage.what = 5;
        acknowledgementMessage.obj = toShow;
        messageHandler.sendMessage(acknowledgementMessage);
        // wait for response
        synchronized (syncLock) {
            try {
                syncLock.wait();
            } catch (Exception ex) {
            }
        }
        return privacyAccepted;
    }

    /**
     * For the platform request, a missing or empty "SELECTED" value, including one from null data
     * caught by the try, becomes "Android". That value is saved, set on the client, and the login
     * continues. Request 55 returning RESULT_CANCELED starts GPS monitoring with the profile's
     * polling and reporting frequencies.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PLATFORM_SELECT_REQUEST) {
            String selectedPlatform = "";

            try {
                selectedPlatform = data
                        .getStringExtra("SELECTED");
            } catch (Exception ex) {
                // in any case replace with ""
            }

            if (StringUtils.isEmpty(selectedPlatform)) {

                selectedPlatform = "Android";
            }

            AppMain.appRepository.configStore.setPlatformId(selectedPlatform);

            AppMain.appRepository.configStore.save();

            AppMain.appRepository.client
                    .setPlatformId(selectedPlatform);

            proceedAfterLogon();
        } else if (requestCode == 55
                && resultCode == RESULT_CANCELED) {
            SecurityProfile sp = AppMain.appRepository.securityProfile;
            GPSMonitorService.startMonitoring(this, sp.locationPollingFrequency, sp.locationReportingFrequency);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MCOktaLogin.this.finish();
    }

    /**
     * Only when the is_xlarge_tablet resource reads "Yes" does the background switch to the
     * landscape or portrait image to match the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getString(R.string.is_xlarge_tablet).equals("Yes")) {
            RelativeLayout r = findViewById(R.id.RelativeLayout01);

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                r.setBackgroundResource(R.drawable.loginnologo_land);
            } else {
                r.setBackgroundResource(R.drawable.loginnologo);
            }
        }
    }

    /**
     * Builds the UI, enables JavaScript for the Okta page, and reads the loginPurpose, EMAIL_ID
     * and OKTA_URL extras. Then it starts the flow that matches loginPurpose and installs the
     * WebView client that watches for the redirect.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_okta_login);

        TextView loginTitle = findViewById(R.id.login_title);
        loginTitle.setText(Messages.get("ProgramName"));
        closeButton = findViewById(R.id.close);

        webView = findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            this.loginPurpose = (MCLogin.LoginPurpose) bundle.getSerializable("loginPurpose");
            this.emailId = bundle.getString("EMAIL_ID");
            this.oktaUrl = bundle.getString("OKTA_URL");
        }

        // The inactivity path hides Close and fetches fresh Okta settings for the stored email; a
        // successful result opens a new instance of this screen as a new user.
        if (loginPurpose == MCLogin.LoginPurpose.logintypeInactivity) {
            closeButton.setVisibility(View.INVISIBLE);
            startOktaLogon(AppMain.appRepository.oktaEmailId);
        } else if (loginPurpose == MCLogin.LoginPurpose.logintypeUserNew) {
            CookieManager.getInstance().removeAllCookie();

            webView.loadUrl(this.oktaUrl + "&login_hint=" + Uri.encode(emailId));
        }

        webView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            public void onPageFinished(WebView view, String url) {
                // Reads the WebView's current URL, not the url argument. For
                // ".../callback?code=abc&state=x", oktaCode becomes "abc". Hiding the view and
                // removing the client stops later page events from starting a second logon.
                if (view.getUrl().contains("code=")) {
                    // get code value from the redirect URL
                    oktaCode = Uri.parse(view.getUrl()).getQueryParameter("code");
                    webView.setVisibility(View.INVISIBLE);
                    view.setWebViewClient(null);
                    attemptLogon();
                } else if (view.getUrl().contains("redirect?stateToken=")) {
                    startOktaLogon(AppMain.appRepository.oktaEmailId);
                }
            }

            // Every navigation loads inside this WebView instead of leaving it for another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                returnToLogin();
            }
        });
    }

    /**
     * Releases the wake lock if held. isFinishing is read before super.onDestroy. When the system
     * destroys the screen without finishing, the inactivity monitor is stopped and awaited before
     * finish is called.
     */
    @Override
    protected void onDestroy() {

        if (AppMain.wakeLock != null && AppMain.wakeLock.isHeld()) {
            AppMain.wakeLock.release();
        }

        boolean finishing = this.isFinishing();

        super.onDestroy();

        if (!finishing) {
            InactivityMonitor monitor = AppMain.inactivityMonitor;
            if (monitor != null) {

                monitor.stopMonitor();
            }

            while ((monitor = AppMain.inactivityMonitor) != null
                    && monitor.isAlive()) {

            }
            MCOktaLogin.this.finish();
        }
    }

    /**
     * Back sends the whole task to the background instead of closing the screen. Back and Menu are
     * consumed by returning true; other keys return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
        }
        switch (keyCode) {
            case android.view.KeyEvent.KEYCODE_BACK:
                return true;
            case android.view.KeyEvent.KEYCODE_MENU:
                return true;
        }
        return false;
    }

    /**
     * Drops any shown progress dialog when the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (dh != null)
            ProgressDialogHelper.dismissDialog();
    }


    /* Dialog Code */
    private void showRetryDialog(String title, String message) {
        // Not cancelable, so only OK closes it; OK sets retryCount to 1 and calls attemptLogon
        // again. The dialog field keeps the most recent dialog of any kind.
        AlertDialog.Builder builder = ProgressDialogHelper
                .createDialogBuilder(MCOktaLogin.this);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(Messages.get("OK"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        retryCount = 1;
                        attemptLogon();
                    }
                });
        dialog = builder.create();
        dialog.setIcon(R.drawable.dsilogo);
        dialog.show();
    }

    /**
     * OK only closes the dialog; the user stays on this screen with no further step started.
     */
    private void showErrorDialog(String title, String message) {
        AlertDialog.Builder builder = ProgressDialogHelper
                .createDialogBuilder(MCOktaLogin.this);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(Messages.get("OK"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        dialog = builder.create();
        dialog.setIcon(R.drawable.dsilogo);
        dialog.show();
    }

    /**
     * OK returns to MCLogin with CLEAR_TOP and finishes; unlike returnToLogin, it leaves WebView
     * cookies in place.
     */
    private void showRestartDialog(String title, String message) {
        AlertDialog.Builder builder = ProgressDialogHelper
                .createDialogBuilder(MCOktaLogin.this);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(Messages.get("OK"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent myIntent = new Intent(getBaseContext(), MCLogin.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(myIntent);
                        finish();
                    }
                });
        dialog = builder.create();
        dialog.setIcon(R.drawable.dsilogo);
        dialog.show();
    }

    /**
     * Both buttons release the waiting thread; Decline leaves privacyAccepted false, so the
     * acknowledgement returns false. This dialog gets no icon.
     */
    private void showPrivacyDialog(String message) {
        AlertDialog.Builder builder = ProgressDialogHelper
                .createDialogBuilder(MCOktaLogin.this);
        builder.setCancelable(false);
        builder.setTitle(Messages.get("PrivacyTermsText"));
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNegativeButton(Messages.get("DeclineText"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        releaseWaitLock();
                    }
                });

        builder.setPositiveButton(Messages.get("AcceptText"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        privacyAccepted = true;
                        releaseWaitLock();
                    }
                });
        dialog = builder.create();

        dialog.show();
    }

    /**
     * Writes the platform's detail and category to the config store and saves it, which also
     * persists any platform id set just before.
     */
    private void applyPlatform(Platform platform) {
        AppMain.appRepository.configStore
                .setPlatformDetail(platform.getDetail());
        AppMain.appRepository.configStore
                .setPlatformCategory(platform.getCategory());
        AppMain.appRepository.configStore.save();
    }

    /**
     * Public entry that asks the host for Okta settings, with the same connectivity and
     * host-address checks as attemptLogon. Its worker sends the trimmed stored email and posts
     * onOktaResult to the main thread through messageHandler.
     */
    public void startOktaLogon(String email) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        boolean isInternetActive = activeNetworkInfo != null
                && activeNetworkInfo.isConnected();
        if (isInternetActive == false && retryCount == 0) {
            showRetryDialog(
                    Messages.get("ProgramName"),
                    Messages.get("InternetConnectionIsRequired"));
        } else {
            final ClientSession session = AppMain.appRepository;

            try {
                if (session != null) {
                    String ip = session.configStore.getHostIp();
                    int port = session.configStore.getHostPort();

                    if (ip != null && ip.length() != 0
                            && !ip.equals("0.0.0.0") && port != 0) {

                        createDialogHandler();
                        showProgressDialog(Messages.get("LoggingOn"));

                        // Stop, if thread already running!!!

                        if (logonThread != null && logonThread.isAlive()) {
                            try {
                                // TODO: interrupt the thread and work out the issue
                                logonThread.stopThread();
                            } catch (Exception ex) {
                                Thread.sleep(10);
                            }

                        }
                        logonThread = new CommandThread(new Runnable() {
                            @Override
                            public void run() {
                                final StringBuilder oktaUrl = new StringBuilder();
                                final StringBuilder uuid = new StringBuilder();

                                final ServerStatus status = session.getOktaSettings(AppMain.appRepository.oktaEmailId.trim(), true, true, uuid, oktaUrl);
                                messageHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MCOktaLogin.this.onOktaResult(status, uuid, oktaUrl);
                                    }
                                });

                            }
                        });
                        logonThread.setTarget(this);
                        logonThread.setForm(session);
                        session.setCommandThread(logonThread);
                        logonThread.start();
                    } else {
                        showErrorDialog(
                                Messages.get("ProgramName"),
                                Messages.get("InvalidIPorPort"));
                    }
                } else {
                    showErrorDialog(Messages.get("ProgramName"),
                            "Session object creation failed");
                    MCOktaLogin.this.finish();
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Dismisses the progress dialog first; any status other than OK leaves the screen as it is. On
     * OK, the second argument's text becomes both AppMain.appRepository.oktaUrl and the OKTA_URL
     * extra. A new instance is then started as logintypeUserNew, so its onCreate loads the page
     * directly, and this one finishes.
     */
    private void onOktaResult(final ServerStatus result, final StringBuilder oktaUrl, final StringBuilder uuid) {
        dismissProgressDialog();
        if (result == ServerStatus.OK) {
            AppMain.appRepository.oktaUrl = oktaUrl.toString();
            final Intent mcOktaLoginIntent = new Intent(getBaseContext(), MCOktaLogin.class);
            mcOktaLoginIntent.putExtra("EMAIL_ID", AppMain.appRepository.oktaEmailId);
            mcOktaLoginIntent.putExtra("OKTA_URL", oktaUrl.toString());
            mcOktaLoginIntent.putExtra("loginPurpose", MCLogin.LoginPurpose.logintypeUserNew);
            startActivity(mcOktaLoginIntent);
            finish();
        }
    }
}
