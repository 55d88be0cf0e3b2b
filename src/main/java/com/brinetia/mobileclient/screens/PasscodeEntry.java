package com.brinetia.mobileclient.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import app.marker.Messages;
import app.device.InactivityMonitor;
import app.device.RememberMeStore;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;

/**
 * Four-digit passcode screen. Without CHECKPIN it returns the typed code under "PASSCODE". With
 * CHECKPIN it verifies the code against RememberMeStore. Digits go into a hidden EditText, and the
 * four TextViews show only asterisks.
 */
public class PasscodeEntry extends
		AppCompatActivity {

	private static int loginMenuId = 1;
	private int[] passCodeIds = { R.id.passCode1,
			R.id.passCode2, R.id.passCode3,
			R.id.passCode4 };
	private TextView[] passCodeViews = new TextView[passCodeIds.length];
	/**
	 * Number of asterisks shown, 0 to 4. The TextWatcher and the DEL handling in onKeyUp keep it
	 * in step with the hidden field.
	 */
	private int digitCount = 0;
	private EditText passCodeInput = null;
	private boolean checkPin = false;

	private boolean lockedOut = false;

	private int failedAttempts = 0;

	private void resetInput() {
		digitCount = 0;
		passCodeInput.setText(null);
		for (TextView textView : passCodeViews) {
			textView.setText(null);
		}

	}

	private void initViews() {
		for (int i = 0; i < passCodeIds.length; i++) {
			passCodeViews[i] = findViewById(passCodeIds[i]);
			passCodeViews[i].setEnabled(true);
			passCodeViews[i].setBackgroundColor(Color.WHITE);
			passCodeViews[i].setTextColor(Color.BLACK);
		}

		// if this is a "re-enter", update the title
		// text appropriately
		Bundle extras = getIntent()
				.getExtras();
		if (extras != null) {
			boolean reenter = extras.getBoolean(
					"launchAsReEnter", false);
			((TextView) findViewById(R.id.enterPassCode))
					.setText(Messages
							.getText(reenter ? "ReEnterPasscode"
									: "EnterPasscode"));
		}

	}

	private void startInactivityMonitor() {

		// A new monitor is created only when none exists, so repeated calls never start a second
		// one.
		if (AppMain.inactivityMonitor == null) {

			// create the activity monitor
			// object to monitor the lockout and
			// login timeouts
			AppMain.inactivityMonitor = new InactivityMonitor();

			// set the lockout and logoff
			// timeouts
			AppMain.inactivityMonitor
					.setLockTimeoutSeconds(Long
							.valueOf(AppMain.appRepository.securityProfile.deviceInactivitySeconds));
			AppMain.inactivityMonitor
					.setLogoffTimeoutSeconds(Long
							.valueOf(AppMain.appRepository.securityProfile.sessionInactivitySeconds));

			// start the activity monitor
			AppMain.inactivityMonitor.start();

		}

	}

	private void stopInactivityMonitor() {

		if (AppMain.inactivityMonitor != null) {
			AppMain.inactivityMonitor
					.stopMonitor();
			// Cleared so that startInactivityMonitor builds a fresh monitor next time.
			AppMain.inactivityMonitor = null;
		}

	}

	/**
	 * On success, goes to login if the intent carries "loginPurpose", otherwise returns verified.
	 * On failure, shows the retry message and clears the digits.
	 */
	private void verifyPasscode(String passCode) {

		// check the passcode
		if (RememberMeStore.isValidPasscode(passCode)) {

			Bundle extras = getIntent().getExtras();

			if (extras != null
					&& extras.containsKey(
							"loginPurpose"))
				launchLogin(MCLogin.LoginPurpose.logintypeUserNew);
			else
				finishWithResult(true);

		} else {
			// wrong passcode try again

			if (failedAttempts == 3) {

				// Reached on the fourth wrong entry: failedAttempts is checked before it is
				// incremented, so it reads 0, 1, 2, then 3.
				if (!AppMain.appRepository
						.hostIsBusy()) {

					// if not in the midst of an
					// application, revoke
					// the PIN
					// otherwise, the activity
					// will simply finish and
					// return
					// to the application
					// underneath
					RememberMeStore.clearPasscode();

					launchLogin(MCLogin.LoginPurpose.logintypeUserNew);

				} else {

					// if locked out, jump to the
					// login screen; otherwise, the
					// activity will simply finish
					// and return to the application
					// underneath
					if (lockedOut)
						launchLogin(MCLogin.LoginPurpose.logintypeInactivity);
					else
						finishWithResult(false);

				}

			}

			findViewById(R.id.errMsgLayout)
					.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.errMsg))
					.setText(Messages
							.getText("TryAgain"));

			// reset the textview display
			resetInput();

			// Incremented after the check above.
			failedAttempts++;

		}

	}

	@Override
	protected void onCreate(
			Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.pincode);

		// set the textview references
		initViews();

		// set flag to check passcode, if so requested
		Bundle extras = getIntent()
				.getExtras();
		// LOCKEDOUT is read only when CHECKPIN is set.
		if (extras != null
				&& extras
						.getBoolean("CHECKPIN")) {

			checkPin = true;
			if (extras
					.getBoolean("LOCKEDOUT"))
				lockedOut = true;

			// stop monitoring Inactivity;
			// restart only if login is verified
			stopInactivityMonitor();

		}

		// Back on key-up is consumed before the IME sees it, so it cannot dismiss the keyboard
		// from this field.
		passCodeInput = new AppCompatEditText(this) {

			@Override
			public boolean onKeyPreIme(
					int keyCode,
					KeyEvent event) {

				// If key is Back
				if ((keyCode == KeyEvent.KEYCODE_BACK)
						&& (event.getAction() == KeyEvent.ACTION_UP)) {
					// do nothing
					return true;
				}

				return super.onKeyPreIme(
						keyCode, event);
			}

		};

		// set the length filter for this EditText
		// object... must be 4 chars
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(
				4);
		passCodeInput.setFilters(filterArray);

		passCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		RelativeLayout rl = findViewById(R.id.pinCode);

		// At 1 by 1 px the field is effectively invisible but can still take focus and keyboard
		// input.
		rl.addView(passCodeInput,
				new RelativeLayout.LayoutParams(
						1, 1));

		passCodeInput.requestFocus();

		passCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(
					TextView v,
					int actionId,
					KeyEvent event) {
				// Enter and Done are consumed. Verification happens only when the fourth digit
				// arrives.
				if ((event != null && (event
						.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| (actionId == EditorInfo.IME_ACTION_DONE))
					return true;

				return false;
			}
		});

		passCodeInput.addTextChangedListener(new TextWatcher() {

			// Set by onTextChanged when text was removed, so afterTextChanged does not add an
			// asterisk for a deletion.
			boolean ignoreChange = false;

			@Override
			public void afterTextChanged(
					Editable s) {

				// digitCount < 4 keeps the index within passCodeViews, 0 to 3.
				if (digitCount < 4 && !ignoreChange) {
					passCodeViews[digitCount].setText("*");
					digitCount++;

					if (s.length() == 4)

					{
						if (checkPin) {
							verifyPasscode(
									passCodeInput.getText().toString());
						} else {
							// set the passcode and
							// return the result
							Intent intent = new Intent();
							intent.putExtra("PASSCODE",
									passCodeInput.getText()
											.toString());
							setResult(
									Activity.RESULT_FIRST_USER,
									intent);
							finish();
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(
					CharSequence s,
					int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(
					CharSequence s,
					int start, int before,
					int count) {

				// Text longer than start means characters were inserted. Otherwise it was a
				// deletion: "12" to "1" gives start 1 and length 1, so the change is ignored. The
				// cursor is moved to the end so the next digit appends.
				if (s.length() > start)
					ignoreChange = false;
				else {
					ignoreChange = true;
					passCodeInput.setSelection(s.length());
				}

			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(
			android.view.Menu menu) {

		// The login menu exists only while checking a passcode.
		if (checkPin) {
			menu.add(0, loginMenuId, 0,
					Messages.getText("LoginMenu"))
					.setTitle(
							Messages.getText("LoginMenu"));
			return true;
		} else
			return false;

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onKeyUp(int keyCode,
			KeyEvent event) {

		// digitCount > 0 keeps the index from going below 0.
		if (keyCode == KeyEvent.KEYCODE_DEL
				&& digitCount > 0) {
			digitCount--;
			try {
				passCodeViews[digitCount].setText(null);
			} catch (Exception e) {
				System.out
						.println("Exception occured ----"
								+ e);
			}
		} else if (keyCode == KeyEvent.KEYCODE_ENTER
				&& event.getAction() == KeyEvent.ACTION_UP) {
			// Enter on key-up reopens the soft keyboard.
			InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.showSoftInput(passCodeInput,
					InputMethodManager.SHOW_IMPLICIT);

		}
		return super.onKeyUp(keyCode,
				event);
	}

	@Override
	public boolean onOptionsItemSelected(
			android.view.MenuItem item) {

		if (item.getItemId() == loginMenuId) {

			// log out
			if (!AppMain.appRepository
					.hostIsBusy()) {

				// if not in the midst of an
				// application, revoke
				// the PIN
				// otherwise, the activity will
				// simply finish and return to
				// the application underneath
				RememberMeStore.clearPasscode();

				launchLogin(MCLogin.LoginPurpose.logintypeUserNew);

			} else {

				// if locked out, jump to the
				// login screen; otherwise, the
				// activity will simply finish
				// and return to the application
				// underneath
				if (lockedOut)
					launchLogin(MCLogin.LoginPurpose.logintypeInactivity);
				else
					finishWithResult(false);

			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	/**
	 * Returns "verified" with RESULT_FIRST_USER. The exit animation is set after finish. The
	 * inactivity monitor restarts only on success.
	 */
	private void finishWithResult(
			boolean verified) {

		Intent intent = new Intent();
		intent.putExtra(
				"verified", verified);
		setResult(
				Activity.RESULT_FIRST_USER,
				intent);
		finish();

		overridePendingTransition(
				R.layout.translucent_enter,
				R.layout.translucent_exit);

		// restart the inactivity monitor
		// once the passcode is verified
		if (verified)
			startInactivityMonitor();

	}

	/**
	 * Opens MCLogin with the given purpose and finishes, so this screen is not returned to.
	 */
	private void launchLogin(
			MCLogin.LoginPurpose loginType) {

		Intent loginIntent = new Intent(this,
				MCLogin.class);
		loginIntent.putExtra("loginPurpose",
				loginType);
		startActivity(loginIntent);

		finish();
		overridePendingTransition(
				R.layout.translucent_enter,
				R.layout.translucent_exit);

	}

}
