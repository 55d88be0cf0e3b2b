/*
 * Lets the user change their password. The old password is checked against the USER_PW extra and
 * the new password against its confirmation on the UI thread. The repository's changePassword call
 * then runs on a CommandThread, which posts message 2 to uiHandler, and onChangeResult either
 * closes the screen with result 1 or shows the error and re-enables input. Several AppController
 * callbacks (showScreen, refresh, matches, finishApp, load, save) only wake threads waiting on the
 * worker's monitor, and the rest return fixed values. Cancel returns result 0, first showing the
 * expired-password dialog when PASSWORD_EXPIRED was set.
 */
package com.brinetia.mobileclient.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.engine.AppDefinition;
import app.engine.CommandThread;
import app.cache.list.StorageLocation;
import app.flow.step.CaptureImageItem;
import app.flow.step.GpsAccuracy;
import app.flow.step.SingleAssignment;
import app.flow.step.WireHandle;
import app.login.ClientSession;
import app.login.ProfileItem;
import app.marker.Messages;
import app.session.AppController;
import app.util.IntHolder;
import app.util.StringHolder;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.chatbot.ChatbotTurn;
import com.brinetia.mobileclient.ui.view.BorderedImageView;
import com.brinetia.mobileclient.ui.view.MessageDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

public class ChangePassword extends MCActivity implements AppController
{	
	
	/**
	 * Read from the HANDLE_TERM extra and passed unchanged as an argument to changePassword.
	 */
	private boolean		handleTerm;
	private String		userId;
	/**
	 * Password from the USER_PW extra; the Old Password field must equal it exactly
	 * (case-sensitive String.equals) before any request is sent.
	 */
	private String		userPassword;
	/**
	 * Set on the worker thread before message 2 is posted, and read on the UI thread when
	 * onChangeResult handles that message.
	 */
	private boolean		passwordChanged	= false;
	/**
	 * When true, Cancel shows the expired-password dialog instead of finishing straight away.
	 */
	private boolean		passwordExpired	= false;
	private EditText	oldPasswordField;
	private EditText	newPasswordField;
	private EditText	confirmPasswordField;
	/**
	 * The thread running the current request; null until the first submission. The AppController
	 * callbacks below also use it as the monitor they notify.
	 */
	private CommandThread worker;
	/**
	 * Replaced by a new builder at the start of each worker run, so onChangeResult shows only the
	 * text from the latest attempt.
	 */
	private StringBuilder	errorMessage;
	/**
	 * Created with the no-argument Handler constructor during field initialisation, so messages
	 * are handled on the thread that constructs the activity. Only what == 2 triggers
	 * onChangeResult; every message is still passed to super.
	 */
	private final Handler uiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 2)
			{
				onChangeResult();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * On failure the buttons that submitPasswordChange disabled are re-enabled here; without this
	 * the screen could only be left with the back key.
	 */
	private void onChangeResult()	
	{
		// Processing has completed. Notify the user of the result.
		if (passwordChanged)
		{
			setResult(1);
			finish();
			overrideTransition();
		}
		else
		{
			// An empty error text means no dialog is shown, but the fields are still cleared and
			// focus returns to the old password.
			if (errorMessage.length() > 0)
				showMessageDialog(Messages.get(0, "ProgramName"), errorMessage.toString());
			clearPasswordFields();
			oldPasswordField.requestFocus();
			Button okButton = findViewById(R.id.BtnOK);
			okButton.setEnabled(true);
			Button cancelButton = findViewById(R.id.BtnCancel);
			cancelButton.setEnabled(true);
		}
	}

	/**
	 * Back finishes without calling setResult, so the caller receives Android's default
	 * RESULT_CANCELED (0). Other keys return false without calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Restart the timeout counter.
		if (AppMain.inactivityMonitor != null)
			AppMain.inactivityMonitor.recordActivity();
		
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		doThisOnResume();
	}

	
	@Override
	public void onUserInteraction()
	{
		// Restart the timeout counter.
		if (AppMain.inactivityMonitor != null)
			AppMain.inactivityMonitor.recordActivity();
		
		super.onUserInteraction();
	}
	
	/**
	 * notify() requires the caller to hold the worker's lock, hence the synchronized block; the
	 * null check covers calls before any request has started.
	 */
	@Override
	public void showScreen(int submitOnChange)
	{
		if (worker != null)
		{
			synchronized (worker)
			{
				worker.notify();
			}
		}
	}
	
	@Override
	public void refresh()
	{
		if (worker != null)
		{
			synchronized (worker)
			{
				worker.notify();
			}
		}
	}
	
	/**
	 * Wakes the worker like the methods around it, and returns true whatever item is passed.
	 */
	@Override
	public boolean matches(Object item)
	{
		if (worker != null)
		{
			synchronized (worker)
			{
				worker.notify();
			}
		}
		return true;
	}
	
	@Override
	public void finishApp()
	{
		if (worker != null)
		{
			synchronized (worker)
			{
				worker.notify();
			}
		}
	}
	
	/**
	 * Returns a fixed 0.
	 */
	@Override
	public double measure(String distance, String timerName)
	{
		return 0;
	}
	
	/**
	 * Returns a fixed 2 for every request.
	 */
	@Override
	public int submitRequest(int taskDefId, GpsAccuracy desiredAccuracy, boolean inBackground)
	{
		return 2;
	}
	
	@Override
	public void load()
	{
		if (worker != null)
		{
			synchronized (worker)
			{
				worker.notify();
			}
		}
	}

	@Override
	public void save()
	{
		if (worker != null)
		{
			synchronized (worker)
			{
				worker.notify();
			}
		}
	}

    /**
     * The dialog can't be dismissed by back or an outside tap, and OK only closes it. show()
     * doesn't block, so the caller's next steps (clearing fields, refocusing) run while it is
     * visible.
     */
    private void showMessageDialog(String caption, String message)
    {
    	AlertDialog.Builder bldr = new AlertDialog.Builder(this);

        bldr.setTitle(caption)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(Messages.get("OK"), new DialogInterface.OnClickListener()
            {
	            public void onClick(DialogInterface dialog, int id)
	            {
	            	// User has clicked "OK"
	            }
            });
        AlertDialog alert = bldr.create();
        alert.setIcon(R.drawable.dsilogo);
        alert.show();
    }
	
	private void clearPasswordFields()
	{
		oldPasswordField.setText("");
		newPasswordField.setText("");
		confirmPasswordField.setText("");
	}
	
	/**
	 * The buttons are disabled first, then the two checks run; each failed check restores both
	 * buttons and returns before any thread is created.
	 */
	private void submitPasswordChange()
	{
		// Disable the buttons until the request completes or is cancelled as a result of an error.
		passwordChanged = false;
		Button okButton = findViewById(R.id.BtnOK);
		okButton.setEnabled(false);
		Button cancelButton = findViewById(R.id.BtnCancel);
		cancelButton.setEnabled(false);
		
		// Verify the old password.
		if (!userPassword.equals(oldPasswordField.getText().toString()))
		{
			showMessageDialog(Messages.get("ProgramName"), Messages.get("OldPasswordInvalid"));
			clearPasswordFields();
			oldPasswordField.requestFocus();
			okButton.setEnabled(true);
			cancelButton.setEnabled(true);
			return;
		}

		// Compares the text exactly, so two empty fields match: "" equals "" and the request is
		// sent with an empty new password.
		if (!newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString()))
		{
			showMessageDialog(Messages.get("ProgramName"), Messages.get("NewPasswordsDoNotMatch"));
			clearPasswordFields();
			oldPasswordField.requestFocus();
			okButton.setEnabled(true);
			cancelButton.setEnabled(true);
			return;
		}

		// A still-running earlier worker is stopped and given 10 ms before being replaced; any
		// exception from stopping or sleeping is ignored.
		if (worker != null && worker.isAlive())
		{
			try { worker.stopThread(); Thread.sleep(10); }
			catch (Exception e) { }
		}

		// Launch a background thread to send the command to the repository.
		worker = new CommandThread(new Runnable()
		{
			public void run()
			{
				passwordChanged = false;
				errorMessage = new StringBuilder();
				// The old password sent is the field text, which at submission equalled
				// userPassword.
				passwordChanged = AppMain.appRepository.changePassword(userId, oldPasswordField.getText().toString(), newPasswordField.getText().toString(), handleTerm, errorMessage);
				Message message = Message.obtain();
				// The value 2 must match the check in uiHandler, or onChangeResult never runs.
				message.what = 2;
				uiHandler.sendMessage(message);
			}
		});
		// Target, form and the repository's command-thread link are all set before start(), so
		// they are in place when run() begins.
		worker.setTarget(this);
		worker.setForm(AppMain.appRepository);
		AppMain.appRepository.setCommandThread(worker);
		worker.start();
	}

	/**
	 * Cancel on an expired password still ends with result 0, but only after the user acknowledges
	 * the expired message.
	 */
	private void showPasswordExpiredDialog()
	{
    	AlertDialog.Builder bldr = new AlertDialog.Builder(this);

        bldr.setCancelable(false)
            .setTitle(Messages.get("ProgramName"))
            .setMessage(Messages.get("PasswordExpired"))
            .setCancelable(false)
            .setPositiveButton(Messages.get("OK"), new DialogInterface.OnClickListener()
            {
	            public void onClick(DialogInterface dialog, int id)
	            {

	            	// User has clicked "OK"
            		setResult(0);
	            	finish();
	            	overrideTransition();
	            }
            });
        AlertDialog alert = bldr.create();
        alert.setIcon(R.drawable.dsilogo);
        alert.show();
	}
 
 	// Called when the activity is first created.
 	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			// Inflate the content view.
			setContentView(R.layout.changepw);
			
			// Shows the dialog and calls finish(), but finish() does not return from onCreate, so
			// the code below still runs.
			if (AppMain.appRepository == null)
			{
				showMessageDialog(Messages.get("ProgramName"), "session object is null");
				finish();	
				overrideTransition();
			}
			
			// Read the intent extras.
			Bundle extras = getIntent().getExtras();
			// Keys read here: USER_ID, USER_PW, HANDLE_TERM and PASSWORD_EXPIRED. Any exception in
			// this block is caught and ignored by the empty catch below.
			userId = extras.getString("USER_ID");
			userPassword = extras.getString("USER_PW");
			handleTerm = extras.getBoolean("HANDLE_TERM");
			passwordExpired = extras.getBoolean("PASSWORD_EXPIRED");

			// Wire up the edit controls.
			TextView oldPasswordLabel = findViewById(R.id.TextOldPW);
			oldPasswordLabel.setText(Messages.get("EnterOldPassword"));
			oldPasswordField = findViewById(R.id.EditOldPW);
			oldPasswordField.setText("");

			TextView newPasswordLabel1 = findViewById(R.id.TextNewPW1);
			newPasswordLabel1.setText(Messages.get("EnterNewPassword"));
			newPasswordField = findViewById(R.id.EditNewPW1);
			newPasswordField.setText("");

			TextView newPasswordLabel2 = findViewById(R.id.TextNewPW2);
			newPasswordLabel2.setText(Messages.get("ReenterPassword"));
			confirmPasswordField = findViewById(R.id.EditNewPW2);
			confirmPasswordField.setText("");

			Button okButton = findViewById(R.id.BtnOK);
			okButton.setText(Messages.get("OK"));
			
			okButton.setOnClickListener(new Button.OnClickListener()
			{
	            public void onClick(View v)
	            {
	            	// Validate inputs and send the request to the repository.
	            	submitPasswordChange();
	            }
			});
			
			Button cancelButton = findViewById(R.id.BtnCancel);
			cancelButton.setText(Messages.get("Cancel"));
			
			cancelButton.setOnClickListener(new Button.OnClickListener()
			{
	            public void onClick(View v)
	            {
	            	// Return a cancelled result code.
	            	if (passwordExpired)
	            		showPasswordExpiredDialog();
	            	else
	            	{
	            		setResult(0);
	            		finish();
	            		overrideTransition();
	            	}
	            }
			});
		}
		catch (Exception ex)
		{
			
		}
	}
 	
 	// Handle a change in the device configuration.
 	@Override
 	public void onConfigurationChanged(Configuration newConfig)
 	{
 		// Uses the default display's width in pixels; for example, 1080 gives 540 for each of the
 		// three fields. Any exception is caught and ignored.
 		super.onConfigurationChanged(newConfig);
 		
 		try
 		{
 			WindowManager mgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
 			int displayWidth = mgr.getDefaultDisplay().getWidth();
 			
 			// Resize each field to half of the screen width.
			oldPasswordField.setWidth(displayWidth / 2);
			newPasswordField.setWidth(displayWidth / 2);
			confirmPasswordField.setWidth(displayWidth / 2);
 		}
 		catch (Exception ex)
 		{
 			
 		}
 	}
 	
 	// Override the transition from this activity to its parent.
	private void overrideTransition()
	{
		// Called right after finish() on the result paths (success, cancel, expired dialog) so
		// these transitions replace the default one; failures are ignored.
		try
		{
			overridePendingTransition(R.layout.translucent_enter, R.layout.translucent_exit);
		}
		catch (Exception ex)
		{
			
		}
	}

	/**
	 * The AppController methods from here down do nothing or return a fixed value (-1, 0, false,
	 * null or an empty string).
	 */
	@Override
	public void configure(String formIdentifier, boolean fileDownloaded, boolean readOnly) 
	{
	}
	
	@Override
	public void writeField(int fieldIndex, int fieldType, String value, char evidenceToken)
	{
	}
	
	@Override
	public void closeWire(boolean withError)
	{
	}
	
	@Override
	public void setRange(int first, int last, int current)
	{
	}
	
	@Override
	public int handleTurn(ChatbotTurn turn)
	{
		return -1;
	}
	
	@Override
	public int handleDialog(MessageDialog dialog)
	{
		return -1;
	}
	
	@Override
	public FormScreen getCurrentScreen()
	{
		return null;
	}
	
	@Override
	public void selectItem(int offset)
	{
	}
	
	@Override
	public void setLabel(int row, String text)
	{
	}
	
	@Override
	public void resize(int fontSizeDelta, int lineSpacingPercent)
	{
	}
	
	@Override
	public void attachListener(ProfileItem dropDown)
	{
	}
	
	@Override
	public boolean confirm(String question, boolean promptForConfirm)
	{
		return false;
	}
	
	@Override
	public void showMessageBox(String text)
	{
	}
	
	@Override
	public int lookupId(String identifier)
	{
		return -1;
	}
	
	@Override
	public String getValue(String identifier, String groupName)
	{
		return null;
	}
	
	@Override
	public String formatValue(String value, boolean asUniversalValue)
	{
		return "";
	}
	
	@Override
	public void pause()
	{
	}
	
	@Override
	public void close()
	{
	}
	
	@Override
	public Vector<String> getList(String reservedListName)
	{
		return null;
	}
	
	@Override
	public int queueTransaction(Map<String, String> valuesMap, String attachmentFilePath, int transactionDefId, IntHolder lastRecordId)
	{
		return 0;
	}
	
	@Override
	public boolean askYesNoQuestion(String prompt, boolean allowCancel)
	{
		return false;
	}
	
	@Override
	public int submitTask(CaptureImageItem.ImageRequest imageRequest)
	{
		return 0;
	}
	
	@Override
	public int getCount()
	{
		return 0;
	}
	
	@Override
	public void reset() { }
	
	@Override
	public BorderedImageView getScreenView()
	{
		return null;
	}
	
	@Override
	public boolean isReady()
	{
		return false;
	}
	
	@Override
	public void start() {}
	
	@Override 
	public void stop() {}
	
	@Override 
	public boolean isActive() { return false; }
	
	@Override 
	public boolean canHandle(WireHandle handle)
	{
		return false;
	}
	
	@Override
	public boolean checkAccess(String url, StorageLocation item)
	{
		return false;
	}
	
	@Override
	public boolean saveRecords(ArrayList<SingleAssignment> items, ClientSession sessionHandle, long recordId)
	{
		return false;
	}
	
	@Override
	public boolean saveRecordsWithMode(ArrayList<SingleAssignment> transactionList, ClientSession sessionHandle, AppDefinition cache,
			StringHolder pendingTransaction)
	{
		return false;
	}
	
	@Override
	public boolean storeDouble(String value, String groupName, double holder)
	{
		return false;
	}
	
	@Override
	public boolean storeString(String rawValue, String attachmentFilePath, String sign)
	{
		return false;
	}
	
	@Override
	public boolean storeDate(String value, String file_size, Date value_type)
	{
		return false;
	}
	
	@Override
	public boolean storeMap(String serializedData, Map<String, String> map)
	{
		return false;
	}
	
	@Override
	public Date parseDate(String compressedData, String locationName)
	{
		return null;
	}
	
	/**
	 * Empty override: permission results are ignored on this screen.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	}
}
