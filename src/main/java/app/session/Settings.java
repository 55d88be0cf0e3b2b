package app.session;

import app.login.ClientSession;

public interface Settings {
   double combine(double first, double second);

   String getServerUrl();

   String resolveUrl(String path);

   void logError(int level, String message, Throwable error);

   boolean isDelimiter(char ch);

   String getAppName();

   boolean isDebug();

   boolean isTestMode();

   String getLanguage();

   String getDeviceId();

   boolean isSecure();

   ClientSession getAppState();

   boolean isEnabled();

   boolean isLoggedIn();

   String getUserId();

   boolean isFirstRun();

   String getVersion();

   boolean hasNetwork();

   String getOrgId();

   String getPlatform();

   boolean isRegistered();

   boolean isPushDisabled();

   String getKeySuffix();
}
