/*
 * Drives the login screen: it checks the user ID and network state, then follows the LoginPurpose
 * extra to unlock a locked session locally, verify an electronic signature on a worker thread, or
 * run a full host logon. A full logon runs on a CommandThread and posts its result back through
 * mainHandler. It then handles remember-me and optional passcode setup, asks the host for platform
 * data, and ends in completeLogin. Host callbacks for an expired password or privacy terms block
 * on waitLock until main-thread dialogs or child screens release them.
 */
package com.brinetia.mobileclient.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import app.cache.list.AppListEntry;
import app.cache.list.SecurityProfile;
import app.comm.status.ServerStatus;
import app.comm.status.StatusCategory;
import app.comm.status.StatusMessages;
import app.device.InactivityMonitor;
import app.device.RememberMeStore;
import app.engine.CommandThread;
import app.login.ClientSession;
import app.login.LoginSession;
import app.login.LogonResult;
import app.marker.Messages;
import app.scanner.FeatureFlags;
import app.scanner.FileStorage;
import app.util.Services;
import app.util.StringHolder;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.appsettings.MenuFilter;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.notifications.NotificationStore;
import com.brinetia.mobileclient.shared.location.GPSMonitorService;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerService;
import com.brinetia.mobileclient.ui.DebugHelper;
import com.brinetia.mobileclient.ui.Platform;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Implements View.OnClickListener only for the exit button; the OK and Okta buttons get their own
 * anonymous listeners in bindListeners.
 */
public class MCLogin extends MCActivity implements View.OnClickListener {
	private Button oktaBtn;

	private TextView userIdLabel, passwordLabel;
	private TextView sessionLockText;
	private EditText userIdField, passwordField;
	/**
	 * Holds whatever isFirstLogin last read from preferences; it is overwritten on every call.
	 */
	private static boolean firstLogin;
	/**
	 * Passcode from the first entry screen (request 10), kept until the second entry (request 11)
	 * is compared against it, and reset to null on a mismatch.
	 */
	private String newPasscode = null;
	private AlertDialog alertDialog;
	private CheckBox rememberMeBox;
	private Button okButton, exitButton;
	private CommandThread loginThread = null;
	/**
	 * Written by the login CommandThread and read on the main thread by handleLogonResult once
	 * logonResultRunnable has been posted.
	 */
	private LogonResult logonResult;
	private TextView forgotPasswordLink;
	private final Handler mainHandler = new Handler();
	/**
	 * Error text filled by ClientSession calls; a fresh builder is assigned at the start of each
	 * background logon or platform request, so only the latest call's text is shown.
	 */
	private StringBuilder errorMessage;
	/**
	 * Read from the loginPurpose intent extra; selects which branch attemptLogin,
	 * applyLoginPurposeUi and doThisOnResume follow.
	 */
	public static enum LoginPurpose {logintypeUserNew, logintypeElectronicSignature, logintypeInactivity};

	/**
	 * Result handed back to a waiting hostChangePassword; onActivityResult sets it for request 0
	 * before notifying the waiter.
	 */
	private boolean passwordChangeResult = false;
	/**
	 * Set true only by the Accept button of the privacy dialog; hostPrivacySettingAcknowledgement
	 * resets it to false before each wait.
	 */
	private boolean privacyAccepted = false;
	/**
	 * Status of the last obtainPlatform call, read by handlePlatformSelection; logonBackground
	 * resets it to ClientProcessError before each request.
	 */
	private ServerStatus platformStatus = ServerStatus.ClientProcessError;

	private BiometricPrompt biometricPrompt;


	/**
	 * These runnables are posted to mainHandler from background threads, so their work runs on the
	 * main thread, where views and dialogs may be touched.
	 */
	final Runnable logonResultRunnable = new Runnable() {
		public void run() {
			handleLogonResult();
		}
	};

	final Runnable loginThreadStart = new Runnable() {
		public void run() {
			startLoginThread();
		}
	};

	final Runnable platformRunnable = new Runnable() {
		public void run() {
			handlePlatformSelection();
		}
	};

	/**
	 * Opens passcode entry in first-entry mode (request 10); posted through postPasscodeEntry.
	 */
	final Runnable retryRunnable = new Runnable() {
		public void run() {
			launchPasscodeEntry(10);
		}
	};

	/**
	 * Runs AppMain.environment.startApp off the main thread behind a progress dialog, then opens
	 * ClientAppScreenImpl and finishes the login screen. The activity is held through a
	 * WeakReference, and onPostExecute skips navigation if it has already been collected.
	 */
	private static class LaunchAppTask extends AsyncTask {

		WeakReference<MCLogin> loginRef;

		public LaunchAppTask(MCLogin loginRef) {
			this.loginRef = new WeakReference<>(loginRef);
		}
		@Override
		protected Object doInBackground(Object[] objects) {
			AppMain.environment.startApp();
			return null;
		}

		@Override
		protected void onPreExecute() {
			this.loginRef.get().showProgressDialog("Loading Application");

		}

		@Override
		protected void onPostExecute(Object result) {
			MCLogin logon = this.loginRef.get();

			if (logon != null) {
				logon.dismissProgressDialog();
				logon.startActivity(new
								Intent(logon,
								ClientAppScreenImpl.class));
				logon.finish();
				logon.overridePendingTransition(R.layout.translucent_enter,
						R.layout.translucent_exit);
			}
		}
	}


	/**
	 * Dispatches child-screen results by request code: 7 comm config, 10 and 11 the first and
	 * repeated passcode entry, 2 the password change started by completeLogin, 3 the platform
	 * choice, 0 the password change requested by the host thread, and 55 restarts GPS monitoring
	 * when cancelled.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 7: {
				if (resultCode == RESULT_OK) {
					// The extras carry the chosen AppListEntry under COMM_CONFIG; only its name is
					// stored, as the device name.
					Bundle extras = data.getExtras();
					AppListEntry selected = (AppListEntry) extras.getSerializable("COMM_CONFIG");
					if (selected != null) {
						AppMain.appRepository.configStore.setDeviceName(selected.getName());
					}
				}
				break;
			}
			case 10: {
				// RESULT_FIRST_USER means a passcode was returned; any other result reopens the
				// first entry screen, so the user cannot leave without setting a passcode.
				if (resultCode == RESULT_FIRST_USER) {
					newPasscode = data.getStringExtra("PASSCODE");
					launchPasscodeEntry(11);
				} else {
					launchPasscodeEntry(10);
				}
				break;
			}
			case 11: {
				if (resultCode == RESULT_FIRST_USER) {
					String reenterPasscode = data.getStringExtra("PASSCODE");
					// Mismatch example: first entry 1234, second 1243, so the stored value is
					// dropped and entry starts over at request 10.
					if (!newPasscode.equals(reenterPasscode)) {
						newPasscode = null;
						Toast.makeText(MCLogin.this, "Passwords do not match", Toast.LENGTH_SHORT).show();
						launchPasscodeEntry(10);
					} else {
						RememberMeStore.updatePasscode(newPasscode);
						String platform = AppMain.appRepository != null
								? AppMain.appRepository.configStore.getPlatformId()
								: "";
						// An empty platform ID means platform selection has not run yet, so the
						// host platform request is made; otherwise the session is completed
						// directly.
						if (platform.length() == 0) {
							startLoginThread();
						} else {
							completeLogin();
						}
					}
				}
				break;
			}
			case 2: {
				if (resultCode == RESULT_FIRST_USER) {
					completeLogin();
				}
				break;
			}
			case 3: {
				// A null intent or a missing SELECTED extra falls back to Android, the same
				// platform type logonBackground asks the host about.
				String selected = "";
				try {
					if (data != null) {
						selected = data.getStringExtra("SELECTED");
					}
				} catch (Exception e) {
				}

				if (StringUtils.isEmpty(selected)) {
					selected = "Android";
				}

				AppMain.appRepository.configStore.setPlatformId(selected);
				AppMain.appRepository.configStore.save();
				AppMain.appRepository.client.setPlatformId(selected);
				completeLogin();
				break;
			}
			case 0: {
				// Records the outcome for hostChangePassword and reshows the logon progress, then
				// wakes the blocked host thread, which reads passwordChangeResult after its wait
				// returns.
				if (resultCode == RESULT_FIRST_USER) {
					passwordChangeResult = true;
				} else {
					passwordChangeResult = false;
				}
				createDialogHandler();
				showProgressDialog(Messages.getString("LoggingOn"));
				// notifyAll must be called while holding waitLock; the matching wait is in
				// hostChangePassword.
				synchronized (waitLock) {
					try {
						waitLock.notifyAll();
					} catch (Exception e) {
					}
				}
				break;
			}
			case 55: {
				// A cancelled result starts GPS monitoring with the security profile's polling and
				// reporting frequencies.
				if (resultCode == RESULT_CANCELED) {
					SecurityProfile secprofile = AppMain.appRepository.securityProfile;
					GPSMonitorService.startMonitoring(this, secprofile.locationPollingFrequency, secprofile.locationReportingFrequency);
				}
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Final step of every successful path. The repository's completeLogin runs once, guarded by
	 * loginComplete. An expired user is sent to change password under request 2, and its OK result
	 * calls back here. Otherwise the old inactivity monitor is stopped and replaced with one using
	 * the profile's device lock and session logoff timeouts, and then the main or custom app
	 * screen opens.
	 */
	private void completeLogin() {
		ClientSession appRepository = AppMain.appRepository;
		resetUnreadCount();

		if (!appRepository.loginComplete) {
			appRepository.completeLogin(
					userIdField.getText().toString(),
					passwordField.getText().toString(),
					errorMessage);
		}

		if(appRepository.getCurrentUser().isExpired()) {
			launchChangePassword(2);				
		} else { 
			setResult(RESULT_OK);
			if(null != AppMain.inactivityMonitor) {
				AppMain.inactivityMonitor.stopMonitor();
			}
			//ensure monitor was shut down properly
			while( AppMain.inactivityMonitor != null  && AppMain.inactivityMonitor.isAlive() );
			// The spin above waits until the old monitor thread has ended before
			// AppMain.inactivityMonitor is replaced, so two monitors do not run together.
			AppMain.inactivityMonitor = new InactivityMonitor();
			AppMain.inactivityMonitor.setLockTimeoutSeconds(Long.valueOf(AppMain.appRepository.securityProfile.deviceInactivitySeconds));
			AppMain.inactivityMonitor.setLogoffTimeoutSeconds(Long.valueOf(AppMain.appRepository.securityProfile.sessionInactivitySeconds));

			AppMain.inactivityMonitor.start();

			// Custom apps start through LaunchAppTask, which navigates only after startApp
			// returns; all other apps go straight to AppMainScreen.
			if (Services.fileOptions.isCustomApp()) {
				new LaunchAppTask(this).execute();
			} else {
				startActivity(new Intent(MCLogin.this,
						AppMainScreen.class));
				finish();
				overridePendingTransition(R.layout.translucent_enter,
						R.layout.translucent_exit);
			}
		} 
	}


	/*
	Methods for Biometric authentication
	 */
	private void createBiometricPrompt(){

		// Callbacks run on the main executor, so the success handler can set the text fields
		// directly.
		Executor executor = ContextCompat.getMainExecutor(this);

		biometricPrompt = new BiometricPrompt(MCLogin.this, executor,
				new BiometricPrompt.AuthenticationCallback() {
					@Override
					public void onAuthenticationError(int errorCode, CharSequence errString) {
						super.onAuthenticationError(errorCode, errString);
					}

					@Override
					public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {


						// On success, the credentials that handleLogonResult saved after the last
						// successful logon are copied into the fields, and a normal login is
						// attempted. Errors and failures only call the base implementation.
						SharedPreferences sharedPref = FileStorage.getPreferences();

						String userName = sharedPref.getString("userName", null);

						String password = sharedPref.getString("password", null);

						userIdField.setText(userName);

						passwordField.setText(password);

						attemptLogin();

						super.onAuthenticationSucceeded(result);
					}

					@Override
					public void onAuthenticationFailed() {
						super.onAuthenticationFailed();
					}
				});
	}

	private BiometricPrompt.PromptInfo buildPromptInfo(){
		// Confirmation is turned off, so a passive biometric such as a face match completes
		// without an extra tap.
		BiometricPrompt.PromptInfo.Builder promptInfo = new BiometricPrompt.PromptInfo.Builder();
		promptInfo.setTitle("Unlock Mobile Client");
		promptInfo.setSubtitle("Please use biometric or enter User ID and Password to unlock");
		promptInfo.setConfirmationRequired(false);
		promptInfo.setNegativeButtonText("Cancel");
		return promptInfo.build();
	}


	//------------------------------------------------
	//
	// OnClick Button Handler
	//
	//------------------------------------------------
	@Override
	public void onClick(View v) {
		// Only the exit button is wired to this listener; it stops metrics logging before leaving.
		if ((v instanceof Button)) {
			Button btn = (Button) v;
			if(btn.equals(exitButton)) {
				MetricsLoggerService.stopMetricsLoggerService();
				exitApp();
			}
		}
	}
	
	private void exitApp() {
		// A hostRefresh failure is caught, so exit still proceeds; needsInitialization is set for
		// the next start, and onCreate clears it again.
		setResult(RESULT_OK, getIntent());
		try {
			AppMain.appRepository.hostRefresh();
		} catch (Exception e) {
			//Ignore this and leave logon
		}
		AppMain.needsInitialization = true;
		stopGpsIfRunning();
		finish();
	}

	//-----------------------------------
	//
	// Final Initialization...
	//
	//-----------------------------------
	private void bindViews() {
		sessionLockText = findViewById(R.id.textViewTCLoginSessionLock);
		userIdLabel = findViewById(R.id.textViewTCLoginLableUserId);
		userIdField = findViewById(R.id.editTextTCLoginUserId);
		passwordLabel = findViewById(R.id.textViewTCLoginLablePassword);
		passwordField = findViewById(R.id.editTextTCLoginPassword);
		rememberMeBox = findViewById(R.id.checkBoxRememberMe);
		// With the feature flag on, the password field is prefilled; applyLoginPurposeUi does the
		// same for the user ID.
		if(FeatureFlags.featureEnabled){
			passwordField.setText("DEMO");
		}
		okButton = findViewById(R.id.buttonTCLoginOK);

		oktaBtn = findViewById(R.id.buttonTCLoginOKTA);

		exitButton = findViewById(R.id.buttonTCLoginCancel);
		forgotPasswordLink = findViewById(R.id.forgotPasswd);
	}
	
	//fetch from server profile
	private String buildForgotPasswordLink() {
		// Builds an HTML anchor to the profile's credential-retrieval address, labelled with the
		// ForgotPassword text. If building fails, a warning is logged and whatever was appended so
		// far is returned; setLabelTexts applies the link only when the result is non-empty.
		StringBuilder tempBuf = new StringBuilder();
		try {
			tempBuf.append("<a href='");
			tempBuf.append(AppMain.appRepository.securityProfile.serverAddressForCredentialRetrieval);
			tempBuf.append("'>");
			tempBuf.append(Messages.getString("ForgotPassword"));
			tempBuf.append("</a>");

		}  catch (Exception e) {
			Log.w("MCLogin",  String.format("Error in method {1} of class {0} ", 
					MCLogin.class.getName(),
					MCLogin.class.getEnclosingMethod().getName()), e);
		}
		
		return tempBuf.toString();
	}

	//user id is always entered in upper case
	private void addUppercaseFilter() {
		// Returns null when the inserted text has no lowercase letters, which tells Android to
		// keep it unchanged. Otherwise the whole inserted range is uppercased with US rules, so
		// typing ab1 inserts AB1. Spans on a Spanned source are copied, so styled or composing
		// text keeps them.
		InputFilter upperCaseFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				for (int i = start; i < end; i++) {
					if (Character.isLowerCase(source.charAt(i))) {
						char[] chars = new char[end - start];
						TextUtils.getChars(source, start, end, chars, 0);
						String upper = new String(chars).toUpperCase(Locale.US);
						if (source instanceof Spanned) {
							SpannableString spannable = new SpannableString(upper);
							TextUtils.copySpansFrom((Spanned) source, start, end, null, spannable, 0);
							return spannable;
						}
						return upper;
					}
				}
				//no lower case characters, keep input as is
				return null;
			}
		};
		// Appends to the field's existing filters instead of replacing them, so filters set in the
		// layout still apply.
		ArrayList<InputFilter> filterList = new ArrayList<>(Arrays.asList(userIdField.getFilters()));
		filterList.add(upperCaseFilter);
		InputFilter[] filters = filterList.toArray(new InputFilter[filterList.size()]);
		userIdField.setFilters(filters);
	}
	
	/**
	 * Starts the platform request on a CommandThread registered with the session; with no session
	 * it goes straight to completeLogin.
	 */
	private void startLoginThread() {

		if(AppMain.appRepository != null) {		
			loginThread = new CommandThread(new Runnable() {
				public void run() {
					logonBackground();
				}
			});
			loginThread.setTarget(MCLogin.this);
			loginThread.setForm(AppMain.appRepository);

			AppMain.appRepository.setCommandThread(loginThread);
			loginThread.start();			
		} else {
			completeLogin();
		}
	}
	
	/**
	 * Runs on the login thread. It clears showLogonUi, then logs on with the current field values,
	 * passing null as the third argument and collecting errors in errorMessage.
	 */
	private LogonResult logon() {
		ClientSession cs = AppMain.appRepository;
		cs.showLogonUi = false;

		return cs.logOnWithCredentials(
				userIdField.getText().toString(),
				passwordField.getText().toString(),
				null,
				errorMessage);
	}

	/**
	 * Runs on the main thread after the login thread posts logonResultRunnable. On success it
	 * stores the credentials and sets isFirstLogin, which later enables the biometric prompt. It
	 * sends metrics at once when a send frequency is set, then continues with remember-me. On
	 * failure it clears the password, shows the forgot-password link only when email recovery is
	 * allowed, and shows any error text.
	 */
	private void handleLogonResult() {
		dismissProgressDialog();
		switch (logonResult) {
			case LOGON_SUCCEEDED: {
				SharedPreferences.Editor editor = FileStorage.getPreferences().edit();
				editor.putString("userName", userIdField.getText().toString());
				editor.putString("password", passwordField.getText().toString());
				editor.putBoolean("isFirstLogin", true);
				editor.commit();
				if (AppMain.appRepository.securityProfile.sendMetricsFrequency > 0) {
					new MetricsLoggerService().sendNow();
				}
				processRememberMe();
				break;
			}
			case LOGON_FAILED: {
				passwordField.setText("");
				passwordField.requestFocus();
				if (forgotPasswordLink != null) {
					if (AppMain.appRepository.securityProfile.recoverCredentialsByEmail) {
						forgotPasswordLink.setVisibility(View.VISIBLE);
					} else {
						forgotPasswordLink.setVisibility(View.GONE);
					}
				}
				if (errorMessage.length() > 0) {
					showErrorDialog(Messages.getString("ProgramName"), errorMessage.toString());
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * A checked box saves the user. When the app is not custom and a passcode is required but not
	 * yet stored, passcode entry runs first, and its request 11 result resumes login. An unchecked
	 * box forgets both the user and the passcode. In all other cases the platform step starts.
	 */
	private void processRememberMe() {
		if (rememberMeBox.isChecked()) {
			RememberMeStore.saveRememberUser(new LoginSession(
					userIdField.getText().toString(),
					passwordField.getText().toString()));
			//a passcode has to be set first when it is required
			if (!Services.fileOptions.isCustomApp()
					&& AppMain.appRepository.securityProfile.requirePasscode
					&& !RememberMeStore.isPasscodeStored()) {
				postPasscodeEntry();
				return;
			}
		} else {
			RememberMeStore.forgetRememberUser();
			RememberMeStore.clearPasscode();
		}
		startLoginThread();
	}

	private void postPasscodeEntry() {
		mainHandler.post(retryRunnable);
	}

	/**
	 * Request 7 returns the chosen config to onActivityResult; the startActivity extra is added
	 * only when a session exists.
	 */
	private void launchCommConfig() {
		Intent intent = new Intent(MCLogin.this, CommConfigScreen.class);
		if (AppMain.appRepository != null) {
			intent.putExtra("startActivity", "TCLogin");
		}
		startActivityForResult(intent, 7);
		overridePendingTransition(R.layout.translucent_enter,
				R.layout.translucent_exit);
	}

	public void commIconClicked(View view) {
		launchCommConfig();
	}

	/**
	 * The base resume work is skipped for a new-user login and runs for the inactivity and
	 * signature purposes.
	 */
	@Override
	public void doThisOnResume() {
		if (loginPurpose != LoginPurpose.logintypeUserNew) {
			super.doThisOnResume();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		/*
		 * Change background image only for a 10 inch tablet based on orientation of the screen
		 */
		String is_xlarge_tablet = getString(R.string.is_xlarge_tablet);
		if(is_xlarge_tablet.equals("Yes")){
			RelativeLayout layout=findViewById(R.id.RelativeLayout01);

			if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				layout.setBackgroundResource(R.drawable.loginnologo_land);  
			}
			else
			{
				layout.setBackgroundResource(R.drawable.loginnologo);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//reset stored state once, on the first start
		SharedPreferences sharedPreferences = getSharedPreferences("APP_NEEDS_DOWNLOAD", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// A missing key reads as false, so the first start takes the reset branch and then records
		// APP_REDOWNLOAD in its own preference file.
		Boolean reDownloadLsp = sharedPreferences.getBoolean("APP_REDOWNLOAD", false);
		if (!reDownloadLsp) {
			FileStorage.resetState(true);
			//To prevent reseting of data in subsequent use of app
			editor.putBoolean("APP_REDOWNLOAD", true);
			editor.commit();
		}


		
		// Without a session the splash screen is shown and no views are bound, which is why the
		// password key listener below is guarded by a null check.
		if(AppMain.appRepository == null) {
			//show splash screen
			Log.wtf("MCLogin", "Session is Null. Finishing Activity--");
			launchSplashScreen();
		} else {
			AppMain.needsInitialization = false;
			// A timed-out session closes this screen at once instead of building the layout.
			if(AppMain.sessionTimedOut) {
				finish();
			} else {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				setContentView(R.layout.login);
				((TextView) findViewById(R.id.login_title)).setText(Messages.getString("ProgramName"));

				bindViews();
				bindListeners();
				setLabelTexts();
				addUppercaseFilter();

				// The biometric prompt appears only when an earlier successful logon has set
				// isFirstLogin and no remembered user exists; remembered users are logged in by
				// applyLoginPurposeUi instead.
				if (isFirstLogin() && RememberMeStore.loadRememberUser() == null) {
					//For biometric authentication
					createBiometricPrompt();
					startBiometricAuth();
				}

				applyLoginPurposeUi();
				startGpsIfNeeded();
				startMetricsIfNeeded();
			}
		}
		if (passwordField != null) {
			// Enter in the password field acts like the OK button; only the key-down event is
			// handled, so one press starts one login.
			passwordField.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
							(keyCode == KeyEvent.KEYCODE_ENTER)) {
						okButton.clearFocus();
						attemptLogin();
						return true;
					}
					return false;
				}
			});
		}
	}

	/**
	 * Reads the isFirstLogin preference, false when absent, and caches it in firstLogin.
	 */
	public static boolean isFirstLogin() {
		SharedPreferences sharedPref = FileStorage.getPreferences();
		firstLogin = sharedPref.getBoolean("isFirstLogin", false);
		return firstLogin;
	}


	private void bindListeners() {

		// The Okta button opens MCOktaEmailID with CLEAR_TOP and waits for no result, so this
		// screen's logon flow is not involved.
		oktaBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(getBaseContext(), MCOktaEmailID.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v) {
				// Exceptions from a click are logged through fileOptions.logError instead of
				// propagating.
				try {
					attemptLogin();					
				} catch (Exception e) {
					Services.fileOptions.logError(2, 
							"OK Button Click :", e);
				}
			}

		});
		exitButton.setOnClickListener(this);
		// LinkMovementMethod makes the HTML anchor from buildForgotPasswordLink clickable.
		forgotPasswordLink.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Adjusts the layout for custom apps, comm settings and the security profile. It then reads
	 * loginPurpose from the intent extras and configures the fields for that purpose; with no
	 * extras the field keeps logintypeUserNew. For a new user with remembered credentials it fills
	 * the fields and logs on at once.
	 */
	private void applyLoginPurposeUi() {
		View llErrorFocus = findViewById(R.id.llErrorFocus);
		View rlErrorFocus = findViewById(R.id.rlErrorFocus);
		View sclErrorFocus = findViewById(R.id.scroolErrorFocus);
		
		Bundle bundle = getIntent().getExtras();

		if (AppMain.deviceInfo.isCustomApp()) {
			View logo = findViewById(R.id.ImageView02);
			if (logo != null) {
				logo.setVisibility(View.GONE);
			}
		}

		View comms = findViewById(R.id.communications);
        if(comms != null){
        	comms.setFocusable(false);

			SharedPreferences prefs = PreferenceManager.
					getDefaultSharedPreferences(this);
            if(!MenuFilter.isCommEnabled(prefs))
                comms.setVisibility(View.GONE);
        }

		if(AppMain.appRepository.securityProfile.allowRememberMe) {
			
			if(null != rememberMeBox) {
				rememberMeBox.setVisibility(View.VISIBLE);
				if(AppMain.appRepository.securityProfile.requirePasscode){
					//if passcode is to be entered then remember me will always be set to true.
					rememberMeBox.setChecked(true);
					rememberMeBox.setEnabled(false);
				} else {
					if(RememberMeStore.isRememberMeChecked()) {
						rememberMeBox.setChecked(true);
					}
				}
			}
		}
		
		if (!AppMain.appRepository.securityProfile.recoverCredentialsByEmail && 
				null != forgotPasswordLink) {
			forgotPasswordLink.setVisibility(TextView.GONE); 
		}
		if(FeatureFlags.featureEnabled){
			userIdField.setText("DEMO");
		}
		if(bundle != null) {
			loginPurpose = (LoginPurpose) bundle.getSerializable("loginPurpose");
			// Session unlock: the user ID is fixed to the logged-in user, and the exit, Okta,
			// remember-me and comm controls are disabled or hidden, so only the password can be
			// entered.
			if(loginPurpose == LoginPurpose.logintypeInactivity) {
				
				if(!AppMain.appRepository.isUserLoggedIn()) {
					//something woong, no reason to be here, jusy bail
					finish();
					return;
				}
				
				userIdField.setText(AppMain.appRepository.getCurrentUser().getUserId());
				userIdField.setEnabled(false);	
				userIdField.setFocusable(false); 
				if(rememberMeBox != null){
					rememberMeBox.setVisibility(View.GONE);
				}
				exitButton.setEnabled(false);
				oktaBtn.setEnabled(false);

				sessionLockText.setText(Messages.getString("SessionLocked"));
				View communications = findViewById(R.id.communications);
				if(communications != null){
					communications.setVisibility(View.GONE);
				}

			} else if (loginPurpose == LoginPurpose.logintypeUserNew) {
				LoginSession userAccount = RememberMeStore.loadRememberUser();
				if(userAccount != null) {
					userIdField.setText(userAccount.getUserName());
					passwordField.setText(userAccount.getPassword());

					attemptLogin();
				}
			} else if (loginPurpose == LoginPurpose.logintypeElectronicSignature) {
				// Signature mode: the header text comes from Messages and the user ID label from
				// the session's signaturePrompt, while remember-me and comms are hidden.
				sessionLockText.setText(Messages.getString("SystemFunctionsToolboxItems.Items.ElectronicSignature"));
				userIdLabel.setText(AppMain.appRepository.signaturePrompt);
				if(rememberMeBox != null){
				rememberMeBox.setVisibility(View.GONE);
				}
				View communications = findViewById(R.id.communications);
				if(communications != null){
				communications.setVisibility(View.GONE);
				}
			} 

		} 

		// The three error-focus containers are made unfocusable, and on Android O and later are
		// also excluded from default focus, so initial focus does not land on them.
		if (null != llErrorFocus) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				llErrorFocus.setFocusedByDefault(false);
			}
			llErrorFocus.setFocusable(false);
		}

		if (null != rlErrorFocus) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				rlErrorFocus.setFocusedByDefault(false);
			}
			rlErrorFocus.setFocusable(false);
		}

		if (null != sclErrorFocus) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				sclErrorFocus.setFocusedByDefault(false);
			}
			sclErrorFocus.setFocusable(false);
		}

	}

	/*
		Method for starting biometric authentication.
	 */
	private void startBiometricAuth(){
		//check if device has bio-metric
		BiometricManager biometricManager = BiometricManager.from(this);
		// Accepts weak biometrics or the device credential. The prompt is shown only on
		// BIOMETRIC_SUCCESS; missing or unavailable hardware is logged, and other results, such as
		// none enrolled, fall through silently. createBiometricPrompt must run first, and both
		// callers do so.
		switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK |
				BiometricManager.Authenticators.DEVICE_CREDENTIAL)){
			case BiometricManager.BIOMETRIC_SUCCESS:
				Log.d("MY_APP_TAG", "App can authenticate using biometrics.");
				//start biometric authentication using user's fingerprint or face
				biometricPrompt.authenticate(buildPromptInfo());
				break;
			case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
				Log.e("MY_APP_TAG", "No biometric features available on this device.");
				break;
			case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
				Log.e("MY_APP_TAG", "Biometric features are currently unavailable.");
				break;
		}
	}


	//start GPS monitor - called from onCreate
	private void startGpsIfNeeded() {
		// Location and metrics services start only once a host IP is configured, and only if they
		// are not already running.
		if(!StringUtils.isEmpty(AppMain.appRepository.configStore.getHostIp())) {
			if(!GPSMonitorService.isMonitoring()) {
				final SecurityProfile secprofile = AppMain.appRepository.securityProfile;
				GPSMonitorService.startMonitoring(this, secprofile.locationPollingFrequency, secprofile.locationReportingFrequency);
			}
		}
	}
	
	private void startMetricsIfNeeded() {
		if(!StringUtils.isEmpty(AppMain.appRepository.configStore.getHostIp())) 
		{
			if(!MetricsLoggerService.isRunning()) 
			{
				MetricsLoggerService.initService(AppMain.appRepository.securityProfile.sendMetricsFrequency);
			}
		}
	}

	//stop GPS monitor
	private void stopGpsIfRunning() {

		if(GPSMonitorService.isMonitoring()) {
			GPSMonitorService.stopMonitoring();
		}

	}
	
	/**
	 * Labels are loaded through Messages, and the password field gets a masking transformation.
	 * The forgot-password text is replaced only when a link could be built.
	 */
	private void setLabelTexts() {
		userIdLabel.setText(Messages.getString("EnterUserID"));
		passwordLabel.setText(Messages.getString("EnterPassword"));
		passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		okButton.setText(Messages.getString("OK"));
		exitButton.setText(Messages.getString("Exit"));

		rememberMeBox.setText(Messages.getString("RememberMe"));
		String linkText = buildForgotPasswordLink();
		if (!StringUtils.isEmpty(linkText)) {
			forgotPasswordLink.setText(Html.fromHtml(linkText)); 
		}
	}


	private void resetUnreadCount() {

		// The reset runs in ResetUnreadTask, so the notification check stays off the main thread.
		new ResetUnreadTask().execute(null, null, null);
	}

	private static class ResetUnreadTask extends
	AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Clears the static unread count before checking for notifications again.
			ClientSession.unreadCount = 0;
			new NotificationStore().checkForNotifications();
			return null;
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back sends the whole task to the background instead of finishing the login screen; Menu
		// is consumed by returning true, and other keys return false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
			return true;
		} else
			return keyCode == KeyEvent.KEYCODE_MENU;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Dismisses the shared progress dialog when dh is non-null.
		if (dh != null) {
			ProgressDialogHelper.dismissDialog();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// biometricPrompt is null here only if onCreate did not create it, so the prompt is not
		// shown twice on the first start.
		if(biometricPrompt == null && isFirstLogin() && RememberMeStore.loadRememberUser() == null){
			//For biometric authentication
			createBiometricPrompt();
			startBiometricAuth();
		}

		if(AppMain.sessionTimedOut) {
			finish();
		}
		// Repeats the onCreate check that a session-lock screen has a logged-in user, closing the
		// screen otherwise.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			loginPurpose = (LoginPurpose) bundle.getSerializable("loginPurpose");
			if(loginPurpose == LoginPurpose.logintypeInactivity) {
				if(!AppMain.appRepository.isUserLoggedIn()) {
					//something woong, no reason to be here, jusy bail
					finish();
				}
			}
		}
		doThisOnResume();
		// A comm configuration left pending in ClientSession is offered for confirmation on every
		// resume until Yes or No clears it.
		if(ClientSession.pendingCommConfig != null) {
			applyPendingCommChange();
		}
	}
	
	@Override
	public void onUserInteraction() {

		// Each touch or key resets the inactivity timers; the base method is called only when a
		// monitor exists.
		if (null != AppMain.inactivityMonitor) {
			AppMain.inactivityMonitor.recordActivity();
			super.onUserInteraction();
		} 
	}

	private void applyPendingCommChange() {
		showCommChangeDialog(ClientSession.pendingCommConfig);
	}
	
	@Override
	protected void onDestroy() {
		// The wake lock is released on every destroy. isFinishing is read before super.onDestroy.
		// When the activity is destroyed without finishing, the inactivity monitor is stopped and
		// awaited before finish is called.
		if(AppMain.wakeLock != null && AppMain.wakeLock.isHeld()) {
			AppMain.wakeLock.release();
		}
		final boolean isFinishing = this.isFinishing();

		super.onDestroy();

	    if(!isFinishing) {
	    	if (null != AppMain.inactivityMonitor) {
	    		AppMain.inactivityMonitor.stopMonitor();
	    	}
			//ensure monitor was shut down properly
			while( AppMain.inactivityMonitor != null  && AppMain.inactivityMonitor.isAlive());
	    	finish();
	    }

	}
	
	/**
	 * Platform list filled by obtainPlatform on the login thread and read by
	 * handlePlatformSelection on the main thread.
	 */
	private StringHolder platformHolder = null;
	/**
	 * Created with the activity, so messages sent from host callback threads are handled on the
	 * main thread. Message 3 shows the expired-password dialog, 4 opens passcode entry, and 5
	 * shows the privacy terms with msg.obj as the text.
	 */
	private final Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch(msg.what) {
			case 3: 
				AlertDialog.Builder errorDialogBuilder = ProgressDialogHelper.createDialogBuilder(MCLogin.this);
				errorDialogBuilder.setCancelable(false);
				errorDialogBuilder.setTitle(Messages.getString("ProgramName"));
				errorDialogBuilder.setMessage(Messages.getString("PasswordExpired"));
				errorDialogBuilder.setCancelable(false);
				errorDialogBuilder.setPositiveButton(Messages.getString("OK"),
						new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						// Request 0 routes the change-password result to onActivityResult, which
						// notifies the waiting host thread.
						launchChangePassword(0);
					}
				});
				alertDialog = errorDialogBuilder.create();
				alertDialog.setIcon(R.drawable.dsilogo);
				alertDialog.show();	
				break;
			case 4: //enter passcode
				launchPasscodeEntry(10);
				break;
			case 5:  //Host Response for privacy acknowledgement
				showPrivacyDialog(msg.obj.toString());
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Posts message 3 and blocks on waitLock until onActivityResult for request 0 notifies it. It
	 * must not run on the main thread, because the dialog that releases the wait is shown there.
	 * Example: the user changes the password, the result is RESULT_FIRST_USER, and true is
	 * returned.
	 */
	@Override
	public boolean hostChangePassword() {
		//send handler message
		//wait for UI Thread to Notify
		passwordChangeResult = false;
		Message msg = Message.obtain();
		msg.what = 3;
		msgHandler.sendMessage(msg);
		synchronized (waitLock) {
			try {
				waitLock.wait();
			} catch (Exception e) {}
		}
		return passwordChangeResult;
	}
	
	/**
	 * Same handshake for the privacy terms: message 5 shows the dialog, Accept sets
	 * privacyAccepted while Decline leaves it false, and either button notifies waitLock.
	 */
	@Override
	public boolean hostPrivacySettingAcknowledgement(String retMsg) {
		//send handler message
		//wait for UI Thread to Notify
		privacyAccepted = false;
		Message msg = Message.obtain();
		msg.what = 5;
		msg.obj = retMsg;
		msgHandler.sendMessage(msg);
		synchronized (waitLock) {
			try {
				waitLock.wait();
			} catch (Exception e) {}
		}
		return privacyAccepted;
	}
	
	/**
	 * Entry point for the OK button, the Enter key, biometric success, the retry dialog and the
	 * remembered-user auto login. An empty user ID shows a message. No network shows the retry
	 * dialog unless the user has already chosen to continue. Otherwise the branch follows
	 * loginPurpose.
	 */
	private void attemptLogin() {
		ClientSession cs;
		ConnectivityManager cm;
		NetworkInfo netInfo;
		boolean isConnected = false;
		String tempBuf;

		cm = (ConnectivityManager)getSystemService (Context.CONNECTIVITY_SERVICE);
		netInfo = cm.getActiveNetworkInfo();
		isConnected = (netInfo != null && netInfo.isConnected());

		// Only the user ID is required here; an empty password is passed on to the host or to the
		// local comparison.
		if (userIdField.getText().toString().length() <= 0) {
			tempBuf = Messages.getString("UserIDRequired");
			runShowMessage(tempBuf, Messages.getString("ProgramName"));

		} else if (!isConnected && skipNetworkCheck == 0) {

			// After this dialog's OK, skipNetworkCheck becomes 1, so that attempt and all later
			// ones skip the connectivity check.
			showRetryDialog(Messages.getString("ProgramName"), Messages.getString("InternetConnectionIsRequired"));

		} else {
			cs = AppMain.appRepository;
			if(loginPurpose == LoginPurpose.logintypeInactivity) {
				//check field contents against password
				String pw = passwordField.getText().toString();
				// Session unlock compares the typed text with the current user's stored password
				// without contacting the host. On a match the screen finishes, and a fresh
				// inactivity monitor starts with the profile timeouts.
				boolean valid = pw.equals(AppMain.appRepository.getCurrentUser().password) ? true : false;
				if(valid) {
					if(null != dh) {
						ProgressDialogHelper.dismissDialog();
					}
					//okay back to caller
					finish();
					if(null != AppMain.inactivityMonitor) {
						AppMain.inactivityMonitor.stopMonitor();
					}

					//ensure monitor was shut down properly
					while( AppMain.inactivityMonitor != null && AppMain.inactivityMonitor.isAlive() );
					AppMain.inactivityMonitor = new InactivityMonitor();
					AppMain.inactivityMonitor.setLockTimeoutSeconds(Long.valueOf(AppMain.appRepository.securityProfile.deviceInactivitySeconds));
					AppMain.inactivityMonitor.setLogoffTimeoutSeconds(Long.valueOf(AppMain.appRepository.securityProfile.sessionInactivitySeconds));
					AppMain.inactivityMonitor.start();
				} else {
					runShowMessage(Messages.getString("LoginInvalid"), Messages.getString("ProgramName"));
				}

			} else if (loginPurpose == LoginPurpose.logintypeElectronicSignature) {
				//check field contents against password
				showProgressDialog(Messages.getString("LoggingOn"));
				// Signature verification runs on its own thread. A failure shows the message on
				// the main thread. Success marks the signature accepted, stores the typed user ID
				// as its value, and finishes with RESULT_OK.
				Thread validateLogin = new Thread(new Runnable() {
					public void run() {
						ClientSession cs;

						boolean esValid = AppMain.appRepository.verifySignature(userIdField.getText().toString(), 
								passwordField.getText().toString());

						if(!esValid) {
							runOnUiThread(new Runnable() {
								public void run() {
									runShowMessage(Messages.getString("LoginInvalid"), Messages.getString("ProgramName"));
								}
							});
						} else {
							cs = AppMain.appRepository;
							cs.signatureAccepted = true;
							cs.signatureValue = userIdField.getText().toString();
							Intent intent = getIntent();
							setResult(RESULT_OK, intent);
							if(null != dh) {
								ProgressDialogHelper.dismissDialog();
							}
							finish();
							
						}
					}
				});
				validateLogin.start();
			} else if(loginPurpose == LoginPurpose.logintypeUserNew) {
				try {
					// cs is null only when no session exists; the screen then shows an error and
					// closes.
					if (cs == null) {
						showErrorDialog(Messages.getString("ProgramName"), "Session object creation failed");
						finish();
						return;
					}
					String hostURL = cs.configStore.getHostIp();
					int hostPort = cs.configStore.getHostPort();
					if ((hostURL == null) || hostURL.length() == 0 ||
						hostURL.equals("0.0.0.0") || hostPort == 0) {
							showErrorDialog(Messages.getString("ProgramName"), Messages.getString("InvalidIPorPort"));
					} else {
						createDialogHandler();
						showProgressDialog(Messages.getString("LoggingOn"));
						
						// A login thread that is still running is stopped before a new one
						// replaces it; if stopping throws, the code pauses 10 ms and continues.
						if ((loginThread != null) && loginThread.isAlive()) {
							try {
								loginThread.stopThread();
							} catch (Exception e) {
								Thread.sleep(10);
								//just in case...
							}
						}

						loginThread = new CommandThread(new Runnable() {
							public void run() {
								// The thread saves the session's busy flag, clears pendingUser and
								// pendingPassword, logs on, restores busy, and posts the result to
								// the main thread; the debug values are logged after the post.
								errorMessage = new StringBuilder();
								boolean currentlyBusy = AppMain.appRepository.busy;
								AppMain.appRepository.busy = true;
								AppMain.appRepository.pendingUser = "";
								AppMain.appRepository.pendingPassword =  "";
								logonResult = logon();
								AppMain.appRepository.busy = currentlyBusy;
								mainHandler.post(logonResultRunnable);
								if(AppMain.appRepository.getCurrentUser() != null) {
									DebugHelper.logDebug("userId", AppMain.appRepository.getCurrentUser().getUserId());
								}

								DebugHelper.logDebug("hostIP", AppMain.appRepository.configStore.getHostIp());

								DebugHelper.logDebug("hostPort", Integer.toString(AppMain.appRepository.configStore.getHostPort()));

								DebugHelper.logDebug("commTimeout", Integer.toString(AppMain.appRepository.configStore.getCommTimeOut()));

								DebugHelper.logDebug("hostHttpPort", Integer.toString(AppMain.appRepository.configStore.getHostHttpPort()));

							}
						});
						// Target and form tie the thread to this screen and the session before it
						// is registered with the session and started.
						loginThread.setTarget(MCLogin.this);
						loginThread.setForm(cs);
						cs.setCommandThread(loginThread);
						loginThread.start();
					}
				} catch(Exception e){
					
				}				
			} 

		}
	}

	/**
	 * Defaults to a new-user login when the intent carries no loginPurpose extra.
	 */
	private LoginPurpose loginPurpose = LoginPurpose.logintypeUserNew;

	/**
	 * 0 keeps the connectivity check on; the retry dialog sets it to 1.
	 */
	private int skipNetworkCheck = 0;

	/**
	 * Monitor shared by the host callbacks that wait and the main-thread code that notifies them.
	 */
	private final Object waitLock = new Object();

	/**
	 * Runs on the CommandThread started by startLoginThread. It asks the host for platform data
	 * for the current user, or an empty user ID when none is set, with Android as the type. It
	 * then posts handlePlatformSelection to the main thread, even when no session exists.
	 */
	private void logonBackground() {

		ClientSession cs = AppMain.appRepository;
		if(cs != null) {
			String user = "";


			if(cs.getCurrentUser() != null) {
				user = cs.getCurrentUser().getUserId();
			}

			platformHolder = new StringHolder();
			errorMessage = new StringBuilder();
			platformStatus = ServerStatus.ClientProcessError;
			platformStatus = cs.obtainPlatform(
					user, 
					"Android", 
					platformHolder, errorMessage);
		}
		mainHandler.post(platformRunnable);
	}

	/**
	 * A rejected status or PlatformNotExist shows an error and stops. An empty list means the host
	 * needs no platform, so login completes. Otherwise a saved platform ID is matched
	 * case-insensitively against the host, then against its children, falling back to the host.
	 * With no saved ID, a host without children is chosen directly, and a host with children opens
	 * PlatformConfig under request 3.
	 */
	private void handlePlatformSelection() {
		ClientSession cs = AppMain.appRepository;
		if ((StatusMessages.getStatusCategory(platformStatus) == StatusCategory.Rejected) || 
				(platformStatus == ServerStatus.PlatformNotExist)) {
			showErrorDialog(Messages.getString("ProgramName"), "NoPlatformData");
		} else {
			String platformList = platformHolder.value;
			if(StringUtils.isEmpty(platformList)) {
				//get out, platform configuration not required by host
				completeLogin();					
			} else {
				Platform host = Platform.parse(platformList);
				
				if(!StringUtils.isEmpty(cs.configStore.getPlatformId())) {
					Platform platform = null;
					
					// Example: saved ID b and host A with children B and C. The host name differs,
					// the loop finds B, and B's detail and category are applied. With saved ID D
					// nothing matches, so the ID is reset to A.
					if(!cs.configStore.getPlatformId().equalsIgnoreCase(host.getName())) {
						Platform[] platforms = host.getChildren();
						for(int ndx = 0; ndx < platforms.length; ndx++) {
							if(cs.configStore.getPlatformId().equalsIgnoreCase(platforms[ndx].getName())) {
								platform = platforms[ndx];
								break;
							}
						}						
					} else {
						platform = host;
					}
					if(platform == null) {
						//no match, reset to host
						cs.configStore.setPlatformId(host.getName());
						platform = host;
					}
					//apply values to config
					applyPlatform(platform);
					completeLogin();
				} else {
					//no previous selection, if no children, select host
					if(!host.hasChildren()) {
						//just choose the host, no children to chose from
						if(host.getName().length() > 0) {
							AppMain.appRepository.configStore.setPlatformId(host.getName());
							AppMain.appRepository.client.setPlatformId(host.getName());
							
							applyPlatform(host);
						}

						completeLogin();
					} else {
						Intent intent = new Intent(MCLogin.this, PlatformConfig.class);
						intent.putExtra("PLATFORMS", platformList);
						startActivityForResult(intent, 3);
					}
				}
			}
		}
	}	
	
	/**
	 * Stores the chosen platform's detail and category and saves the config; any change to the
	 * platform ID is made by the caller.
	 */
	private void applyPlatform(Platform platform) {
		AppMain.appRepository.configStore.setPlatformDetail(platform.getDetail());
		AppMain.appRepository.configStore.setPlatformCategory(platform.getCategory());
		AppMain.appRepository.configStore.save();
	}

	/**
	 * Wakes the thread blocked in hostPrivacySettingAcknowledgement; both privacy dialog buttons
	 * call it.
	 */
	private void notifyPrivacyWaiter() {
		synchronized (waitLock) {
			try {
				waitLock.notifyAll();
			} catch (Exception e) {
				Log.e("MCLogin", "Error in releasing Sync Object", e);
			}
		}
	}
	
	/**
	 * Like showErrorDialog, but OK sets skipNetworkCheck and retries at once without the
	 * connectivity check.
	 */
	private void showRetryDialog(String title, String msg) {
		AlertDialog.Builder errorDialogBuilder = ProgressDialogHelper.createDialogBuilder(this);
		errorDialogBuilder.setCancelable(false);
		errorDialogBuilder.setTitle(title);
		errorDialogBuilder.setMessage(msg);
		errorDialogBuilder.setCancelable(false);
		errorDialogBuilder.setPositiveButton(Messages.getString("OK"),
				new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				skipNetworkCheck = 1;
				attemptLogin();
			}
		});
		alertDialog = errorDialogBuilder.create();
		alertDialog.setIcon(R.drawable.dsilogo);
		alertDialog.show();
	}	
	
	/**
	 * Modal notice whose OK button only closes it.
	 */
	private void showErrorDialog(String title, String msg) {
		AlertDialog.Builder errorDialogBuilder = ProgressDialogHelper.createDialogBuilder(this);
		errorDialogBuilder.setCancelable(false);
		errorDialogBuilder.setTitle(title);
		errorDialogBuilder.setMessage(msg);
		errorDialogBuilder.setCancelable(false);
		errorDialogBuilder.setPositiveButton(Messages.getString("OK"),
				new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
			}
		});
		alertDialog = errorDialogBuilder.create();
		alertDialog.setIcon(R.drawable.dsilogo);
		alertDialog.show();
	}
	
	/**
	 * The dialog cannot be cancelled by back or outside taps, so the waiting host thread is
	 * released only by Accept or Decline.
	 */
	private void showPrivacyDialog(String termUrl) {
		AlertDialog.Builder errorDialogBuilder = ProgressDialogHelper.createDialogBuilder(this);
		errorDialogBuilder.setCancelable(false);
		errorDialogBuilder.setTitle(Messages.getString("PrivacyTermsText"));
		errorDialogBuilder.setMessage(termUrl);
		errorDialogBuilder.setCancelable(false);
		errorDialogBuilder.setNegativeButton(Messages.getString("DeclineText"),
				new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
				notifyPrivacyWaiter();
			}
		});
		errorDialogBuilder.setPositiveButton(Messages.getString("AcceptText"), 
				new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				privacyAccepted = true;
				notifyPrivacyWaiter();
			}
		});
		alertDialog = errorDialogBuilder.create();
		alertDialog.show();
	}

	/** Starts the change password activity on the provided request code.
	 * 
	 * @param requestCode
	 * 	Request code to watch for on response
	 */
	public void launchChangePassword(final int requestCode) {
		// Passes the current user ID, device name and stored password, with PASSWORD_EXPIRED set
		// to true for both the host-driven case and the expired-user case.
		Intent intent = new Intent(MCLogin.this, ChangePassword.class);
		intent.putExtra("USER_ID", AppMain.appRepository.getCurrentUser().getUserId());
		intent.putExtra("DEVICE_NAME", AppMain.appRepository.configStore.getDeviceName());
		intent.putExtra("USER_PW", AppMain.appRepository.getCurrentUser().password);
		intent.putExtra("HANDLE_TERM", false);
		intent.putExtra("PASSWORD_EXPIRED", true);
		startActivityForResult(intent,requestCode);
		overridePendingTransition(R.layout.translucent_enter,
				R.layout.translucent_exit);
	}

	/** Asks whether the comm settings changed before login should be applied, and applies
	 * them when the user selects Yes.
	 *
	 */
	public void showCommChangeDialog(final AppListEntry selectedConfig) {
		AlertDialog.Builder errorDialogBuilder = ProgressDialogHelper.createDialogBuilder(this);
		errorDialogBuilder.setCancelable(false);
		errorDialogBuilder.setTitle(Messages.getString("ProgramName"));
		String tempBuf = Messages.getString("CommSettingChangedBeforeLogin");
		errorDialogBuilder.setMessage(tempBuf);
		errorDialogBuilder.setCancelable(false);
		errorDialogBuilder.setPositiveButton(Messages.getString("Yes"),
				new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				// Yes resets stored state before copying the selected entry into the config store
				// and saving it; both buttons clear pendingCommConfig, so onResume stops asking.
				FileStorage.resetState(true);
				ClientSession.pendingCommConfig = null;
				dialog.cancel();
				selectedConfig.setSelected(true);
				selectedConfig.copyInto(AppMain.appRepository.configStore);
				AppMain.appRepository.configStore.save();
			}
		});
		errorDialogBuilder.setNegativeButton(Messages.getString("No"),
				new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
				ClientSession.pendingCommConfig = null;
			}
		});
		errorDialogBuilder.create().show();
	}
	
	private void launchPasscodeEntry(int requestCode) {
		Intent intent = new Intent(MCLogin.this, PasscodeEntry.class);
		// Any code other than 10 opens the screen in re-enter mode, so 10 asks for a new passcode
		// and 11 for its confirmation.
		boolean launchReenter = requestCode != 10;
		intent.putExtra("launchAsReEnter", launchReenter);
		startActivityForResult(intent,requestCode);
		overridePendingTransition(R.layout.translucent_enter,
				R.layout.translucent_exit);
	}

}
