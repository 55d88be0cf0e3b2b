/*
 * Asks for a user ID, uppercases it as it is typed, and on OK or Enter runs an Okta settings
 * lookup for it on a background CommandThread. The lookup runs only after the field is non-empty,
 * the device is connected (unless the user has already chosen to retry) and the configured host IP
 * and port look usable. The worker posts its ServerStatus and the filled builders through
 * mainHandler to onLoginResult, which on OK stores the URL and ID in AppMain.appRepository and
 * opens MCOktaLogin. onCreate calls findViews first because the listener, label and filter setup
 * all use the view fields.
 */
package com.brinetia.mobileclient.screens;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.util.Services;
import app.comm.status.ServerStatus;
import app.engine.CommandThread;
import app.login.ClientSession;
import app.marker.Messages;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;
import com.brinetia.mobileclient.honeywell.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MCOktaEmailID extends MCActivity {

    private Button okButton, backButton;
    private androidx.appcompat.app.AlertDialog alertDialog;
    private EditText userIdField;
    private TextView userIdLabel;
    /**
     * Starts at 0, so the first attempt requires a connection; only the retry dialog sets it to 1,
     * and nothing here resets it, so later attempts in this activity also skip the connectivity
     * test.
     */
    private int skipNetworkCheck = 0;
    /**
     * Holds the latest lookup thread so that a new attempt can stop one still running.
     */
    private CommandThread loginThread = null;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread, where the views may be touched.
     */
    private final Handler mainHandler = new Handler();

    private void addUppercaseFilter() {
        InputFilter uppercaseFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Scans only the inserted range; if it has no lowercase character the filter
                // returns null, which keeps the input unchanged.
                for (int i = start; i < end; i++) {
                    if (Character.isLowerCase(source.charAt(i))) {
                        // At the first lowercase character the whole inserted range is rebuilt
                        // uppercased, so typing "ab1" becomes "AB1".
                        char[] v = new char[end - start];
                        TextUtils.getChars(source, start, end, v, 0);
                        // Locale.US fixes the case mapping regardless of the device locale, where
                        // some locales map letters such as i differently.
                        String result = new String(v).toUpperCase(Locale.US);
                        if (source instanceof Spanned) {
                            SpannableString sp = new SpannableString(result);
                            // Copies the source's spans onto the new text so that styling and
                            // input-method spans survive the replacement.
                            TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
                            return sp;
                        } else {
                            return result;
                        }
                    }
                }
                return null;
            }
        };

        // Appends to the existing filters instead of replacing them, so filters set elsewhere,
        // such as a length limit, keep applying.
        List<InputFilter> filters = new ArrayList<>(Arrays.asList(userIdField.getFilters()));
        filters.add(uppercaseFilter);
        InputFilter[] finalFilters = filters.toArray(new InputFilter[filters.size()]);
        userIdField.setFilters(finalFilters);
    }

    private void findViews() {
        okButton = findViewById(R.id.buttonTCLoginOK);
        backButton = findViewById(R.id.buttonTCLoginBack);
        userIdField = findViewById(R.id.editTextTCLoginUserId);
        userIdLabel = findViewById(R.id.textViewTCLoginLableUserId);
    }

    private void setLabelTexts() {
        userIdLabel.setText(Messages.getMessage("EnterUserID"));
        okButton.setText(Messages.getMessage("OK"));
    }

    private void setClickListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    attemptLogin();
                } catch (Exception e) {
                    Services.fileOptions.logError(2, "OK Button Click :", e);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent mainActivity = new Intent(getBaseContext(), MCLogin.class);
                // CLEAR_TOP reuses an MCLogin already in the task and drops the activities above
                // it; finish() then closes this screen.
                mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainActivity);
                finish();
            }
        });
    }

    private void showRetryDialog(String title, String message) {
        androidx.appcompat.app.AlertDialog.Builder builder = ProgressDialogHelper.createDialogBuilder(this);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton(Messages.getMessage("OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Setting the flag before retrying lets the retried attempt, and every later one,
                // go past the connection check.
                skipNetworkCheck = 1;
                attemptLogin();
            }
        });

        alertDialog = builder.create();
        alertDialog.setIcon(R.drawable.dsilogo);
        alertDialog.show();
    }

    private void showErrorDialog(String title, String message) {
        androidx.appcompat.app.AlertDialog.Builder builder = ProgressDialogHelper.createDialogBuilder(this);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton(Messages.getMessage("OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Error dialogs just dismiss
            }
        });

        alertDialog = builder.create();
        alertDialog.setIcon(R.drawable.dsilogo);
        alertDialog.show();
    }

    public void attemptLogin() {
        boolean hasConnection = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        hasConnection = (networkInfo != null && networkInfo.isConnected());

        // Checked before connectivity, so an empty ID is reported even when offline; only length
        // is tested here, and the lookup trims the text later.
        if (userIdField.getText().toString().length() <= 0) {
            runShowMessage(Messages.getMessage("UserIDRequired"), Messages.getMessage("ProgramName"));
            return;
        }

        // Without a connection the retry dialog is shown instead of the lookup; its OK re-enters
        // this method with the check skipped.
        if (!hasConnection && skipNetworkCheck == 0) {
            showRetryDialog(Messages.getMessage("ProgramName"), Messages.getMessage("InternetConnectionIsRequired"));
            return;
        }

        boolean validIPPort = false;
        ClientSession session = null;

        // The shared session from AppMain is copied into a final local so that the worker runnable
        // can capture it.
        final ClientSession clientSession = AppMain.appRepository;
        try {
            session = clientSession;
            // Without a session there is nothing to query, so the error dialog is shown and the
            // activity finishes at once.
            if (session == null) {
                showErrorDialog(Messages.getMessage("ProgramName"), "Session object creation failed");
                finish();
                return;
            }

            String ipAddress = session.configStore.getHostIp();
            int port = session.configStore.getHostPort();

            if (ipAddress != null && ipAddress.length() != 0 && !ipAddress.equals("0.0.0.0") && port != 0)
                validIPPort = true;

            if (validIPPort) {
                // The progress dialog shown here is dismissed in onLoginResult when the worker's
                // result arrives.
                createDialogHandler();
                showProgressDialog(Messages.getMessage("LoggingOn"));

                // Stops a previous lookup that is still alive before replacing the reference; if
                // stopping throws, the code waits 10 ms and continues.
                if (loginThread != null && loginThread.isAlive()) {
                    try {
                        loginThread.stopThread();
                    } catch (Exception ex) {
                        Thread.sleep(10);
                    }
                }

                loginThread = new CommandThread(new Runnable() {
                    @Override
                    public void run() {
                        // getOktaSettings fills these builders as output parameters; they are
                        // final so the posted runnable can read them.
                        final StringBuilder oktaUrl = new StringBuilder();
                        final StringBuilder emailId = new StringBuilder();
                        // The lookup runs on the worker thread, and only its results cross back to
                        // the main thread through mainHandler.
                        final ServerStatus status = clientSession.getOktaSettings(
                                userIdField.getText().toString().trim(),
                                true,
                                true,
                                oktaUrl,
                                emailId);

                        // Hand the result back to the UI thread
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onLoginResult(status, oktaUrl, emailId);
                            }
                        });
                    }
                });

                // The target, form and the session's command thread are set before start() so that
                // they are in place when the thread runs.
                loginThread.setTarget(this);
                loginThread.setForm(session);

                session.setCommandThread(loginThread);
                loginThread.start();
            } else {
                showErrorDialog(Messages.getMessage("ProgramName"), Messages.getMessage("InvalidIPorPort"));
            }
        } catch (Exception err) {
            // silent
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_okta_email_id);

        TextView titleText = findViewById(R.id.login_title);
        titleText.setText(Messages.getMessage("ProgramName"));

        findViews();
        setClickListeners();
        setLabelTexts();
        addUppercaseFilter();

        // Enter behaves like the OK button, but only on key-down, so a single press starts one
        // attempt; returning true consumes the event.
        userIdField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER) {
                    okButton.clearFocus();
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
    }

    private void onLoginResult(final ServerStatus status,
            final StringBuilder oktaUrl,
            final StringBuilder emailId) {
        // The progress dialog is dismissed for every result; any status other than OK leaves the
        // user on this screen to try again.
        dismissProgressDialog();

        if (status == ServerStatus.OK) {
            // The ID stored and forwarded is the trimmed field text, read again at the time the
            // result arrives.
            String oktaEmailId = userIdField.getText().toString().trim();
            // Stores the values in the shared repository and also passes them as extras, so
            // MCOktaLogin can read them from either place.
            AppMain.appRepository.oktaUrl = oktaUrl.toString();
            AppMain.appRepository.oktaEmailId = oktaEmailId;

            Intent intent = new Intent(getBaseContext(), MCOktaLogin.class);
            intent.putExtra("EMAIL_ID", oktaEmailId);
            intent.putExtra("OKTA_URL", oktaUrl.toString());
            intent.putExtra("loginPurpose", MCLogin.LoginPurpose.logintypeUserNew);
            startActivity(intent);
            finish();
        }
    }
}
