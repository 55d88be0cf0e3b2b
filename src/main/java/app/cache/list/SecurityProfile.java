/*
 * Holds the security settings the server sends for a client session, cached in "Security.dat"
 * through ProfileCacheBase. save checks the signed text with CryptoHelper.splitAndVerify, writes
 * the original text to the file, applies the verified lines, then passes the remember-me duration
 * to RememberMeStore. loadLines treats its lines as encrypted and has applySettings decrypt them
 * before parsing. applySettings turns "key,value" lines into the public fields below. Some keys
 * also act at once: they change tracing, clear the remembered user, or update and save the HTTP
 * config store.
 */
package app.cache.list;

import android.util.Log;

import com.brinetia.mobileclient.appmain.AppMain;

import app.cache.list.SessionTracer.TraceCategory;
import app.comm.status.MessageType2;
import app.device.CryptoHelper;
import app.device.RememberMeStore;
import app.login.AuthMode;
import app.login.ClientSession;
import app.util.Services;
import app.util.StringUtils;

import java.util.ArrayList;

public final class SecurityProfile extends ProfileCacheBase {

    public SecurityProfile(ClientSession session) {
        // Passes the cache file name, the date-time query and profile fetch message types, and
        // their flags to ProfileCacheBase.
        super("Security.dat", MessageType2.GetSecurityProfileDateTime, false,
                MessageType2.GetSecurityProfile, true, session);
    }

    @Override
    public void save(String text) {
        // Null or empty text is ignored, so the file and the current fields stay as they were.
        if (text != null && text.length() > 0) {
            // check checksum
            String[] lines = splitLines(text);
            // A null result means splitAndVerify rejected the text; nothing is written and the
            // current settings remain.
            if (lines == null) {
                Services.fileOptions.logError(2, "decryptAndVerify failed verification in clientSession.saveSecurityProfile", null);
            } else {
                // The whole original text is stored, not the split lines.
                writeFile(text);
                // Passes false because splitLines already returned verified plain lines that need
                // no decryption.
                applySettings(lines, false);

                // save server-controlled credentials settings
                RememberMeStore.setDaysToRemember(rememberMeDurationDays);
            }
        }
    }

    @Override
    protected void loadLines(String[] lines) {
        // Lines reaching this method are decrypted one by one inside applySettings before any key
        // is read.
        applySettings(lines, true);
    }

    @Override
    protected String[] splitLines(String text) {
        // Returns null for null or empty text and when verification fails; save treats null as a
        // rejected profile.
        if (text != null && text.length() > 0) {
            ArrayList<String> secureLines = new ArrayList<String>();
            if (CryptoHelper.splitAndVerify(text, secureLines)) {
                String[] lines = new String[secureLines.size()];
                secureLines.toArray(lines);
                return lines;
            }
        }
        return null;
    }

    /**
     * initialize local security settings
     */
    @Override
    protected void initState() {
        // Sets every flag to false, every count and frequency to 0, the credential address to
        // empty, and securityMode and the other strings to null; forceRememberMe and
        // enforceWebLogoff are not touched.
        allowExit = false;
        allowLogoffClientAppExec = false;
        disableSqlLogging = false;
        deviceInactivitySeconds = 0;
        sessionInactivitySeconds = 0;
        securityMode = null;
        restrictFullDbReplication = false;
        allowRememberMe = false;
        rememberMeDurationDays = 0;
        allowPasscode = false;
        requirePasscode = false;
        numberOfUsersToCache = 0;
        locationPollingFrequency = 0;
        locationReportingFrequency = 0;
        sendMetricsFrequency = 0;
        serverAddressForCredentialRetrieval = "";
        recoverCredentialsByEmail = false;
        userOptOutPlatformMetrics = false;
        platformMetricsLogElement = false;
        platformMetricsLogSystem = false;
        platformMetricsLogCustom = false;
        platformMetricsLogError = false;
        mobiPrintEnabled = false;
        chatbotIdentityPoolId = null;
        chatbotRegion = null;
        analyticsBaseUrl = null;
        analyticsSiteName = null;
        analyticsWorkbook = null;
        analyticsIframeUrl = null;
        analyticsType = null;
    }

    /**
     * apply settings to our local copy of the app info
     */
    private void applySettings(String[] lines, boolean encrypted) {
        // The lockout switches are collected during the loop and applied after it, so the minutes
        // and lockout keys may come in any order.
        String deviceLockout = "0";
        String sessionLockout = "0";

        // resetState runs before the empty check, so a null or empty profile still resets state
        // and then applies nothing.
        resetState();

        if (lines == null || lines.length == 0) {
            return;
        }

        if (encrypted) {
            ArrayList<String> secureLines = new ArrayList<String>();
            // Only the lines that decryptAndVerifyLines adds to secureLines replace the input and
            // get parsed.
            CryptoHelper.decryptAndVerifyLines(lines, secureLines);
            lines = new String[secureLines.size()];
            secureLines.toArray(lines);
        }

        for (int i = 0; i < lines.length; i++) {
            // A line needs at least two comma-separated fields and only the first two are read;
            // when a key repeats, the later line wins.
            String[] propItem = StringUtils.splitByChar(lines[i], ',');

            if (propItem.length >= 2) {
                if (StringUtils.isDigits(propItem[0])) {
                    // A key made only of digits sends its value to setContent instead of setting a
                    // field.
                    setContent(propItem[1]);

                } else if (propItem[0].equals("SecurityMode")) {
                    // The value is uppercased before lookup, so "windows" is passed to
                    // AuthMode.fromValue as "WINDOWS".
                    securityMode = AuthMode.fromValue(propItem[1].toUpperCase());

                } else if (propItem[0].equals("DeviceInactivityLockout")) {
                    deviceLockout = propItem[1];

                } else if (propItem[0].equals("DeviceInactivityMinutes")) {
                    try {
                        // Minutes become seconds, so "15" gives 900. An unparsable value keeps the
                        // current number and is traced under Operations.
                        deviceInactivitySeconds = Long.parseLong(propItem[1]) * 60L;
                    } catch (Exception e) {
                        getSettings().tracer.traceIf(TraceCategory.Operations, e.toString());
                    }

                } else if (propItem[0].equals("SessionInactivityLogout")) {
                    sessionLockout = propItem[1];

                } else if (propItem[0].equals("SessionInactivityMinutes")) {
                    try {
                        sessionInactivitySeconds = Long.parseLong(propItem[1]) * 60L;
                    } catch (Exception e) {
                        getSettings().tracer.traceIf(TraceCategory.Operations, e.toString());
                    }

                } else if (propItem[0].equals("AllowMCExit") || propItem[0].equals("AllowTCExit")) {
                    // Both keys set the same flag and the last one wins. Like the other flags,
                    // only the exact value "1" counts as true, so "true" gives false.
                    allowExit = propItem[1].equals("1");

                } else if (propItem[0].equals("RestrictFullDBReplication")) {
                    restrictFullDbReplication = propItem[1].equals("1");

                } else if (propItem[0].equals("AllowLogoffClientAppExec") || propItem[0].equals("AllowLogoffScriptExec")) {
                    allowLogoffClientAppExec = propItem[1].equals("1");

                } else if (propItem[0].equals("DisableSQLLogging")) {
                    disableSqlLogging = propItem[1].equals("1");
                    if (disableSqlLogging) {
                        // SQL tracing can only be switched off here; a "0" does not switch it back
                        // on.
                        getSettings().tracer.setTypeEnabled(TraceCategory.SQL, false);
                    }

                } else if (propItem[0].equals("AllowRememberMe")) {
                    allowRememberMe = propItem[1].equals("1");
                    if (!allowRememberMe) {
                        // The remembered user is cleared while parsing, so this also happens when
                        // the profile is loaded from the file.
                        RememberMeStore.forgetRememberUser();
                    }

                } else if (propItem[0].equals("RememberMeDurationDays")) {
                    try {
                        rememberMeDurationDays = Integer.parseInt(propItem[1]);
                    } catch (Exception e) {
                        // An unparsable day count falls back to 0, which save then passes to
                        // RememberMeStore.
                        rememberMeDurationDays = 0;
                    }

                } else if (propItem[0].equals("AllowPasscode")) {
                    allowPasscode = propItem[1].equals("1");

                } else if (propItem[0].equals("RequirePasscode")) {
                    requirePasscode = propItem[1].equals("1");

                } else if (propItem[0].equals("NumberOfUsersToCache")) {
                    try {
                        numberOfUsersToCache = Integer.parseInt(propItem[1]);
                    } catch (Exception e) {
                        // An unparsable value falls back to 1, but a missing key leaves the
                        // initState value of 0.
                        numberOfUsersToCache = 1;
                    }

                } else if (propItem[0].equals("LocationPollingFrequency")) {
                    try {
                        locationPollingFrequency = Integer.parseInt(propItem[1]);
                    } catch (Exception e) {
                        locationPollingFrequency = 0;
                    }

                } else if (propItem[0].equals("LocationReportingFrequency")) {
                    try {
                        locationReportingFrequency = Integer.parseInt(propItem[1]);
                    } catch (Exception e) {
                        locationReportingFrequency = 0;
                    }

                } else if (propItem[0].equals("SendMetricsFrequency")) {
                    try {
                        sendMetricsFrequency = Integer.parseInt(propItem[1]);
                    } catch (Exception e) {
                        sendMetricsFrequency = 0;
                    }

                } else if (propItem[0].equals("HttpListenerPort")) {
                    if (AppMain.appRepository != null) {
                        ConfigStore cs = AppMain.appRepository.configStore;
                        if (cs != null) {
                            // The port string goes straight into the config store, which is saved
                            // at once; this is skipped when the repository or its store is null.
                            cs.setHostHttpPort(propItem[1]);
                            AppMain.appRepository.configStore.save();
                        }
                    }

                } else if (propItem[0].equals("HttpUseSSL")) {
                    if (AppMain.appRepository != null) {
                        ConfigStore cs = AppMain.appRepository.configStore;
                        if (cs != null) {
                            // Any value except the exact "0" turns SSL on, so both "1" and "yes"
                            // enable it.
                            cs.setHttpCommType(!propItem[1].equals("0"));
                            AppMain.appRepository.configStore.save();
                        }
                    }
                } else if (propItem[0].equals("RecoverCredentialsByEmail")) {
                    recoverCredentialsByEmail = propItem[1].equals("1");

                } else if (propItem[0].equals("ServerAddressForCredentialRetrieval")) {
                    serverAddressForCredentialRetrieval = propItem[1];

                } else if (propItem[0].equals("AnalyticsBaseURL")) {
                    analyticsBaseUrl = propItem[1];

                } else if (propItem[0].equals("AnalyticsSiteName")) {
                    analyticsSiteName = propItem[1];

                } else if (propItem[0].equals("AnalyticsWorkbook")) {
                    analyticsWorkbook = propItem[1];

                } else if (propItem[0].equals("AnalyticsIFrameUrl")) {
                    analyticsIframeUrl = propItem[1];

                } else if (propItem[0].equals("AnalyticsType")) {
                    analyticsType = propItem[1];

                } else if (propItem[0].equals("AnalyticsTicketExpiredMessage")) {
                    String analyticsExpiredString = propItem[1];
                } else if (propItem[0].equals("UserOptOutPlatformMetrics")) {
                    userOptOutPlatformMetrics = propItem[1].equals("1");
                } else if (propItem[0].equals("PlatformMetricsLogElement")) {
                    Log.d("PlatformFilters", propItem[0] + " " + propItem[1]);
                    platformMetricsLogElement = propItem[1].equals("1");
                } else if (propItem[0].equals("PlatformMetricsLogSystem")) {
                    Log.d("PlatformFilters", propItem[0] + " " + propItem[1]);
                    platformMetricsLogSystem = propItem[1].equals("1");
                } else if (propItem[0].equals("PlatformMetricsLogCustom")) {
                    Log.d("PlatformFilters", propItem[0] + " " + propItem[1]);
                    platformMetricsLogCustom = propItem[1].equals("1");
                } else if (propItem[0].equals("PlatformMetricsLogError")) {
                    Log.d("PlatformFilters", propItem[0] + " " + propItem[1]);
                    platformMetricsLogError = propItem[1].equals("1");
                } else if (propItem[0].equals("ChatbotIdentityPoolId")) {
                    Log.d("ChatBot Pool ID", propItem[0] + " " + propItem[1]);
                    chatbotIdentityPoolId = propItem[1];
                } else if (propItem[0].equals("ChatbotRegion")) {
                    Log.d("ChatBot Region", propItem[0] + " " + propItem[1]);
                    chatbotRegion = propItem[1];

                } else if (propItem[0].equals("MobiPrintEnabled")) {
                    // Uses Boolean.parseBoolean, so only "true" in any letter case enables it; "1"
                    // leaves it false.
                    this.mobiPrintEnabled = Boolean.parseBoolean(propItem[1].trim());
                }
            }
        }

        // For example, DeviceInactivityMinutes of 15 with no DeviceInactivityLockout line gives 0
        // seconds; only a lockout value of exactly "1" keeps the 900.
        if (!deviceLockout.equals("1")) {
            deviceInactivitySeconds = 0;
        }
        if (!sessionLockout.equals("1")) {
            sessionInactivitySeconds = 0;
        }
    }

    public boolean           allowExit;
    public boolean           allowLogoffClientAppExec;
    public boolean           disableSqlLogging;
    /**
     * Seconds, computed as minutes times 60, and forced to 0 unless DeviceInactivityLockout is
     * "1"; sessionInactivitySeconds follows the same rule with SessionInactivityLogout.
     */
    public long              deviceInactivitySeconds;
    public long              sessionInactivitySeconds;
    public boolean           restrictFullDbReplication;
    public boolean           allowRememberMe;
    /** Remember-me checked and locked on the log-on dialog; no profile key sets it. */
    public boolean           forceRememberMe;
    /** Inactivity logoff enforced for every user, not only administrators; no profile key sets it. */
    public boolean           enforceWebLogoff;
    /**
     * Days parsed from RememberMeDurationDays; save copies this value into RememberMeStore after
     * each applied profile.
     */
    public int               rememberMeDurationDays;
    public boolean           allowPasscode;
    public boolean           requirePasscode;

    /**
     * Null until a SecurityMode line is parsed; AuthMode.fromValue receives the value uppercased.
     */
    public AuthMode        securityMode;
    public boolean           recoverCredentialsByEmail;
    public String            serverAddressForCredentialRetrieval;

    /**
     * 0 when the key is absent, 1 when its value fails to parse.
     */
    public int               numberOfUsersToCache;
    public int               locationPollingFrequency;
    public int               locationReportingFrequency;
    public int               sendMetricsFrequency;

    public String             analyticsBaseUrl;
    public String             analyticsSiteName;
    public String             analyticsWorkbook;
    public String             analyticsIframeUrl;
    public String             analyticsType;
    public boolean           userOptOutPlatformMetrics;
    public boolean           platformMetricsLogElement;
    public boolean           platformMetricsLogSystem;
    public boolean           platformMetricsLogCustom;
    public boolean           platformMetricsLogError;
    public boolean             mobiPrintEnabled;
    public String             chatbotIdentityPoolId;
    public String             chatbotRegion;
}
