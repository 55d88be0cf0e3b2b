/*
 * Startup screen that sets up shared services and session state on a background CommandThread,
 * then chooses the next screen. onCreate builds initThread and starts it once permissions are in
 * place: directly, after the permission-request callback, or after a disclosure dialog when fine
 * location is missing. The thread reports back through messageHandler, where code 1 leads to
 * proceedToNext and code 3 shows a blocking error dialog. proceedToNext opens passcode entry, runs
 * an anonymous logon on another thread, or opens the login screen. AppMain.needsInitialization
 * decides whether full setup runs or the splash only waits.
 */
package com.brinetia.mobileclient.screens;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.comm.ThreadSafeClient;
import app.device.ActivityDialogs;
import app.device.CommConfigUriHandler;
import app.device.DatabaseReplicator;
import app.device.DateFormatter;
import app.device.DeviceInfo;
import app.device.InactivityMonitor;
import app.device.LocaleNumberSymbols;
import app.device.RememberMeStore;
import app.device.ServerUrl;
import app.device.ValueStoreImpl;
import app.engine.CommandThread;
import app.login.ClientSession;
import app.marker.Messages;
import app.scanner.FileStorage;
import app.scanner.PermissionManager;
import app.setup.CustomAppResourceHandler;
import app.util.IntHolder;
import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerService;

import java.io.File;
import java.util.Properties;

public class SplashScreen extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    ClientSession appState;
    Context context;
    /**
     * Static and set only by loadHostConfig, which runs only during full initialization of a
     * custom app; otherwise it keeps its earlier value, false by default.
     */
    private static boolean anonymousSupported = false;
    // Used to handle dialogs from other than the UI thread
    Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Process according to message code
            switch (msg.what)
            {
                // Code 1 clears the initializing and timed-out flags before routing to the next
                // screen.
                case 1:
                    AppMain.appRepository.initializing = false;
                    AppMain.sessionTimedOut = false;
                    proceedToNext();
                    break;
                case 3:
                    // Show the error message, then close
                    showErrorDialog((String)msg.obj);
                    break;
            }

            super.handleMessage(msg);
        }
    };

    private AlertDialog errorDialog;
    /**
     * The dialog cannot be dismissed without OK. OK sets AppMain.needsInitialization back to true,
     * so the next launch runs full initialization again.
     */
    private void showErrorDialog(String message)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false).setTitle(Messages.getMessage("ProgramName")).setMessage(message).setCancelable(false).setPositiveButton(Messages.getMessage("OK"),

                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // needsInitialization is set back to true, so the next launch runs full
                        // initialization again.
                        AppMain.needsInitialization = true;
                        finish();
                    }
                });
        errorDialog = alertDialogBuilder.create();
        errorDialog.setIcon(R.drawable.dsilogo);
        errorDialog.show();
    }

    private CommandThread initThread;

    /**
     * Initializes the custom application files.
     */
    private void initAppFiles() {
        // The resource handler is keyed by the app_name string, and all of its resources are
        // copied at once.
        AppMain.environment = new CustomAppResourceHandler(getString(R.string.app_name));
        AppMain.environment.copyAllResources();
    }

    private void launchClientApp() {
        // A fresh InactivityMonitor is installed before the client screen starts, and the splash
        // finishes so it is not left on the back stack.
        AppMain.inactivityMonitor = new InactivityMonitor();
        startActivity(new Intent(this, ClientAppScreenImpl.class));
        finish();
    }

    /**
     * Reads the host settings from the configuration store.
     * @return true if the host settings were found and applied, false otherwise.
     */
    private boolean loadHostConfig ()
    {
        Properties commSettings = AppMain.environment.getConfig();
        // All three of host address, port and instance id must be non-empty. The other keys may be
        // missing: a missing https.enabled parses as false, connection.shorttimeout defaults to
        // "5", and user.anonymous.supported defaults to "false".
        if (StringUtils.isEmpty(commSettings.getProperty("host.address")) ||
            StringUtils.isEmpty(commSettings.getProperty("host.port")) ||
            StringUtils.isEmpty(commSettings.getProperty("host.instance.id")))
        {
            return false;
        }
        AppMain.appRepository.configStore.setHostIp(commSettings.getProperty("host.address"));
        AppMain.appRepository.configStore.setHostPort(commSettings.getProperty("host.port"));
        AppMain.appRepository.configStore.setHostHttpPort(commSettings.getProperty("http.port"));
        AppMain.appRepository.configStore.setHttpCommType(Boolean.parseBoolean(commSettings.getProperty("https.enabled")));
        AppMain.appRepository.configStore.setCommTimeOut(commSettings.getProperty("connection.timeout"));
        AppMain.appRepository.configStore.setCommTimeOutShort(commSettings.getProperty("connection.shorttimeout", "5"));
        AppMain.appRepository.configStore.setLastInstance(commSettings.getProperty("host.instance.id"));
        anonymousSupported = Boolean.parseBoolean(commSettings.getProperty("user.anonymous.supported", "false"));
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newsplash);
        context = this;

        setTitle("");
        // Runs off the UI thread. When AppMain.needsInitialization is true, full initialization
        // runs. When false, initialization has already happened, and the splash is shown for 2000
        // ms before proceeding.
        initThread = new CommandThread(new Runnable()
        {
            public void run()
            {
                // Holds the existing session; on full initialization it is replaced below once the
                // new ClientSession exists.
                appState = AppMain.appRepository;
				
                if (AppMain.needsInitialization)
                {
                    // Services are registered before initAppIfNeeded, which reads
                    // Services.fileOptions, and before ClientSession is created.
                    Services.logger = new ActivityDialogs();
                    Services.handler = new ValueStoreImpl();
                    Services.config = Services.handler.getStore();
                    AppMain.cacheStore = new ServerUrl();

                    File storage = getFilesDir();
                    // The base URL and root path are set only when the files directory exists and
                    // has a non-empty path.
                    if (storage != null)
                    {
                        String path = storage.getAbsolutePath();
                        if (!StringUtils.isEmpty(path))
                        {
                            AppMain.cacheStore.setBaseUrl(path);
                            Services.handler.setRootPath(path);
                        }
                    }
                    Services.serverUrl = AppMain.cacheStore;
                    Services.numberSymbols = new LocaleNumberSymbols();
                    AppMain.deviceInfo = new DeviceInfo();
                    Services.fileOptions = AppMain.deviceInfo;
                    Services.client = new ThreadSafeClient();
                    Services.dateFormatter = new DateFormatter();
                    Services.localDbManager = new DatabaseReplicator();

                    initAppIfNeeded();
                    AppMain.appRepository = new ClientSession();
                    // Stores the display height minus 75 pixels together with the full width.
                    AppMain.appRepository.screenHeight = getWindowManager().getDefaultDisplay().getHeight() - 75;
                    AppMain.appRepository.screenWidth = getWindowManager().getDefaultDisplay().getWidth();
                    // The platform id is taken from the last stored instance id only when one is
                    // present.
                    if (!StringUtils.isEmpty(AppMain.appRepository.configStore.getLastInstance()))
                        Services.client.setPlatformId(AppMain.appRepository.configStore.getLastInstance());
                    AppMain.appRepository.ready = true;
                    AppMain.appRepository.rememberedUser = RememberMeStore.loadRememberUser();
                    AppMain.sessionTimedOut = false;
                    AppMain.appRepository.configStore.setLocalFilePath(FileStorage.localFilesPath);
                    AppMain.appRepository.configStore.setRepositoryPath(FileStorage.repositoryFilesPath);
                    AppMain.appRepository.configStore.setLocalDbPath(FileStorage.databasePath);
                    appState = AppMain.appRepository;

                    Services.client.registerNotification(Services.fileOptions.getDeviceModel());
                    FileStorage.ensureDirectories();

                    // On first run, incomplete host settings stop initialization here with an
                    // error. AppMain.needsInitialization stays true, so the next start retries.
                    if (Services.fileOptions.isCustomApp())
                    {
                        if (!loadHostConfig())
                        {
                            sendErrorMessage(Messages.getMessage("CustomAppUnsupportedConfig"));
                            return;
                        }
                    }

                    appState.configStore.save();

                    appState.setDefaultOptions();

                    IntHolder rowLimit = new IntHolder();
                    // pendingCount is updated from rowLimit only when countTransRecords returns
                    // true.
                    if (AppMain.appRepository.countTransRecords(0, '0', rowLimit))
                        AppMain.appRepository.pendingCount = rowLimit.value;

                    appState.configStore.save();
                    RememberMeStore.checkRememberMeExpiry();

                    // Optional LAUNCH_DATA is passed to CommConfigUriHandler. A rejected value
                    // only shows a toast, posted to the UI thread because this runs in the
                    // background, and startup continues.
                    if(getIntent().getExtras() != null && getIntent().getExtras().get("LAUNCH_DATA") != null) {
                        String launchData = (String) getIntent().getExtras().get("LAUNCH_DATA");
                        CommConfigUriHandler handler = new CommConfigUriHandler();
                        if (!handler.handleUri(launchData)) {
                            runOnUiThread(() -> Toast.makeText(getApplicationContext(), Messages.getMessage("InvalidCommSettings"),
                                    Toast.LENGTH_LONG).show());
                        }
                    }

                    // Now make sure to send message to handler to display the menu now
                    Message startMessage = Message.obtain();
                    startMessage.what = 1;
                    // The start message is posted before needsInitialization is cleared. The early
                    // return for a bad host config skips both, so the flag stays true.
                    messageHandler.sendMessage(startMessage);

                    AppMain.needsInitialization = false;
                }
                else
                {
                    try
                    {
                        // Waits 2000 ms so the splash stays visible; an interruption only cuts the
                        // wait short, and the start message is still sent.
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Now make sure to send message to handler to display the menu now
                    Message startMessage = Message.obtain();
                    startMessage.what = 1;
                    messageHandler.sendMessage(startMessage);
                }
            }
        });
        
        // The thread starts only when fine location and every permission in this list are already
        // granted. If fine location is missing, the disclosure is shown first; if only others are
        // missing, they are requested.
        String[] minRequiredPermissions = {
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.GET_TASKS,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.VIBRATE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        };

        // Check minimum required permissions
        if (PermissionManager.hasPermission (this, Manifest.permission.ACCESS_FINE_LOCATION))
        {
            if (PermissionManager.hasAllPermissions(this, minRequiredPermissions)) {
                initThread.start();
            } else {
                requestPermissions(); // Popup prompt for user to grant permissions
            }
        }
        else
        {
            showPermissionDisclosure();// Show disclosure before requesting permissions
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        Log.d("SplashScreen", "onRequestPermissionsResult: callback invoked");
        initThread.start();
    }
    
    /**
     * Only custom apps clear the current activity and copy their bundled resources; other builds
     * skip both.
     */
    protected void initAppIfNeeded(){

        if(Services.fileOptions.isCustomApp()) {
            AppMain.currentActivity = null;
            initAppFiles();
        }
    }

    /**
     * Code 3 with the text in obj; handleMessage casts obj back to String for the error dialog.
     */
    private void sendErrorMessage(String message) {
        Message errorMsg = Message.obtain();
        errorMsg.what = 3;
        errorMsg.obj = message;
        messageHandler.sendMessage(errorMsg);
    }

    // FOR PERMISSION MANAGEMENT : SplashScreen as listener
    private void requestPermissions()
    {
        // Requests PermissionManager.getDeclaredPermissions() rather than the
        // minRequiredPermissions list checked in onCreate.
        PermissionManager.requestPermissions (this, PermissionManager.getDeclaredPermissions());
    }

    private void showPermissionDisclosure()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // The disclosure cannot be dismissed; only OK continues, and it leads to the permission
        // request.
        alertDialogBuilder.setCancelable(false).setTitle(R.string.alert).setMessage(R.string.permission_disclosure).setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                requestPermissions();
            }
        });
        AlertDialog disclosureDialog = alertDialogBuilder.create();
        disclosureDialog.setIcon(R.drawable.dsilogo);
        disclosureDialog.show();
    }

    private void openLogin()
    {
        // Opens the login screen for a new user login and finishes the splash.
        Intent launchLogin = new Intent(context, MCLogin.class);
        launchLogin.putExtra("loginPurpose", MCLogin.LoginPurpose.logintypeUserNew);
        startActivity(launchLogin);
        finish();
    }

    /**
     * Send metrics log to the metrics logger service.
     */
    private void sendMetricsLog() {
        // Nothing is started without a host IP. The service is started only when it is not already
        // running, using the security profile's frequency.
        if(StringUtils.isEmpty(AppMain.appRepository.configStore.getHostIp())){
            return;
        }

        if (!MetricsLoggerService.isRunning()) {
            MetricsLoggerService.initService(AppMain.appRepository.securityProfile.sendMetricsFrequency);
        }
    }

    /**
     * Precedence is stored passcode first, then anonymous login, then the normal login page.
     */
    protected void proceedToNext() {
        //if stored passcode, get the pin
        if(RememberMeStore.isPasscodeStored()){
            Intent launchPin = new Intent(SplashScreen.this, PasscodeEntry.class);
            launchPin.putExtra("CHECKPIN", true);
            launchPin.putExtra("loginPurpose", MCLogin.LoginPurpose.logintypeUserNew);
            startActivity(launchPin);
            finish();
        }else if(anonymousSupported) {
            //anonymous login
            CommandThread thread = new CommandThread() {
                // Runs off the UI thread. A successful logon loads the device file and launches
                // the client app; a failed logon reports through message code 3, so the error
                // dialog appears on the UI thread.
                public void run() {
                    sendMetricsLog();
                    if (AppMain.environment.logon()) {
                        AppMain.environment.loginWithDeviceFile();
                        launchClientApp();
                    } else {
                        sendErrorMessage(Messages.getMessage("CustomAppWorkfilesMissing"));
                    }
                }
            };
            thread.start();
        } else {
            //proceed to main login page
            openLogin();
        }
    }
}
