/*
 * Lets the user view and edit communication settings: device name, host, TCP and HTTP ports, long
 * and short timeouts, and the comm-active, HTTPS and platform-metrics flags. onCreate binds the
 * views, sets localized labels and fills the fields from a newly built AppListEntry, falling back
 * to fixed defaults for empty values. The OK button validates the fields in order and then,
 * depending on the stored host and on what changed, saves into AppMain.appRepository.configStore
 * or returns the collected AppListEntry to the caller with result code 9. The clear-cache button
 * picks one of two confirmation dialogs by comparing the form against a default AppListEntry.
 */
package com.brinetia.mobileclient.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.cache.list.AppListEntry;
import app.login.ClientSession;
import app.marker.Messages;
import app.scanner.FileStorage;
import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.honeywell.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Locale;

public class CommConfigScreen extends MCActivity {

	/**
	 * Holds the "startActivity" extra read in onCreate. The changed-settings confirmation compares
	 * it with "TCLogin" to choose between saving here with RESULT_OK and handing the config back
	 * with result 9.
	 */
	private String launchSource = null;

	private TextView versionText;
	private EditText deviceNameInput, hostInput, portInput, httpPortInput, commTimeoutInput, shortTimeoutInput;
	private CheckBox commActiveCheckBox, logMetricsCheckBox, httpsCheckBox;
	private TextView deviceNameLabel, hostLabel, portLabel, httpPortLabel, commTimeoutLabel, shortTimeoutLabel;
	private FloatingActionButton tracingButton;
	private Button okButton, cancelButton;
	private LinearLayout clearCacheLayout;
	/**
	 * Holds the device name as shown right after onCreate fills the field. isConfigChanged
	 * compares the trimmed current name against it.
	 */
	private String originalDeviceName;

	/**
	 * Upper-cases inserted text with Locale.US. Returning null accepts the source unchanged, so a
	 * replacement is built only when some character is lowercase. For example, typing "ab1" is
	 * stored as "AB1".
	 */
	InputFilter uppercaseFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
								   Spanned dest, int dstart, int dend) {
			boolean containsLowerCase = false;
			for (int i = start; i < end; i++) {
				if (Character.isLowerCase(source.charAt(i))) {
					containsLowerCase = true;
					break;
				}
			}
			if (!containsLowerCase) {
				return null;
			}
			String v = "";
			char[] chars = new char[end - start];
			TextUtils.getChars(source, start, end, chars, 0);
			v = new String(chars);
			v = v.toUpperCase(Locale.US);
			// Carries any spans of the inserted text over onto the upper-cased replacement.
			if (source instanceof Spanned) {
				SpannableString sp = new SpannableString(v);
				TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
				return sp;
			} else {
				return v;
			}
		}
	};

	/**
	 * Used when the form matches a default AppListEntry. When a user is logged in, Yes hands the
	 * collected config back with result 9 instead of clearing here. Otherwise Yes resets
	 * FileStorage locally and hides the clear row. Both paths close the screen and re-register the
	 * client listener with the license mode.
	 */
	private void showClearCacheDialog() {
		AlertDialog.Builder talertbox = ProgressDialogHelper.createDialogBuilder(CommConfigScreen.this);
		talertbox.setCancelable(false);
		talertbox.setTitle(Messages.getMessage("ProgramName"));
		if (AppMain.appRepository.isUserLoggedIn()) {
			talertbox.setMessage(Messages.getMessage("CommClearLocalFiles"));
		} else {
			talertbox.setMessage(Messages.getMessage("CommClearLocalFilesBeforeLogin"));
		}
		talertbox.setPositiveButton(Messages.getMessage("Yes"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.cancel();
					if (AppMain.appRepository.isUserLoggedIn()) {
						Intent returnData = new Intent();
						returnData.putExtra("COMM_CONFIG", collectCommConfig());
						setResult(9, returnData);
					} else {
						FileStorage.resetState(true);
						clearCacheLayout.setVisibility(View.GONE);
					}
					finish();
					playExitTransition();
					Services.client.setListener(AppMain.appRepository.configStore.getDeviceLicenseMode());
				} catch(Exception ex) {
					Toast.makeText(CommConfigScreen.this, "Error is clearing files", Toast.LENGTH_SHORT).show();
					Services.fileOptions.logError(1, "Error in Clearing Local Files", ex);
				}
				dialog.cancel();
			}
		});
		talertbox.setNegativeButton(Messages.getMessage("No"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		final AlertDialog alert = talertbox.create();
		alert.show();
	}

	/**
	 * Used when the form differs from a default AppListEntry. Yes passes the form values back
	 * (logged in) or resets storage and saves them (not logged in). No passes an empty
	 * AppListEntry instead of the form values (logged in) or resets without saving (not logged
	 * in). Cancel only closes the dialog.
	 */
	private void showSaveAndClearDialog() {
		AlertDialog.Builder talertbox = ProgressDialogHelper.createDialogBuilder(CommConfigScreen.this);
		talertbox.setCancelable(false);
		talertbox.setTitle(Messages.getMessage("ProgramName"));
		if (AppMain.appRepository.isUserLoggedIn()) {
			talertbox.setMessage(Messages.getMessage("CommConfirmSaveAndClearLocalFilesLoggedIn"));
		} else {
			talertbox.setMessage(Messages.getMessage("CommConfirmSaveAndClearLocalFilesNotLoggedIn"));
		}
		talertbox.setPositiveButton(Messages.getMessage("Yes"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (AppMain.appRepository.isUserLoggedIn()) {
					Intent returnData = new Intent();
					returnData.putExtra("COMM_CONFIG", collectCommConfig());
					setResult(9, returnData);
				} else {
					// The reset runs before saveConfig, which calls FileStorage.ensureDirectories
					// before persisting the new settings.
					FileStorage.resetState(true);
					saveConfig();
					clearCacheLayout.setVisibility(View.GONE);
				}
				finish();
				playExitTransition();
				Services.client.setListener(AppMain.appRepository.configStore.getDeviceLicenseMode());
			}
		});
		talertbox.setNegativeButton(Messages.getMessage("No"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (AppMain.appRepository.isUserLoggedIn()) {
					Intent returnData = new Intent();
					returnData.putExtra("COMM_CONFIG", new AppListEntry());
					setResult(9, returnData);
				} else {
					FileStorage.resetState(true);
					clearCacheLayout.setVisibility(View.GONE);
				}
				finish();
				playExitTransition();
				Services.client.setListener(AppMain.appRepository.configStore.getDeviceLicenseMode());
			}
		});
		talertbox.setNeutralButton(Messages.getMessage("Cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		final AlertDialog alert = talertbox.create();
		alert.show();

	}

	/**
	 * Maps the form onto AppListEntry's generic fields: name holds the device name, packageName
	 * the host, versionMajor the port, versionMinor the HTTP port, buildVersion the long timeout
	 * and patchVersion the short timeout. visible holds comm active and enabled holds HTTPS.
	 * onCreate reads the same fields back in this mapping. The log-metrics checkbox is not
	 * included.
	 */
	private AppListEntry collectCommConfig() {
		AppListEntry configRecord = new AppListEntry();
		configRecord.setName(deviceNameInput.getText().toString());
		configRecord.setVersionMajor(portInput.getText().toString());
		configRecord.setVersionMinor(httpPortInput.getText().toString());
		configRecord.setPackageName(hostInput.getText().toString());
		configRecord.setBuildVersion(commTimeoutInput.getText().toString());
		configRecord.setPatchVersion(shortTimeoutInput.getText().toString());
		configRecord.setVisible(commActiveCheckBox.isChecked());
		configRecord.setEnabled(httpsCheckBox.isChecked());
		return configRecord;
	}

	/**
	 * Must run after setContentView. It also hides the clear-cache row when configStore has no
	 * environment, and hides the tracing button while a user is logged in.
	 */
	private void bindViews() {
		deviceNameInput = findViewById(R.id.editTextCommConfigDeviceName);
		hostInput = findViewById(R.id.editTextCommConfigHostTCPIP);
		portInput = findViewById(R.id.editTextCommConfigPort);
		httpPortInput = findViewById(R.id.editTextCommConfigHttpPort);
		commActiveCheckBox = findViewById(R.id.checkBoxCommConfigCommActive);
		logMetricsCheckBox = findViewById(R.id.checkBoxLogPlatformMetrics);
		commTimeoutInput = findViewById(R.id.editTextCommConfigCommTimeOut);
		shortTimeoutInput = findViewById(R.id.editTextCommConfigCommTimeOutShort);
		okButton = findViewById(R.id.buttonCommConfigOK);
		cancelButton = findViewById(R.id.buttonCommConfigCancel);
		httpsCheckBox = findViewById(R.id.checkBoxCommConfigHttpsActive);
		deviceNameLabel = findViewById(R.id.textViewCommConfigLableDeviceName);
		hostLabel = findViewById(R.id.textViewCommConfigLableHostTCPIP);
		portLabel = findViewById(R.id.textViewCommConfigLablePort);
		httpPortLabel = findViewById(R.id.textViewCommConfigLableHttpPort);
		commTimeoutLabel = findViewById(R.id.textViewCommConfigLableCommTimeOut);
		shortTimeoutLabel = findViewById(R.id.textViewCommConfigLableCommTimeOutShort);
		clearCacheLayout = findViewById(R.id.clear_cache_button);
		if(StringUtils.isEmpty(AppMain.appRepository.configStore.getEnvironment())) {
			clearCacheLayout.setVisibility(View.GONE);
		} else {
			clearCacheLayout.setVisibility(View.VISIBLE);
		}
		versionText = findViewById(R.id.mcversionText);
		tracingButton = findViewById(R.id.buttonLaunchTracing);
		if(AppMain.appRepository.isUserLoggedIn()){
			tracingButton.hide();
		}
	}

	/**
	 * Compares only the trimmed device name, the host and the TCP port against their stored
	 * values. The HTTP port, timeouts and checkboxes do not count as changes. Port text that fails
	 * to parse keeps the stored port, so it compares as unchanged.
	 */
	private boolean isConfigChanged() {
		boolean changed = false;

		String deviceName = deviceNameInput.getText().toString().trim();
		if (!originalDeviceName.equals(deviceName)) {
			changed = true;
		}

		if (!AppMain.appRepository.configStore.getHostIp().equals(hostInput.getText().toString()))
			changed = true;
		int port = AppMain.appRepository.configStore.getHostPort();
		try {
			port = Integer.parseInt(portInput.getText().toString());
		} catch (Exception e) {
		}
		if (AppMain.appRepository.configStore.getHostPort() != port)
			changed = true;

		return changed;
	}

	private void setLabelTexts() {
		deviceNameLabel.setText(Messages.getMessage("DeviceID"));
		hostLabel.setText(Messages.getMessage("HostTCPIPAddress"));
		portLabel.setText(Messages.getMessage("Port"));
		httpPortLabel.setText(Messages.getMessage("PortHttp"));
		httpsCheckBox.setText(Messages.getMessage("HttpsActive"));
		commTimeoutLabel.setText(Messages.getMessage("CommTimeOut"));
		shortTimeoutLabel.setText(Messages.getMessage("CommShortTimeOut"));
		commActiveCheckBox.setText(Messages.getMessage("CommActive"));
		logMetricsCheckBox.setText(Messages.getMessage("CommLogPlatformMetrics"));
		okButton.setText(Messages.getMessage("OK"));
		cancelButton.setText(Messages.getMessage("Cancel"));
	}

	/**
	 * OK and Cancel share this listener. Cancel returns RESULT_CANCELED without saving anything.
	 */
	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == okButton) {
				onOkClicked();
			} else if (v == cancelButton) {
				setResult(RESULT_CANCELED);
				finish();
				playExitTransition();
			}
		}
	};

	private void setButtonListeners() {
		okButton.setOnClickListener(buttonClickListener);
		cancelButton.setOnClickListener(buttonClickListener);
	}

	/**
	 * Called right after finish() on every exit path except the back key.
	 */
	private void playExitTransition() {
		overridePendingTransition(R.layout.translucent_enter, R.layout.translucent_exit);
	}

	/**
	 * Copies the form into configStore as raw strings. The metrics flag is written only when its
	 * checkbox is shown, so a hidden checkbox leaves the stored value as it was. The client
	 * listener is updated and directories are ensured before configStore.save() persists
	 * everything.
	 */
	private void saveConfig() {
		ClientSession appSession = AppMain.appRepository;
		appSession.configStore.setDeviceName(deviceNameInput.getText().toString());
		appSession.configStore.setHostIp(hostInput.getText().toString());
		appSession.configStore.setHostPort(portInput.getText().toString());
		appSession.configStore.setHostHttpPort(httpPortInput.getText().toString());
		appSession.configStore.setCommTimeOut(commTimeoutInput.getText().toString());
		appSession.configStore.setCommTimeOutShort(shortTimeoutInput.getText().toString());
		appSession.configStore.setHttpCommType(httpsCheckBox.isChecked());
		appSession.configStore.setCommType(commActiveCheckBox.isChecked());
		if(logMetricsCheckBox.getVisibility() != View.GONE) {
			appSession.configStore.setEnabled(logMetricsCheckBox.isChecked());
		}
		Services.client.setListener(appSession.configStore.getDeviceLicenseMode());
		FileStorage.ensureDirectories();
		appSession.configStore.save();
	}

	/**
	 * Relies on AppListEntry.equals to compare the collected form with a freshly constructed
	 * entry. clearCacheClicked uses the answer to pick the dialog.
	 */
	private boolean hasNonDefaultConfig() {
		AppListEntry defaultConfig = new AppListEntry();
		return !defaultConfig.equals(collectCommConfig());
	}

	/**
	 * Validates in a fixed order: device name, host, port, long timeout, short timeout, and then
	 * that the short timeout does not exceed the long one. The first failure shows an error,
	 * focuses that field and stops. The address check and the save or confirm paths follow.
	 */
	public void onOkClicked() {
		ClientSession appSession = AppMain.appRepository;
		if (appSession == null)
			return;
		// validations
		if (deviceNameInput.getText().toString().trim().length() == 0) {
			showErrorDialog(Messages.getMessage("DeviceIDRequired"));
			deviceNameInput.requestFocus();
			return;
		}

		String host = hostInput.getText().toString().trim();
		if (host.length() == 0) {
			showErrorDialog(Messages.getMessage("TCPIPAddressRequired"));
			hostInput.requestFocus();
			return;
		}

		String port = portInput.getText().toString().trim();
		if (port.length() == 0) {
			showErrorDialog(Messages.getMessage("TCPIPPortRequired"));
			portInput.requestFocus();
			return;
		}

		String timeout = commTimeoutInput.getText().toString().trim();
		if (timeout.length() == 0) {
			showErrorDialog(Messages.getMessage("CommTimeoutRequired"));
			commTimeoutInput.requestFocus();
			return;
		} else if (Integer.parseInt(timeout) <= 0) {
			showErrorDialog(Messages.getMessage("CommTimeoutNotNumeric"));
			commTimeoutInput.requestFocus();
			return;
		}


		String shortTimeout = shortTimeoutInput.getText().toString().trim();
		if (shortTimeout.length() == 0) {
			showErrorDialog(Messages.getMessage("CommShortTimeoutRequired"));
			shortTimeoutInput.requestFocus();
			return;
		}
		if (Integer.parseInt(shortTimeout) <= 0) {
			showErrorDialog(Messages.getMessage("CommShortTimeoutRequired"));
			shortTimeoutInput.requestFocus();
			return;
		}

		// The short timeout may equal the long one but not exceed it. For example, long 30 with
		// short 45 is rejected, while short 30 passes.
		if (Integer.parseInt(shortTimeout) > Integer.parseInt(timeout)) {
			showErrorDialog(Messages.getMessage("CommShortTimeoutBiggerThanLong"));
			shortTimeoutInput.requestFocus();
			return;
		}

		boolean active = commActiveCheckBox.isChecked();
		if ((host.equals("0.0.0.0") || port.equals(4003)) && active) {
			showErrorDialog(Messages.getMessage("InvalidAddrPort"));
			commActiveCheckBox.setChecked(false);
			if (host.equals("0.0.0.0")) {
				hostInput.requestFocus();
			} else {
				portInput.requestFocus();
			}
			return;
		}
		boolean changed = isConfigChanged();
		if (AppMain.appRepository.configStore.getHostIp().equals("0.0.0.0") == false) {
			// Changing the name, host or port needs confirmation. No just closes the dialog and
			// leaves the screen open.
			if (changed) {
				AlertDialog.Builder talertbox = ProgressDialogHelper.createDialogBuilder(CommConfigScreen.this);
				talertbox.setCancelable(false);
				talertbox.setTitle(Messages.getMessage("ProgramName"));
				if (!appSession.isUserLoggedIn())
					talertbox.setMessage(Messages.getMessage("CommSettingChangedBeforeLogin"));
				else
					talertbox.setMessage(Messages.getMessage("CommSettingChanged"));
				talertbox.setCancelable(false);
				talertbox.setPositiveButton(Messages.getMessage("Yes"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							Intent returnData = new Intent();
							returnData.putExtra("COMM_CONFIG", collectCommConfig());
							// Coming from "TCLogin", storage is reset and the settings are saved
							// here with RESULT_OK. Any other caller receives the config with
							// result 9 and nothing is saved on this screen.
							if (launchSource.equals("TCLogin")) {
								FileStorage.resetState(true);
								saveConfig();
								setResult(RESULT_OK, returnData);

							} else {
								setResult(9, returnData);

							}
							Services.client.setListener(AppMain.appRepository.configStore.getDeviceLicenseMode());
							finish();
							playExitTransition();
						} catch (Exception ex) {
							finish();
							playExitTransition();
						}
						// Mark first login is done
						SharedPreferences preferences = FileStorage.getPreferences();
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("isFirstLogin", false);
						editor.commit();
						dialog.cancel();
					}
				});
				talertbox.setNegativeButton(Messages.getMessage("No"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				final AlertDialog alert = talertbox.create();
				alert.show();
			} else {
				// With nothing relevant changed, the device name is returned. SYNC is added when
				// comm is active and configStore does not use TCP/IP. The result is set before
				// saving, and it is delivered once finish() completes.
				Intent returnData = new Intent();
				returnData.putExtra("DEVICE_NAME", deviceNameInput.getText().toString());
				if (commActiveCheckBox.isChecked() && !appSession.configStore.usesTcpIp()) {
					returnData.putExtra("SYNC", true);
				}
				setResult(RESULT_OK, returnData);
				saveConfig();
				finish();
				playExitTransition();
			}
		} else {
			Intent returnData = new Intent();
			returnData.putExtra("DEVICE_NAME", deviceNameInput.getText().toString());
			setResult(RESULT_OK, returnData);
			saveConfig();
			finish();
			playExitTransition();
		}
	}

	/**
	 * Public with a View parameter so the layout can bind it as the clear-cache click handler.
	 */
	public void clearCacheClicked(View v) {
			if (hasNonDefaultConfig()) {
				showSaveAndClearDialog();
			} else {
				showClearCacheDialog();
			}

	}

	/**
	 * Layout click handler that opens TracePreferences. bindViews hides this button while a user
	 * is logged in.
	 */
	public void launchTracingOtionScreen(View v)
	{
			Intent intent = new Intent(CommConfigScreen.this, TracePreferences.class);
			startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Everything after super.onCreate sits in one try block. An exception is only printed,
		// which leaves later views unset or unfilled.
		super.onCreate(savedInstanceState);
		try {
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.commconfig);
			setTheme(R.style.Theme_AppCompat_Light);
			Intent callingIntent = getIntent();
			Bundle parameters = callingIntent.getExtras();
			// Reads the caller's "startActivity" extra into launchSource for the OK confirmation.
			launchSource = parameters.getString("startActivity");
			bindViews();
			setButtonListeners();
			setLabelTexts();
			AppListEntry commRecord = new AppListEntry();
			// setting device Name
			InputFilter[] filtersForDevice = new InputFilter[2];
			// The device name is limited to 10 characters and upper-cased. The filters are set
			// before the text, so the initial name also passes through them before
			// originalDeviceName captures it.
			filtersForDevice[0] = new InputFilter.LengthFilter(10);
			filtersForDevice[1] = uppercaseFilter;
			deviceNameInput.setFilters(filtersForDevice);
			setFieldText(deviceNameInput, commRecord.getName(), "");
			originalDeviceName = deviceNameInput.getText().toString();

			// Host
			setFieldText(hostInput, commRecord.getPackageName(), "0.0.0.0");
			// port
			setFieldText(portInput, Integer.toString(commRecord.getVersionMajor()), "0");
			// httpPort
			setFieldText(httpPortInput, Integer.toString(commRecord.getVersionMinor()), "0");

			//Comm Short
			setFieldText(shortTimeoutInput, Integer.toString(commRecord.getPatchVersion()), "5");

			//Comm Timeout
			setFieldText(commTimeoutInput, Integer.toString(commRecord.getBuildVersion()), "30");

			//CommActive
			commActiveCheckBox.setChecked(commRecord.isVisible());

			//Log Platform Metrics
			if(Services.fileOptions.isHoneywellBuild() && AppMain.appRepository.showLogMetrics) {
				// The metrics checkbox appears only on that build type and when showLogMetrics is
				// set. Its visibility later decides whether saveConfig writes the flag.
				logMetricsCheckBox.setVisibility(View.VISIBLE);
				logMetricsCheckBox.setChecked(AppMain.appRepository.configStore.getEnabled());
			} else {
				logMetricsCheckBox.setVisibility(View.GONE);
			}

			//HttpsCommEnabled
			httpsCheckBox.setChecked(commRecord.isEnabled());

			// Only the port and long-timeout fields are restricted to digits. The HTTP port and
			// short timeout get no such listener.
			portInput.setKeyListener(DigitsKeyListener.getInstance());
			commTimeoutInput.setKeyListener(DigitsKeyListener.getInstance());

			String versionString = Services.fileOptions.getVersion();
			versionText.setText(versionString);
			versionText.setContentDescription(versionString);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			retval = true;
		}
		return retval;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Descendants that do not call 'super.onResume' will NOT get
		// this function done.
		doThisOnResume();
	}

	@Override
	public void onUserInteraction() {
		if (AppMain.inactivityMonitor != null) {
			AppMain.inactivityMonitor.recordActivity();
			super.onUserInteraction();
		}
	}

	/**
	 * Uses value unless it is null or empty, then defaultValue, then "". For example, value ""
	 * with default "30" writes "30".
	 */
	private void setFieldText(EditText field, String value, String defaultValue) {
		try {
			String defValue = "";
			if(defaultValue != null) {
				if(defaultValue.length() > 0) {
					defValue = defaultValue;
				}
			}

			String val = defValue;
			if(value != null) {
				if(value.length() > 0) {
					val = value;
				}
			}

			field.setText(val);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shows a modal, non-cancelable message whose OK button only dismisses it. Callers return
	 * right after showing it, so the field they focused keeps focus.
	 */
	private void showErrorDialog(String tMessage) {
		AlertDialog.Builder builder = ProgressDialogHelper.createDialogBuilder(this);
		builder.setTitle(Messages.getMessage("ProgramName"));
		builder.setMessage(tMessage);
		builder.setPositiveButton(Messages.getMessage("OK"), null);
		builder.setIcon(R.drawable.dsilogo);
		builder.setCancelable(false);
		builder.show();
	}
}
