/*
 * Handles how the app is entered, including deep-link URIs. A URI query is parsed into an AppInfo;
 * one with an id is stored in ClientSession.urlLaunchApp, otherwise the raw query is kept. While
 * AppMain still needs initialization, a LaunchHandler message starts SplashScreen carrying that
 * query. Otherwise the query is applied as comm settings, and control goes to the passcode screen,
 * login or the last stored activity. The passcode result returns through onActivityResult under
 * request code 9.
 */
package com.brinetia.mobileclient.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.widget.Toast;

import app.device.CommConfigUriHandler;
import app.device.RememberMeStore;
import app.engine.AppDefinition;
import app.engine.AppInfo;
import app.login.ClientSession;
import app.marker.Messages;
import app.scanner.FileStorage;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.honeywell.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class EntryActivity extends Activity {
  /**
   * Holds the activity only weakly, so a queued message does not keep it alive. what 1 starts
   * SplashScreen with pendingData as LAUNCH_DATA and finishes the activity. what 2 shows the
   * invalid-settings toast.
   */
  static class LaunchHandler extends Handler {
    WeakReference<EntryActivity> activityRef;
    String pendingData = null;
    public LaunchHandler(EntryActivity activity) {
      super();
      activityRef = new WeakReference<EntryActivity>(activity);
      pendingData = null;
    }

    public void setPendingData(String pendingQuery) {
      pendingData = pendingQuery;
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1: {
          Intent intent = new Intent(activityRef.get(), SplashScreen.class);
          if (pendingData != null)
            intent.putExtra("LAUNCH_DATA", pendingData);
          activityRef.get().startActivity(intent);
          activityRef.get().finish();
          break;
        }
        case 2: {
          Toast.makeText(activityRef.get(),
				  Messages.getMessageFor(0, "InvalidCommSettings"),
                  Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * The raw URI query, kept only when the parsed link carries no app id. It is later passed to
   * SplashScreen or CommConfigUriHandler.
   */
  private String pendingQuery = null;

  /**
   * Splits the query on ';' and each field at its first '=', so values may contain '='. Keys match
   * case-insensitively, fields without '=' are skipped, and a repeated key overwrites the earlier
   * one. "data" is Base64 decoded as UTF-8. "parameterdata" is decoded the same way and split into
   * name=value settings. For example, "appId=42;environment=prod" gives command "42" and
   * environment "prod".
   */
  private AppInfo parseDeepLink(Uri uri) {
    String query = uri.getQuery();

    String[] fields = query == null ? new String[0] : query.split(";");
    Map<String, String> parameterMap = new HashMap<String, String>();

    String command = "", options = "", environment = "", data = "";

    for (int index = 0; index < fields.length; index++) {
      String field = fields[index];
      if (!StringUtils.isEmpty(field) && field.indexOf("=") != -1) {
        String key = field.substring(0, field.indexOf("="));
        String value = field.substring(field.indexOf("=") + 1);
        if (key.equalsIgnoreCase("appId") || key.equalsIgnoreCase("scriptId"))
          command = value;
        else if (key.equalsIgnoreCase("promotion"))
          options = value;
        else if (key.equalsIgnoreCase("data")) {
          try {
            byte[] bytes = Base64.decode(value, Base64.DEFAULT);
            data = new String(bytes, "UTF-8");
          } catch (Exception ex) {
            data = null;
          }
        } else if (key.equalsIgnoreCase("environment"))
          environment = value;
        else if (key.equalsIgnoreCase("parameterdata")) {
          String parameterString = null;
          try {
            byte[] bytes = Base64.decode(value, Base64.DEFAULT);
            parameterString = new String(bytes, "UTF-8");

            java.util.List<String> parameters = AppDefinition.splitFields(parameterString,
                    ';');
            String parameterName, parameterValue;
            for (String parameter : parameters) {
              if (parameter.indexOf("=") == -1)
                continue;
              parameterName = parameter.substring(0,
                      parameter.indexOf("="));
              parameterValue = parameter.substring(parameter.indexOf("=") + 1);

              parameterMap.put(parameterName, parameterValue);
            }
          } catch (Exception ex) {
            data = null;
          }
        }
      }
    }

    AppInfo entry = new AppInfo(command, options, environment, data);
    if (!parameterMap.isEmpty())
      entry.setSettings(parameterMap);

    return entry;
  }

  /**
   * Reads "lastActivity" from preferences, defaulting to AppMainScreen. It returns null when the
   * stored name cannot be loaded as a class.
   */
  private Class<?> lastActivityClass() {
    Class<?> retval = null;
    SharedPreferences preferences = FileStorage.getPreferences();
    String activityName = preferences.getString("lastActivity", AppMainScreen.class.getName());
    try {
      retval = Class.forName(activityName);
    } catch (ClassNotFoundException ex) {
      retval = null;
    }
    return retval;
  }

  /**
   * Without a session or current user, this goes to new-user login. Otherwise it reopens the last
   * activity with CLEAR_TOP and SINGLE_TOP, where adding the two distinct flag bits equals OR-ing
   * them. The notification extras are forwarded.
   */
  private void launchMainScreen() {
    Intent intent;
    if (AppMain.appRepository == null
            || AppMain.appRepository.getCurrentUser() == null) {
      launchLogin(MCLogin.LoginPurpose.logintypeUserNew);
    } else {
      Class<?> activityClass = lastActivityClass();

      intent = new Intent(getApplicationContext(), activityClass);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.putExtra("LAUNCH_FROM_NOTIFICATION",
              getIntent().getBooleanExtra("LAUNCH_FROM_NOTIFICATION", false));
      intent.putExtra("NOTIF_ID", getIntent().getStringExtra("NOTIF_ID"));
      startActivity(intent);
      finish();
      overridePendingTransition(R.layout.translucent_enter,
              R.layout.translucent_exit);
    }
  }

  /**
   * Request code 9 is the passcode check. verified goes to the main screen, unverified goes to
   * inactivity login, and no result data shows the passcode screen again.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 9) {
      if (data != null) {
        boolean isVerificationDone = data
                .getBooleanExtra("verified", false);
        if (isVerificationDone) {
          launchMainScreen();
        } else {
          launchLogin(MCLogin.LoginPurpose.logintypeInactivity);
        }
      } else {
        launchPasscode();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // A link with an app id is stored for later use. Without one, the query is kept as
    // pendingQuery.
    super.onCreate(savedInstanceState);

    Uri uri = getIntent().getData();
    if (uri != null) {
      System.out.println("Going to parse  URI " + uri);
      AppInfo entry = parseDeepLink(uri);
      if (!StringUtils.isEmpty(entry.getId())) {
        ClientSession.urlLaunchApp = entry;
      } else
        pendingQuery = uri.getQuery();
    }

    // During first initialization, launch is routed through SplashScreen via the handler.
    if (AppMain.needsInitialization) {
      Message msg = Message.obtain();
      msg.what = 1;
      LaunchHandler handler = new LaunchHandler(this);
      if (pendingQuery != null) {
        handler.setPendingData(pendingQuery);
      }
      handler.sendMessage(msg);
    } else {
      // Otherwise the query is applied as comm settings immediately. A failure only shows a toast,
      // and the launch continues.
      if (pendingQuery != null) {
        CommConfigUriHandler handler = new CommConfigUriHandler();
        if (!handler.handleUri(pendingQuery)) {
          Toast.makeText(getApplicationContext(),
          Messages.getMessageFor(0, "InvalidCommSettings"),
          Toast.LENGTH_LONG).show();
        }
      }

      // Has to handle passcode

      Class<?> activityClass = lastActivityClass();
      // An unloadable stored activity name ends the launch without opening anything.
      if (activityClass == null) {
        finish();
        return;
      }
      // The passcode is required only when a monitor exists and a passcode is stored, and never
      // when the last activity is the passcode screen itself.
      if (AppMain.inactivityMonitor != null
              && RememberMeStore.isPasscodeStored()
              && !activityClass.equals(PasscodeEntry.class)) {
        launchPasscode();
      } else {
        launchMainScreen();
      }
    }
  }

  /**
   * Asks the passcode screen to check the PIN. This activity stays open so onActivityResult
   * receives request code 9.
   */
  private void launchPasscode() {
    Intent passcodeIntent = new Intent(this, PasscodeEntry.class);
    passcodeIntent.putExtra("CHECKPIN", true);
    startActivityForResult(passcodeIntent, 9);
    overridePendingTransition(R.layout.translucent_enter,
            R.layout.translucent_exit);
  }

  /**
   * Passes the login purpose and finishes, so this activity is not kept behind the login screen.
   */
  private void launchLogin(MCLogin.LoginPurpose loginType) {
    Intent loginIntent = new Intent(this, MCLogin.class);
    loginIntent.putExtra("loginPurpose", loginType);
    startActivity(loginIntent);
    finish();
    overridePendingTransition(R.layout.translucent_enter, R.layout.translucent_exit);
  }
}
