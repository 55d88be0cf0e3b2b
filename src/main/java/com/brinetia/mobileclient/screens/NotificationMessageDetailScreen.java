/*
 * Shows one notification message passed in the launching intent, with an action-mode bar that can
 * delete it or open the app it names. onCreate picks the theme, fills the text views from the
 * message and then starts the action mode, whose callback reads that message; ending the mode
 * finishes the screen. Opening an unread message sends it to the NotificationStore on a background
 * task. Deleting it returns the message to the caller with RESULT_FIRST_USER, and launching an app
 * hands an AppInfoWrapper to AppMain.appRepository before starting ClientAppScreenImpl. In
 * multipane mode the window is pinned to the top right at half the screen width.
 */
package com.brinetia.mobileclient.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.engine.AppInfo;
import app.engine.AppInfoWrapper;
import app.marker.Messages;
import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.notifications.MessageLookup;
import com.brinetia.mobileclient.notifications.NotificationMessage;
import com.brinetia.mobileclient.notifications.NotificationStore;
import com.brinetia.mobileclient.ui.ScreenDimensions;

import java.util.ArrayList;

public class NotificationMessageDetailScreen extends MCActivity {

    TextView subjectView;
    TextView dateView;
    TextView messageTextView;
    TextView senderView;

    /**
     * Created in loadMessage during onCreate and read in onAttachedToWindow, which runs later, to
     * size the floating window.
     */
    ScreenDimensions screenMetrics = null;

    /**
     * Read from the intent in loadMessage; the action-mode callback, deleteMessage and launchApp
     * all use it.
     */
    NotificationMessage message = null;
    /**
     * Only opened for unread messages, and closed by updateMessageStatus once its background work
     * ends.
     */
    private NotificationStore notificationStore = null;
    private ImageView priorityIcon = null;

    /**
     * Callback for the action mode shown with the message details.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.notification_contextmenu, menu);

            // Menu items are taken by position from notification_contextmenu: index 1 is the
            // launch item, hidden when the message names no app, and index 2 is relabelled as
            // delete.
            MenuItem mi = menu.getItem(1);

            if (StringUtils.isEmpty(message.getAppName()))
                mi.setVisible(false);
            else {
                mi.setIcon(R.drawable.icon_further_action_detail);
                mi.setTitle(Messages.getText(0, "LaunchApp"));

            }

            mi = menu.getItem(2);
            if (mi != null)
                mi.setTitle(Messages.getText(0, "MessageDelete"));


            // Returning true lets the action mode appear.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed on refresh.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // The markAsRead item is routed to launchApp; any other item is left unhandled.
            if (item.getItemId() == R.id.messageDelete) {
                deleteMessage();
                return true;
            } else if (item.getItemId() == R.id.markAsRead) {
                launchApp();
                return true;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the action bar, for example with its done button, also closes the detail
            // screen, so the two share one lifetime.
            finish();
        }

    };


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Only the exact string value Yes turns on the floating pane.
        if (getString(R.string.is_notification_multipane).equals("Yes")) {

            View notificationMessageDetailView = getWindow().getDecorView();
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) notificationMessageDetailView.getLayoutParams();
            // The window is placed 10 px in from the top-right corner and given half the screen
            // width, e.g. 540 px on a 1080 px wide screen.
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            layoutParams.x = 10;
            layoutParams.y = 10;
            layoutParams.width = screenMetrics.getWidth() / 2;
            getWindowManager().updateViewLayout(notificationMessageDetailView, layoutParams);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // setTheme must run before super.onCreate and setContentView to take effect, so the
        // dialog-style theme is applied only in single-pane mode.
        if (!getString(R.string.is_notification_multipane).equals("Yes")) {
            setTheme(R.style.NotificationMessageDetail);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.notification_msg_detail);
        setTitle(Messages.getText(0, "ActivityCenter"));

        // Views must be found before loadMessage fills them.
        findViews();
        prepareViews();
        loadMessage();

        // Started after loadMessage because onCreateActionMode reads the message's app name.
        startActionMode(actionModeCallback);

        Log.d("NotificationMessageDeta", "onCreate: This is the Notification Details");
    }

    private void deleteMessage() {

        // Discards the message on a worker thread; onPostExecute then closes the store on the UI
        // thread, even if the discard threw and was only logged, and returns the message under
        // DELETED_MESSAGE with RESULT_FIRST_USER before finishing.
        new AsyncTask<Object, Object, Object>() {

            // A separate store from notificationStore, opened in doInBackground and closed in
            // onPostExecute.
            NotificationStore store = new NotificationStore();

            @Override
            protected Object doInBackground(
                    Object... params) {
                try {

                    store.openDatabase();
                    store.discardMessage(message);

                } catch (Exception e) {
                    Services.fileOptions.logError(
                            1,
                            "Error in deleteSelectedMessages",
                            e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(
                    Object result) {
                store.closeDatabase();
                Intent intent = new Intent();
                intent.putExtra(
                        "DELETED_MESSAGE", message);
                setResult(
                        Activity.RESULT_FIRST_USER,
                        intent);
                finish();
            }

        }.execute(null, null, null);
    }


    private void findViews() {
        dateView = findViewById(R.id.msg_detail_date);
        subjectView = findViewById(R.id.msg_detail_subject);
        messageTextView = findViewById(R.id.msg_detail_text);
        senderView = findViewById(R.id.msg_detail_sender);

        priorityIcon = findViewById(R.id.priority_icon);
    }

    private void prepareViews() {
    }


    /**
     * Looks up a registered app matching the message's app id, name and parameters. If none
     * matches, an alert is shown and the screen stays open. Otherwise the app is handed over
     * through currentApp and ClientAppScreenImpl is opened.
     */
    private void launchApp() {

        MessageLookup appRegistry = new MessageLookup();

        // The lookup key is built from the message's app name, promo level and environment, with
        // an empty fourth value.
        AppInfo appItem = new AppInfo(message.getAppName(), message.getPromoLevel(), message.getEnvironment(),
                "");

        AppInfo app = appRegistry.findMatch(appItem);

        if (app == null) {

            // Application Name
            // Invalid

            showAlert(Messages.getText("ProgramName"), StringUtils.formatString(
                    Messages.getText("AppNameNotFound"),
                    appItem.getId()));

        } else {

            // set the message ID
            app.setNotificationId(message.getId());

            // pass the message's app data on as the app's parameters
            app.setSettings(message.parseAppData());

            // set the global variable and launch
            // the app
            AppMain.appRepository.currentApp = new AppInfoWrapper(app);

            // Marks this screen's intent as having an app in progress and sets AppMainScreen's
            // static finishRequested flag before the app screen starts.
            getIntent().putExtra("ApplicationInProgress", true);
            AppMainScreen.finishRequested = true;
            Intent intent = new Intent(this, ClientAppScreenImpl.class);

            // CLEAR_TOP reuses an existing ClientAppScreenImpl in the task and removes the
            // activities stacked above it, instead of adding another.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);

            this.finish();
        }

    }

    private void loadMessage() {
        screenMetrics = new ScreenDimensions();
        // A missing extra leaves message null, so the views stay empty and no status update is
        // made.
        message = (NotificationMessage) getIntent().getSerializableExtra("NOTIFICATION_MSG");
        if (message != null) {
            subjectView.setText(message.getSubject());
            dateView.setText(message.getFormattedDate());
            senderView.setText(message.getSender());
            messageTextView.setText(message.getText());

            // The icon is only ever made visible here; otherwise it keeps the layout's default
            // visibility.
            if (message.isHighPriority()) // high priority?
                priorityIcon.setVisibility(View.VISIBLE);

            // Only messages with status U open the shared store; the single message is wrapped in
            // a one-element list for updateMessageStatus.
            if (isUnread(message)) {
                notificationStore = new NotificationStore();
                notificationStore.openDatabase();

                ArrayList<NotificationMessage> list = new ArrayList<NotificationMessage>(1);
                list.add(message);
                updateMessageStatus(list);

            }

        }
    }

    /**
     * Runs removeMessages on a worker thread with a copy of the list, so later changes to the
     * caller's list do not reach the task; the store is closed in onPostExecute on the UI thread
     * whether or not the call threw.
     */
    private void updateMessageStatus(
            ArrayList<NotificationMessage> messages) {

        // work on a copy of the messages list
        final ArrayList<NotificationMessage> list = new ArrayList<NotificationMessage>(
                messages);

        new AsyncTask<ArrayList<NotificationMessage>, Object, Object>() {

            @Override
            protected Object doInBackground(
                    ArrayList<NotificationMessage>... params) {
                try {

                    notificationStore.removeMessages(
                            params[0]);

                } catch (Exception e) {
                    Services.fileOptions.logError(
                            1,
                            "Error in updateMessageStatus",
                            e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(
                    Object result) {

                super.onPostExecute(result);

                // once the update has been
                // completed, release the store
                notificationStore.closeDatabase();
            }

        }.execute(new ArrayList[]{list, null, null});

    }

    /**
     * Unread means a status of exactly U; a null message counts as read.
     */
    private boolean isUnread(NotificationMessage message) {

        return message != null
                && message.getStatus().equals("U");
    }

    /**
     * The OK button has no listener, so it only dismisses the dialog.
     */
    private void showAlert(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(
                Messages.getText(0, "OK"),
                null);
        builder.setIcon(R.drawable.dsilogo);
        builder.show();

    }

}
