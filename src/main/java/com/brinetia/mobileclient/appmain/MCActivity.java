/*
 * Base activity for the app's screens. It keeps AppMain.currentActivity pointing at the visible
 * screen, owns a progress dialog helper, and lets worker threads show dialogs and block until they
 * get the answer. A worker calls hostShowMessage, askYesNoQuestion or hostTerminateUser, which
 * post a message to mHandler and wait on syncObject. The handler shows an AlertDialog on the UI
 * thread, and its buttons store the answer in result or termUserSelection and then notify
 * syncObject. onPause saves the current class name in preferences, and onNewIntent reads it back
 * to decide how a URL, comm-settings or notification launch is handled over the screen that was on
 * top.
 */
package com.brinetia.mobileclient.appmain;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.flow.step.RecordSet;
import app.login.ClientSession;
import app.login.ClientState;
import app.comm.status.ServerStatus;
import app.device.CommConfigUriHandler;
import app.marker.Messages;
import app.cache.list.SessionTracer;
import app.util.Services;
import app.util.StringUtils;
import app.scanner.FileStorage;

import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.notifications.NotificationMessage;
import com.brinetia.mobileclient.screens.AboutDialog;
import com.brinetia.mobileclient.screens.CaptureImageScreen;
import com.brinetia.mobileclient.screens.ChangePassword;
import com.brinetia.mobileclient.screens.ClientAppScreenImpl;
import com.brinetia.mobileclient.screens.CommConfigScreen;
import com.brinetia.mobileclient.screens.DbReplicationHelper;
import com.brinetia.mobileclient.screens.FileManager;
import com.brinetia.mobileclient.screens.MCLogin;
import com.brinetia.mobileclient.screens.NotificationMessageCenterScreen;
import com.brinetia.mobileclient.screens.NotificationMessageDetailScreen;
import com.brinetia.mobileclient.screens.ProgressDialogHelper;
import com.brinetia.mobileclient.screens.SignatureCapture;
import com.brinetia.mobileclient.screens.SplashScreen;

import java.util.Enumeration;
import java.util.concurrent.SynchronousQueue;

public abstract class MCActivity extends AppCompatActivity {

    /**
     * The what codes mHandler dispatches on are SHOW_MESSAGE, TERMINATE_USER and
     * ASK_YESNO_QUESTION; sendLogoffMessage also uses the bare value 777.
     */
    public static final int SHOW_MESSAGE = 7;
    public static final int SHOW_SPLASH_SCREEN = 18;
    public static final int TERMINATE_USER = 5;
    public static final int ASK_YESNO_QUESTION = 8;
    public static final int VERIFY_PASSCODE = 20;

    public static final String HELP_URL_PARAM_NAME = "HELP_URL";
    public static final String APPLICATION_TITLE = "APPLICATION_TITLE";

    /**
     * Preferences key under which onPause stores the class name of the current activity;
     * getCurrentTopActivity reads it back.
     */
    public static final String PREFKEY_LASTACTIVITY = "lastActivity";

    private static final String TAG = MCActivity.class.getSimpleName();
    /**
     * Answer of the last yes/no dialog. Its buttons set it on the UI thread, and askYesNoQuestion
     * returns it once its wait ends.
     */
    public boolean result;
    /**
     * Answer of the terminate-user dialog, returned by hostTerminateUser.
     */
    boolean termUserSelection;

    /**
     * Monitor a worker waits on while a dialog is up. Every dialog button and every early exit of
     * the dialog methods notifies it.
     */
    Object syncObject = new Object();
    static SynchronousQueue fomrsProgressDialogThreadCommuncation = new SynchronousQueue();
    protected ProgressDialog pd;
    public ProgressDialogHelper dh;

    /**
     * Id of the thread that ran onCreate. askYesNoQuestion and hostTerminateUser post and wait
     * only when they are called from a different thread.
     */
    long myThreadId;


    /**
     * A handler into the Hosting GUI.
     */
    final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Runs on the looper of the thread that built this activity, because the Handler uses
            // the no-argument constructor. msg.obj carries a MessageInfo only for SHOW_MESSAGE and
            // ASK_YESNO_QUESTION.
            MessageInfo aMsgInfo = null;
            switch (msg.what) {

                // Show a message
                case SHOW_MESSAGE:

                    aMsgInfo = (MessageInfo) msg.obj;
                    runShowMessage(aMsgInfo.message, aMsgInfo.title);
                    // Showing the dialog does not block, so the log is flushed as soon as the
                    // dialog appears, not after it is confirmed.
                    Services.logger.flushLog(AppMain.appRepository);
                    break;

                // Terminate the user
                case TERMINATE_USER:
                    // Show a confirmation dialog box
                    runTerminateUser();
                    break;
                // Ask a Yes-No question
                case ASK_YESNO_QUESTION:

                    aMsgInfo = (MessageInfo) msg.obj;
                    runAskYesNoQuestion(aMsgInfo.message, aMsgInfo.title);
                    break;

                // Posted by sendLogoffMessage; it finishes the activity only after a timeout and is
                // otherwise ignored.
                case 777:
                    if (AppMain.sessionTimedOut)
                        finish();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Carries the text and title from the posting thread to the handler in msg.obj.
     */
    public class MessageInfo {
        public MessageInfo(String message, String title) {
            this.message = message;
            this.title = title;
        }

        public String message;
        public String title;
    }

    /**
     * Needed by MCLogin, which onCreate, onResume and onActivityResult skip. Until a helper
     * exists, each progress method below does nothing or returns 0.
     */
    protected void createDialogHandler() {
        dh = new ProgressDialogHelper(this);
    }

    public void showProgressDialog(String message) {
        // Uses the defaults: discrete display, not cancelable, and 0 bars.
        showProgressDialog(message, true, false, 0);
    }

    public void dismissProgressDialog() {
        // Without a helper, the static showRequested flag is cleared instead.
        if (dh != null) {
            dh.dismissProgress();
        } else
            ProgressDialogHelper.showRequested = false;
    }

    public void showDiscreteProgressDialog() {
        if (dh != null) {
            dh.showCurrentProgress();
        }
    }

    public void updateProgressDialogMessage(String message) {
        if (dh != null) {
            dh.updateMessage(message);
        }
    }

    public void showProgressDialog(String message, boolean showDiscrete, boolean cancelable, final int maxBars) {
         if (dh != null) {
            dh.showProgress(message, showDiscrete, cancelable, maxBars);
        }
    }

    public int getProgress() {
        if (dh != null)
            return dh.getProgress();
        return 0;
    }

    public int getRelativeProgressValue(int currentPosition) {
        // The percent comes from a static helper method but is still 0 when this activity has no
        // helper.
        if (dh != null)
            return ProgressDialogHelper.computeProgressPercent(currentPosition);
        return 0;
    }

    public int getSyncApplicationRelativeProgressValue(int currentPosition,
                                                       int totalApplications, int appCounter) {
        // Spreads progress across several applications through the helper, or returns 0 without
        // one.
        if (dh != null)
            return dh.interpolateProgress(currentPosition, totalApplications, appCounter);
        return 0;
    }


    public void setProgressBarRange(int range, int step) {
        if (dh != null) {
            dh.setProgressRange(range, step);
        }
    }

    public void incrementProgressDialogTo(int pos) {
        if (dh != null) {
            // Static update, done only when this activity has a helper.
            ProgressDialogHelper.updateProgress(pos);
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no repository the method returns before setting currentActivity, dh and myThreadId,
        // so these keep their earlier or default values.
        if (AppMain.appRepository == null) {
            return;
        }
        AppMain.currentActivity = this;
        if (!(this instanceof MCLogin)) {
            dh = new ProgressDialogHelper(this);
        }
        // Recorded so later calls can tell the thread that created the activity apart from worker
        // threads.
        myThreadId = java.lang.Thread.currentThread().getId();
        setTitle(Messages.getText(0, "ProgramName"));
        // A non-null saved state means the activity is being recreated. Instead of restoring, the
        // code requests exit, releases the wake lock, stops the inactivity monitor and finishes.
        if (savedInstanceState != null) {
            AppMain.appRepository.exitRequested = true;
            if (AppMain.wakeLock != null && AppMain.wakeLock.isHeld()) {
                AppMain.wakeLock.release();
            }
            if (AppMain.inactivityMonitor != null)
                AppMain.inactivityMonitor.stopMonitor();
            // Wait until the monitor thread has ended
            while (true) {
                // Spins without sleeping until the inactivity monitor thread has ended or was
                // never set.
                if (AppMain.inactivityMonitor == null || !AppMain.inactivityMonitor.isAlive())
                    break;
            }
            finish();
        }
    }


    /**
     * Requests a logoff through the handler when the flag is set.
     */
    public void doThisOnResume() {
        // Acts only after a session timeout, where the posted 777 message finishes this activity.
        if (AppMain.sessionTimedOut)
            sendLogoffMessage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from another activity makes this one current again and gives it a fresh helper
        // bound to it.
        AppMain.currentActivity = this;
        if (!(this instanceof MCLogin)) {
            dh = new ProgressDialogHelper(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repeated on each resume, so dialogs posted from workers use the visible activity.
        AppMain.currentActivity = this;
        if (!(this instanceof MCLogin)) {
            dh = new ProgressDialogHelper(this);
        }

        // Takes back the wake lock that onPause released.
        if (AppMain.wakeLock != null && !AppMain.wakeLock.isHeld()) {
            AppMain.wakeLock.acquire();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // These checks read the class name saved by the onPause that Android runs before
        // delivering a new intent, so they see the screen that was on top.
        checkForURLLaunch();
        checkForCommSettingsFromURL();
        checkForNotificationLaunch(intent);
        super.onNewIntent(intent);
    }

    /**
     * Check if the notification was the way we came into this application. If it was launch MessageCenter if there are multiple active messages or the detail screen
     * if just one active message. Unless the top activity was AppMainScreen, this activity is finished.
     * @param intent
     */
    private void checkForNotificationLaunch(Intent intent) {

        if (intent.getBooleanExtra("LAUNCH_FROM_NOTIFICATION", false)) {
            Class<?> topActivity = getCurrentTopActivity();
            if (topActivity == ClientAppScreenImpl.class
                    || topActivity == DbReplicationHelper.class) {
                return;
            }
            // Example: with a pending count of 1 the detail screen opens; with 0 or 3 the message
            // center opens.
            if (AppMain.getPendingCount() == 1) {
                launchActivityDetailScreen(intent);
            } else {
                launchActivityCenter();
            }
            // If the top screen was AppMainScreen, this activity stays beneath the new screen;
            // otherwise it is finished.
            if (topActivity != AppMainScreen.class) {
                finish();
            }
        }
    }

    protected void launchActivityCenter() {
        // The pending count is reset before the screen opens.
        AppMain.setPendingCount(0);
        Intent intent = new Intent(this, NotificationMessageCenterScreen.class);
        startActivity(intent);
    }

    protected void launchActivityDetailScreen(Intent intent) {
        AppMain.setPendingCount(0);
        String notifId = intent.getStringExtra("NOTIF_ID");
        // An empty or missing id returns after the count has been reset and opens no screen.
        if (StringUtils.isEmpty(notifId))
            return;
        new AsyncTask<String, Void, ServerStatus>() {
            private ProgressDialog progressDialog;
            NotificationMessage notification = null;

            @Override
            protected ServerStatus doInBackground(String... params) {
                notification = new NotificationMessage(params[0], "U");
                try {
                    // A thrown exception is logged and becomes a null status, which onPostExecute
                    // treats like any other non-OK status.
                    return AppMain.appRepository.client.getNotification(notification);
                } catch (Exception e) {
                    Services.fileOptions.logError(1, getClass().getName() + ":launchActivityDetailScreen ", e);
                    return null;
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    // Shown on AppMain.currentActivity. If this fails, the error is logged and
                    // progressDialog stays null, which onPostExecute checks for.
                    progressDialog = ProgressDialog.show(AppMain.currentActivity, "Message Center", "Opening message", true, false);
                } catch (Exception e) {
                    Services.fileOptions.logError(1, getClass().getName() + ":launchActivityDetailScreen ", e);
                }
            }

            @Override
            protected void onPostExecute(ServerStatus result) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // OK opens the detail screen with the fetched notification; any other status,
                // including null, falls back to the message center.
                if (result == ServerStatus.OK) {
                    Intent intent = new Intent(AppMain.currentActivity, NotificationMessageDetailScreen.class);
                    intent.putExtra("NOTIFICATION_MSG", notification);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(AppMain.currentActivity, NotificationMessageCenterScreen.class);
                    startActivity(intent);
                }
            }

        }.execute(notifId);
    }

    /**
     * Check if we came into the app from a URL and if so, what activity we were on top of. Over a signature or image
     * capture screen the user is asked; over one of the other screens listed below, the activity is finished.
     */
    private void checkForURLLaunch() {
        // Over a capture screen the user is asked. Over the listed utility screens the activity
        // finishes. Over any other screen, urlLaunchApp is left as it is.
        if (ClientSession.urlLaunchApp != null) {
            Class<?> topActivity = getCurrentTopActivity();
            if (topActivity == SignatureCapture.class
                    || topActivity == CaptureImageScreen.class) {
                checkApplicationFromURL();
            } else if (topActivity == AboutDialog.class
                    || topActivity == ChangePassword.class
                    || topActivity == CommConfigScreen.class
                    || topActivity == FileManager.class
                    || topActivity == NotificationMessageCenterScreen.class
                    || topActivity == NotificationMessageDetailScreen.class) {
                finish();
            }
        }
    }

    private void checkApplicationFromURL() {
        if (ClientSession.urlLaunchApp == null)
            return;
        final ClientSession session = AppMain.appRepository;
        AlertDialog.Builder alert = ProgressDialogHelper.createDialogBuilder(this);
        // session.clientState must be non-null here; its text names the app already in progress.
        String txt = session.clientState.text;
        alert.setMessage(StringUtils.formatString(Messages.getText(0, "AnotherAppInProgressMsg"), txt));
        alert.setCancelable(false);
        alert.setPositiveButton(Messages.getText(0, "Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Setting exitRequested and then notifying itemQueues wakes one thread waiting
                    // on that monitor, if any, so it can see the exit request.
                    session.exitRequested = true;

                    synchronized (AppMain.appRepository.itemQueues) {
                        AppMain.appRepository.itemQueues.notify();
                    }
                    finish();
                } catch (Exception exception) {
                    // If anything fails, the error is recorded and exitRequested is still set.
                    session.addErrorLine(exception.toString());
                    session.exitRequested = true;
                }
            }
        });
        alert.setNegativeButton(Messages.getText(0, "No"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Declining clears the pending URL app, so later checks ignore it.
                ClientSession.urlLaunchApp = null;
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    private void checkForCommSettingsFromURL() {
        // Acts only over the signature or image capture screens; over any other screen,
        // pendingCommConfig is left as it is.
        if (ClientSession.pendingCommConfig != null) {
            Class<?> topActivity = getCurrentTopActivity();
            if (topActivity == SignatureCapture.class
                    || topActivity == CaptureImageScreen.class) {
                checkCommSettingsFromURL();
            }
        }
    }

    private void checkCommSettingsFromURL() {
        AlertDialog.Builder alert = ProgressDialogHelper.createDialogBuilder(this);
        alert.setCancelable(false);
        alert.setTitle(Messages.getText(0, "ProgramName"));
        // The wording depends on whether a user is logged in.
        if (AppMain.appRepository.isUserLoggedIn()) {
            alert.setMessage(Messages.getText(0, "CommSettingChanged"));
        } else {
            alert.setMessage(Messages.getText(0,
                    "CommSettingChangedBeforeLogin"));
        }
        alert.setCancelable(false);
        alert.setPositiveButton(Messages.getText(0, "Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // The pending settings are applied before the activity finishes; declining clears
                // them instead.
                new CommConfigUriHandler().applySettings(ClientSession.pendingCommConfig);
                finish();
            }
        });
        alert.setNegativeButton(
                Messages.getText(0, "No"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        ClientSession.pendingCommConfig = null;
                    }
                });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    private Class<?> getCurrentTopActivity() {

        SharedPreferences preferences = FileStorage.getPreferences();
        Class<?> clz;
        try {
            // Falls back to MCActivity when nothing was saved or the saved class cannot be loaded.
            // That value matches none of the screens the callers test for, so nothing happens.
            clz = Class.forName(preferences.getString(PREFKEY_LASTACTIVITY, MCActivity.class.getName()));
        } catch (ClassNotFoundException e) {
            clz = MCActivity.class;
        }

        return clz;
    }

    @Override
    public void onPause() {

        super.onPause();
        if (dh != null) {
            // Static dismissal, done only when this activity has a helper.
            ProgressDialogHelper.dismissDialog();
        }
        saveLastActivity();

        // Each RecordSet kept in the active client state's properties is flushed on every pause;
        // with no repository or no client state, this step is skipped.
        ClientState activeApp = AppMain.appRepository != null ? AppMain.appRepository.clientState : null;
        if (activeApp != null) {
            Enumeration<Object> eObj = activeApp.properties.elements();
            while (eObj.hasMoreElements()) {
                Object o = eObj.nextElement();
                if (o instanceof RecordSet) {
                    ((RecordSet) o).flush(AppMain.appRepository);
                }
            }
        }

        // Paired with the acquire in onResume.
        if (AppMain.wakeLock != null && AppMain.wakeLock.isHeld()) {
            AppMain.wakeLock.release();
        }
    }

    private void saveLastActivity() {

        SharedPreferences preferences = FileStorage.getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // Records the class of AppMain.currentActivity, which is not necessarily this instance.
        editor.putString(PREFKEY_LASTACTIVITY, AppMain.currentActivity.getClass().getName());
        // commit writes synchronously and returns only after the value has been stored.
        editor.commit();
    }

    protected void runShowMessage(String message, String title) {
        // While finishing, the message is only traced and logged, and a thread waiting in
        // hostShowMessage is released.
        if (this.isFinishing()) {
            String logMsg = String.format("Activity  %s is finishing while " + "trying to show Message %s : %s  ", this.getLocalClassName(), title, message);
            AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Application, logMsg);
            Services.fileOptions.logError(1, logMsg, null);
            synchronized (syncObject) {
                // Releases a worker blocked in hostShowMessage so it does not wait for a dialog
                // that will never appear.
                syncObject.notify();
            }
        } else {
            try {
                AlertDialog.Builder alert = ProgressDialogHelper.createDialogBuilder(this);
                alert.setCancelable(false);
                alert.setTitle(title);
                alert.setMessage(message);
                alert.setCancelable(false);
                alert.setPositiveButton(Messages.getText(0, "OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Lets progress dialogs show again and shows any that was held back while
                        // the message was up.
                        ProgressDialogHelper.suppressed = false;
                        MCActivity.this.runShowProgressDialogAfterResume();
                        if (syncObject != null)
                            synchronized (syncObject) {
                                syncObject.notify();
                            }


                    }
                });
                AlertDialog alertDialog = alert.create();
                alertDialog.setIcon(R.drawable.dsilogo);
                alertDialog.show();
            } catch (Exception e) {
                // Any failure to build or show the dialog is logged, and the waiting thread is
                // released.
                String logMsg = String.format("Error %s occured while trying to show Message %s : %s  ", e.getMessage(), title, message);
                AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Application, logMsg);
                Services.fileOptions.logError(1, logMsg, e);
                synchronized (syncObject) {
                    syncObject.notify();
                }
            }
        }

    }

    private void runAskYesNoQuestion(String message, String title) {
        if (this.isFinishing()) {
            String logMsg = String.format("Activity  %s is finishing while " + "trying runAskYesNoQuestion %s : %s  ", this.getLocalClassName(), title, message);
            AppMain.appRepository.tracer.traceIf(SessionTracer.TraceCategory.Application, logMsg);
            Services.fileOptions.logError(1, logMsg, null);
            // A finishing activity answers no without asking.
            result = false;
            synchronized (syncObject) {
                syncObject.notify();
            }
        } else {
            AlertDialog.Builder alert = ProgressDialogHelper.createDialogBuilder(this);
            alert.setTitle(title);
            alert.setCancelable(false);
            alert.setMessage(message);
            alert.setPositiveButton(Messages.getText(0, "Yes"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ProgressDialogHelper.suppressed = false;
                    MCActivity.this.runShowProgressDialogAfterResume();
                    result = true;
                    synchronized (syncObject) {
                        syncObject.notify();
                    }
                }
            });
            alert.setNegativeButton(Messages.getText(0, "No"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ProgressDialogHelper.suppressed = false;
                    MCActivity.this.runShowProgressDialogAfterResume();
                    result = false;
                    synchronized (syncObject) {
                        syncObject.notify();
                    }

                }
            });
            alert.setIcon(R.drawable.dsilogo);
            alert.show();
        }
    }

    public void runShowProgressDialogAfterResume() {
        if (dh != null) {
            // Synchronized on the helper instance while the pending dialog is shown.
            synchronized (dh) {
                ProgressDialogHelper.showPendingDialog();
            }
        }

    }

    public void runTerminateUser() {
        // Both buttons store the choice in termUserSelection and release the thread waiting in
        // hostTerminateUser.
        AlertDialog.Builder alert = ProgressDialogHelper.createDialogBuilder(this);
        alert.setCancelable(false);
        alert.setTitle(Messages.getText(0, "TerminateSession"));
        alert.setMessage(Messages.getText(0, "UserIDInUse")
                + " " + Messages.getText(0, "TerminateSessionYesNo"));
        alert.setPositiveButton(
                Messages.getText(0, "Yes"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ProgressDialogHelper.suppressed = false;
                        MCActivity.this.runShowProgressDialogAfterResume();
                        termUserSelection = true;
                        synchronized (syncObject) {
                            syncObject.notify();
                        }
                    }
                });
        alert.setNegativeButton(Messages.getText(0, "No"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ProgressDialogHelper.suppressed = false;
                MCActivity.this.runShowProgressDialogAfterResume();
                termUserSelection = false;
                synchronized (syncObject) {
                    syncObject.notify();
                }

            }
        });
        alert.setIcon(R.drawable.dsilogo);
        alert.show();

    }

    /**
     * Handled only after a session timeout, where it finishes the activity.
     */
    public void sendLogoffMessage() {
        // mHandler handles 777 and finishes the activity only while AppMain.sessionTimedOut is
        // set.
        Message msg = Message.obtain();
        msg.what = 777;
        mHandler.sendMessage(msg);
    }

    protected void launchSplashScreen() {
        // The splash screen is started before this activity is finished.
        Intent intent = new Intent(this, SplashScreen.class);
        startActivity(intent);
        finish();

    }

    /**
     * Asks on the UI thread whether to terminate the user and waits for the answer.
     */
    public boolean hostTerminateUser() {
        // Set before asking, so progress dialogs stay hidden until a dialog button clears the
        // flag.
        ProgressDialogHelper.suppressed = true;
        // Called on the thread that ran onCreate, it returns false without showing anything,
        // because waiting there would block the thread that must show the dialog.
        if (java.lang.Thread.currentThread().getId() != myThreadId) {
            Message msg = Message.obtain();
            msg.what = TERMINATE_USER;
            mHandler.sendMessage(msg);
            synchronized (syncObject) {
                try {
                    // wait releases syncObject so a dialog button can take it and notify. An
                    // interrupt or other exception ends the wait with the current
                    // termUserSelection.
                    syncObject.wait();
                } catch (Exception e) {
                }
            }
            return termUserSelection;
        }
        return false;
    }

    /**
     * Shows a message; off the main thread it waits until the message is confirmed.
     */
    public void hostShowMessage(String message, String title) {

        ProgressDialogHelper.suppressed = true;

        // On the main thread the dialog is shown directly, and the method returns without waiting.
        if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            runShowMessage(message, title);
        } else {
            MessageInfo aMsgInfo = new MessageInfo(message, title);
            Message msg = Message.obtain();
            msg.what = SHOW_MESSAGE;
            msg.obj = aMsgInfo;
            if (syncObject != null)
                synchronized (syncObject) {
                    // Sending while holding syncObject means the UI thread cannot notify until
                    // wait has released the lock, so the notify is not missed.
                    mHandler.sendMessage(msg);
                    try {
                        syncObject.wait();
                    } catch (Exception e) {
                    }
                }
        }

    }

    public boolean askYesNoQuestion(String message, boolean suppressOption) {
        ProgressDialogHelper.suppressed = true;

        // On the thread that ran onCreate, nothing is asked and the last stored answer is
        // returned, which is false before any answer has been given.
        if (java.lang.Thread.currentThread().getId() != myThreadId) {
            MessageInfo aMsgInfo = new MessageInfo(message, Messages.getText(0, "ProgramName"));
            Message msg = Message.obtain();
            msg.what = ASK_YESNO_QUESTION;
            msg.obj = aMsgInfo;
            if (syncObject != null)
                synchronized (syncObject) {
                    mHandler.sendMessage(msg);
                    try {
                        syncObject.wait();
                    } catch (Exception e) {
                    }
                }
        }
        return result;

    }

    public boolean hostChangePassword() {
        // Returns false here; subclasses may override it.
        return false;
    }

    public boolean hostPrivacySettingAcknowledgement(String code) {
        return false;
    }

    /**
     * Open a local file; not supported here.
     *
     * @param fileToOpen
     * @return false
     */
    public boolean openLocalFile(String fileToOpen) {
        return false;
    }


    /**
     * Check whether this client was marked as "Waiting for server".
     *
     * @return true if waiting for the server, else false
     */
    public boolean isWaitingForServer() {
        // The helper's cancelled flag also serves as the waiting-for-server flag; without a helper
        // the answer is false.
        if (dh != null)
            return ProgressDialogHelper.isCancelled();
        else return false;

    }

    /**
     * Set a flag so the device will know it's waiting for a reply.
     *
     * @param waiting boolean to indicate if we are in a wait for server state or not
     */
    public void setIsWaitingForServer(boolean waiting) {
        // Without a helper the call is ignored.
        if (dh != null)
            dh.setCancelled(waiting);
    }
}
