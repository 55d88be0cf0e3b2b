/*
 * Declares app-wide queries about the build, device and server setup: version, app name, device
 * model, server URL, security and installed scanner support. It also declares helpers for GUIDs,
 * trace ids, key suffixes, powers, control-character checks and error logging.
 */
package app.session;

import app.login.ClientSession;

public interface Settings {
   double power(double base, double exponent);

   String getServerUrl();

   String newGuid(String format);

   void logError(int level, String message, Throwable error);

   boolean isControlChar(char ch);

   String getAppName();

   boolean isHoneywellBuild();

   boolean isHoneywellScannerInstalled();

   String getDeviceModel();

   String getBuildVersion();

   boolean isSecure();

   ClientSession getAppState();

   boolean isZebraBuild();

   boolean isDataWedgeInstalled();

   String createDeviceName();

   boolean isCustomApp();

   String getVersion();

   boolean hasVoiceCapability();

   String newTraceId();

   String getForgotPasswordLink();

   boolean isScanAppInstalled();

   boolean isPushDisabled();

   String getKeySuffix();
}
