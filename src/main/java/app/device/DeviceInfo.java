/*
 * Answers device, build and environment questions for the shared Settings interface on Android.
 * Most methods read the static application context and session in AppMain, or query the
 * PackageManager for installed packages and manifest meta-data. The only state kept here is the
 * cached build version and the last custom-app flag. logError maps numeric levels onto Android log
 * tags, and the two logging checks ask whether those same tags are loggable, so the tag names must
 * stay in step. Identifiers come from random UUIDs or, for createDeviceName, from the current
 * local time.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.login.ClientSession;
import app.marker.Messages;
import app.session.Settings;
import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@SuppressLint("SimpleDateFormat")
public class DeviceInfo implements Settings {
  /**
   * Holds the last value read from the manifest; isCustomApp returns it unchanged when the
   * application has no meta-data bundle.
   */
  private boolean customApp = false;              // True if this is a custom app
  /**
   * Cache for getBuildVersion; an empty string means it has not been built yet.
   */
  private String version = "";

  /*
   * Seconds of the given time as two digits
   */

  private static String getSeconds(Date date) {
    // Formatting minutes and seconds together and taking characters 2 and 3 gives the seconds,
    // zero-padded, so 7 seconds yields 07.
    String time = new SimpleDateFormat("mmss").format(date);
    return time.substring(2, 4);
  }

  /*
   * Version name followed by the version code
   */

  private String buildVersion() {
    // Produces the version name, a dot and the version code, giving 9.0.11.10033.
    StringBuffer bf = new StringBuffer();

    try {
      bf.append("9.0.11");
      bf.append(".");
      bf.append(10033);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return bf.toString();
  }

  @Override
  public String newGuid(String format) {
    // The format argument is ignored; dashes are stripped from a random UUID, leaving 32 lowercase
    // hex digits.
    return UUID.randomUUID().toString().replace("-", "");
  }

  @Override
  public boolean isHoneywellBuild() {
    // True only when the running package name matches this build's package exactly.
    if (AppMain.context.getApplicationContext().getPackageName().equals("com.brinetia.mobileclient.honeywell")) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isHoneywellScannerInstalled() {

    PackageManager manager = AppMain.context.getPackageManager();
    boolean packageFound = true;
    try {
      // getPackageInfo throws NameNotFoundException when the package is absent, which is the only
      // case that turns the result false; the miss is logged at level 3.
      manager.getPackageInfo("com.intermec.datacollectionservice", PackageManager.GET_ACTIVITIES);
    } catch (PackageManager.NameNotFoundException e) {
      packageFound = false;
      Services.fileOptions.logError(
          3, "Honeywell BarcodeReader service package not found  ", null);
    }
    return packageFound;
  }

  @Override
  public String getDeviceModel() {
    try {
      return android.os.Build.MODEL;
    } catch (Exception e) {
    }
    return "Android";
  }

  @Override
  public String getBuildVersion() {
    // Built on the first call and reused afterwards, because buildVersion never returns an empty
    // string.
    if (StringUtils.isEmpty(version)) {
      version = buildVersion();
    }
    return version;
  }

  @Override
  public ClientSession getAppState() {
    return AppMain.appRepository;
  }

  @Override
  public boolean isZebraBuild() {
    if (AppMain.context.getApplicationContext().getPackageName().equals("com.brinetia.mobileclient.zebra")) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isDataWedgeInstalled() {
    PackageManager manager = AppMain.context.getPackageManager();
    boolean packageFound = true;
    try {
      // Same absence check as the scanner service lookup above, for a different package.
      manager.getPackageInfo("com.symbol.datawedge", PackageManager.GET_ACTIVITIES);
    } catch (PackageManager.NameNotFoundException e) {
      packageFound = false;  // DataWedge is not installed
      Services.fileOptions.logError(
          3,
          "DataWedge package not found  ",
          null);
    }
    return packageFound;
  }

  /*
   * Builds an id from the current date and time
   */
  @Override
  public String createDeviceName() {
    // Index 0 holds a space that no lookup below reaches; indexes 1 to 9 are the digits 1 to 9,
    // index 10 is 0, and 11 to 36 are A to Z.
    String[] c = new String[]{" ", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0",
        "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
        "T", "U", "V", "W", "X", "Y", "Z"};

    String udid = "";
    try {
      Calendar cal = Calendar.getInstance();
      Date d = new Date();
      // Month (0 to 11) plus 11 maps to A to L, the day of month (1 to 31) maps to 1 to 9, then 0,
      // then A to U, and the 12-hour hour (0 to 11) plus 10 maps to 0, then A to K. For a year
      // ending in 5, month index 2, day 15, hour 3, minute 07 and second 42, the result is
      // AN5CEC0742.
      udid = "AN" + Integer.toString(cal.get(Calendar.YEAR) % 10) + c[cal.get(Calendar.MONTH) + 11] +
          c[cal.get(Calendar.DAY_OF_MONTH)] + c[cal.get(Calendar.HOUR) + 10] + getMinutes(d) + getSeconds(d);
    } catch (Exception e) {
    }

    // Stays empty if building the name throws.
    return udid;
  }

  @Override
  public boolean isCustomApp() {
    try {
      // Reads the CUSTOM_APP boolean from this package's manifest meta-data; a missing key reads
      // as false.
      ApplicationInfo ai = AppMain.context.getPackageManager().getApplicationInfo(AppMain.context.getPackageName(), PackageManager.GET_META_DATA);
      Bundle bb = ai.metaData;
      if (bb != null) {
        customApp = bb.getBoolean("CUSTOM_APP", false);
      }
    } catch (Exception e) {
      System.out.println("Error in checking custom app configuration" + e);
    }

    return customApp;
  }

  @Override
  public String getVersion() {
    return AppMain.appRepository.sessionVersion;
  }

  @Override
  public boolean hasVoiceCapability() {
    TelephonyManager telephonyManager;
    try {
      telephonyManager = (TelephonyManager) AppMain.context.getSystemService(Context.TELEPHONY_SERVICE);
      // PHONE_TYPE_NONE means there is no telephony radio, so voice capability is reported false.
      // Any other type counts as capable, and a failure to get the service is logged at error
      // level and treated as false.
      int t = telephonyManager.getPhoneType();

      if (t == TelephonyManager.PHONE_TYPE_NONE) {
        return false;     //  No voice capability
      }
      return true;
    } catch (Exception e) {
      logError(1, "Error in checking voice capability", e);
    }
    return false;
  }

  @Override
  public String newTraceId() {
    return UUID.randomUUID().toString().replace("-", "");
  }

  @Override
  public String getForgotPasswordLink() {
    // Builds an HTML anchor whose target is the session's credential-retrieval address and whose
    // text is the localized ForgotPassword message; the login dialog renders it with
    // Html.fromHtml.
    return "<a href='" + AppMain.appRepository.securityProfile.serverAddressForCredentialRetrieval + "'>" + Messages.get("ForgotPassword") + "</a>";
  }

  @Override
  public boolean isScanAppInstalled() {
    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Looks for any activity that handles the barcode scan intent action with the default
    // category; one or more matches means a scan app is present.
    final List<ResolveInfo> list = AppMain.context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    if (list != null && list.size() > 0) {
      return true;
    }
    return list.size() > 0;
  }

  @Override
  public boolean isControlChar(char c) {
    return Character.isISOControl(c);
  }

  @Override
  public double power(double x, double y) {
    return Math.pow(x, y);
  }

  private static String getMinutes(Date date) {
    String time = new SimpleDateFormat("mmss").format(date);
    return time.substring(0, 2);
  }

  @Override
  public String getServerUrl() {
    return AppMain.appRepository.serverUrl;
  }

  @Override
  public void logError(int level, String message, Throwable t) {
    // Level 3 goes to the info tag, 2 to debug and 1 to error; any other level is dropped without
    // logging.
    switch (level) {
      case 3:
        Log.i("TCINFO", message, t);
        break;
      case 2:
        Log.d("TCDEBUG", message, t);
        break;
      case 1:
        Log.e("TCERROR", message, t);
    }
  }

  /** Full messages are logged when debug logging (the TCDEBUG tag logError(2) writes to) is on. */
  public boolean isDebugLoggingEnabled() {
    return Log.isLoggable("TCDEBUG", Log.DEBUG);
  }

  public boolean isLoggingEnabled() {
    // Checks the same tag that level-3 messages use in logError.
    return Log.isLoggable("TCINFO", Log.INFO);
  }

  /** A custom app whose config asset sets user.anonymous.supported. */
  public boolean allowsAnonymousLogin() {
    // Both the environment and its config are null-checked, and the property defaults to false;
    // only a case-insensitive true enables anonymous login.
    return AppMain.environment != null && AppMain.environment.getConfig() != null
        && Boolean.parseBoolean(AppMain.environment.getConfig().getProperty("user.anonymous.supported", "false"));
  }

  /** A custom app whose config asset names a privacy policy. */
  public boolean isPrivacyPolicyEnabled() {
    return AppMain.environment != null && !StringUtils.isEmpty(AppMain.environment.getPrivacyPolicy());
  }

  public boolean isOffline() {
    // A session that has not been created yet counts as offline.
    return AppMain.appRepository == null || AppMain.appRepository.offline;
  }

  /**
   * The part of the message key that follows the user id. No key is made here: the stand-in host
   * sends no key, so messages stay in plain text and this suffix is never used.
   */
  @Override
  public String getKeySuffix() {
    return "";
  }

  @Override
  public String getAppName() {   // Return Android platform
    return "ANDROID";
  }

  @Override
  public boolean isPushDisabled() {
    // Push stays off once the registrar has found the server registration refused.
    return !com.brinetia.mobileclient.notifications.PushRegistrar.isMessagingEnabled;
  }

  @Override
  public boolean isSecure() {
    return false;
  }
}
