/*
 * Shows a login dialog that collects a user id and password and logs on to the session without
 * blocking the UI. Pressing OK disables the button and runs logOnWithCredentials on a worker
 * thread, which stores the result and message in fields and posts onLogonFinished back through a
 * Handler created in the constructor. A successful logon saves or clears the remembered user,
 * starts the inactivity monitor with the security profile's timeouts, dismisses the dialog and
 * reports true through ClientAppScreenImpl.postResult; Exit reports false. The security profile
 * decides whether the remember-me box and the forgot-password link appear.
 */
package app.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.device.InactivityMonitor;
import app.device.RememberMeStore;
import app.login.ClientSession;
import app.login.LoginSession;
import app.login.LogonResult;
import app.marker.Messages;
import app.util.Services;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.screens.ClientAppScreenImpl;

public class LoginDialog extends Dialog implements View.OnClickListener {
  private EditText userIdField = null;
  private EditText passwordField = null;
  private TextView forgotPasswordView = null;
  private CheckBox rememberMeBox = null;
  Button okButton = null;
  Button exitButton = null;
  private Handler handler = null;
  /**
   * Written by the worker thread and read in onLogonFinished after the handler post.
   */
  private LogonResult logonResult;
  /**
   * Filled by logOnWithCredentials with the text shown on LOGON_FAILED; a new buffer is made for
   * each attempt.
   */
  StringBuilder messageBuffer = null;

  public LoginDialog(Context context) {
    super(context);
    new Runnable() {
      @Override
      public void run() {
        onLogonFinished();
      }
    };

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // The layout must be set before findViews looks up its views, and the views must be found
    // before texts and listeners are applied.
    setContentView(R.layout.login_dialog);
    findViews();
    setupTexts();
    setListeners();
    // A Handler made with no argument is bound to the looper of the constructing thread, which is
    // where onLogonFinished then runs.
    handler = new Handler();
  }

  private void setListeners()   //  OK/Exit buttons
  {
    okButton.setOnClickListener(this);
    exitButton.setOnClickListener(this);
  }

  private void startInactivityMonitor()
  {
    // An existing monitor is reused; its timeouts are refreshed from the current security profile
    // before it is started.
    if (AppMain.inactivityMonitor == null)
    {
      AppMain.inactivityMonitor = new InactivityMonitor();
    }
    AppMain.inactivityMonitor.setLogoffTimeoutSeconds(AppMain.appRepository.securityProfile.sessionInactivitySeconds);
    AppMain.inactivityMonitor.setLockTimeoutSeconds(AppMain.appRepository.securityProfile.deviceInactivitySeconds);
    AppMain.inactivityMonitor.start();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.ok_button_login_dialog:
        // An empty user id is rejected at once; an empty password is passed through to the logon.
        if (userIdField.getText().toString().length() <= 0) {
          showMessage(Messages.get("UserIDRequired"));
        } else {
          try {
            Thread thread = new Thread() {
              public void run() {
                Services.logger.removeFile(Messages.get("LoginStatusLoggingIn"));
                messageBuffer = new StringBuilder();
                ClientSession appState = AppMain.appRepository;

                // dialogLogon is set for the duration of the logon call and restored afterwards,
                // and loggedOn is cleared first so no earlier logged-on state carries over.
                boolean previousValue = appState.dialogLogon;
                appState.dialogLogon = true;
                appState.loggedOn = false;
                logonResult = appState.logOnWithCredentials(userIdField.getText().toString(), passwordField.getText()
                    .toString(), null, messageBuffer);
                AppMain.appRepository.dialogLogon = previousValue;

                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    onLogonFinished();
                  }
                });
              }
            };
            // Disabling OK before starting the thread blocks a second attempt until
            // onLogonFinished enables it again.
            okButton.setEnabled(false);
            thread.start();
          } catch (Exception e) {
            okButton.setEnabled(true);
            Services.fileOptions.logError(1, "Exception in LoginDialog ", e);
          }
        }
        break;
      case R.id.exit_button_login_dialog:
        dismiss();
        // Exit reports a false result after closing the dialog.
        ClientAppScreenImpl.postResult(false);
        break;
      default:
        break;
    }
  }

  private void setupTexts() {
    userIdField.setHint(Messages.get("EnterUserID"));
    passwordField.setHint(Messages.get("EnterPassword"));
    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
    okButton.setText(Messages.get("OK"));
    exitButton.setText(Messages.get("Exit"));

    // The remember-me box appears only when the profile allows it; when remembering is forced, the
    // box is checked and locked, so saveRememberMe always saves.
    if (AppMain.appRepository.securityProfile.allowRememberMe) {
      rememberMeBox.setVisibility(View.VISIBLE);
      rememberMeBox.setText(Messages.get("RememberMe"));

      if (AppMain.appRepository.securityProfile.forceRememberMe) {
        rememberMeBox.setChecked(true);
        rememberMeBox.setEnabled(false);
      }
    }

    // The forgot-password anchor markup is rendered as HTML; the LinkMovementMethod set in
    // findViews makes the link clickable.
    if(AppMain.appRepository.securityProfile.recoverCredentialsByEmail){
      forgotPasswordView.setVisibility(View.VISIBLE);
      forgotPasswordView.setText(Html.fromHtml(Services.fileOptions.getForgotPasswordLink()));
    }

  }

  private void onLogonFinished() {
    Services.logger.endProgress();
    okButton.setEnabled(true);

    // LOGON_FAILED keeps the dialog open and shows the returned message; any other non-success
    // result reports false without dismissing the dialog.
    switch (logonResult) {
      case LOGON_SUCCEEDED:
        saveRememberMe();
        startInactivityMonitor();
        dismiss();
        ClientAppScreenImpl.postResult(true);
        break;
      case LOGON_FAILED:
        showMessage(messageBuffer.toString());
        break;
      default:
        ClientAppScreenImpl.postResult(false);
        break;
    }
  }

  private void saveRememberMe() {
    // An unchecked box removes any previously remembered user.
    if (rememberMeBox.isChecked()) {
      RememberMeStore.saveRememberUser(new LoginSession(userIdField.getText().toString(), passwordField.getText().toString()));
    } else {
      RememberMeStore.forgetRememberUser();
    }
  }

  private void findViews() {
    userIdField = (EditText) findViewById(R.id.username_edit_text_login_dialog);
    passwordField = (EditText) findViewById(R.id.password_edit_text_login_dialog);
    rememberMeBox = (CheckBox) findViewById(R.id.checkbox_remember_me);
    okButton = (Button) findViewById(R.id.ok_button_login_dialog);
    exitButton = (Button) findViewById(R.id.exit_button_login_dialog);
    forgotPasswordView = (TextView) findViewById(R.id.text_view_forgot_password);
    forgotPasswordView.setMovementMethod(LinkMovementMethod.getInstance());
  }

  public void showMessage(String errorMessage) {
    AlertDialog.Builder builder;
    Context context = getContext();
    builder = new AlertDialog.Builder(context);
    // The alert cannot be cancelled with back or an outside touch; its OK button only closes it.
    builder.setCancelable(false)
        .setTitle(Messages.get("ProgramName"))
        .setMessage(errorMessage)
        .setCancelable(false)
        .setPositiveButton(Messages.get("OK"),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
              }
            });
    AlertDialog alert = builder.create();
    alert.setIcon(R.drawable.dsilogo);
    alert.show();
  }
}
