/*
 * Drives an external scanning service entirely through broadcast intents. Construction sends a
 * profile-list query, and a static reply receiver copies the bundled "DSI" profile database into
 * the service's auto-import folder when that profile is missing. startListening and triggerScan
 * select the "DSI" profile and register the caller's listener for "com.datawedge.action.RECEIVE",
 * and the started flag keeps that registration to once; stopListening reverses it and resets to
 * "Profile0". getScannedBarcode reads the decoded text from such a broadcast, and pause/resume map
 * to stop/start listening, with resume also toggling the scanner plugin a second later.
 */
package app.scanner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Handler;
import android.util.Log;

import app.util.Services;

import com.brinetia.mobileclient.appmain.AppMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DataWedgeScanner implements BarcodeScanner {

    /**
     * Shared by all instances; loadExistingProfiles registers it on AppMain.context so it can
     * handle the reply to the profile-list query.
     */
    private static BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Services.fileOptions.logError(Log.DEBUG, "DATAWEDGE: Got response for Exisiting Profiles", null);
            // Unregisters before doing anything else, so each registration handles exactly one
            // reply; querying again needs another loadExistingProfiles call.
            context.unregisterReceiver(this);
            String action = "com.symbol.datawedge".concat(".api.RESULT_GET_PROFILES_LIST");

            if (intent != null) {
                // A reply without the profile-list extra is ignored, and nothing is copied.
                if (intent.hasExtra(action)) {
                    // Get profile list from data wedge, if not exists then copy the app's profile
                    String[] profiles = intent.getStringArrayExtra(action);
                    // Only a missing "DSI" entry triggers the copy; a null list counts as missing
                    // because containsAppProfile returns false for it.
                    if (containsAppProfile(profiles)) {
                        Services.fileOptions.logError(Log.DEBUG, "DATAWEDGE: Acme profile already exists for DataWedge", null);
                    } else {
                        copyAppProfile();
                        Services.fileOptions.logError(Log.DEBUG, "DATAWEDGE: Copied Acme profile to DataWedge", null);
                    }
                }

            }
        }

    };

    /**
     * Used for broadcasts, listener registration and the package lookup, so it must be non-null
     * before any of those run.
     */
    private Activity activity = null;
    /**
     * True only while the listener is registered; it stops startListening and triggerScan from
     * registering the same receiver twice.
     */
    private boolean started = false;
    /**
     * Caller-supplied receiver that gets the scan-result broadcasts; this class registers and
     * unregisters it but never reads it.
     */
    private BroadcastReceiver listener = null;

    public DataWedgeScanner(Activity activity, BroadcastReceiver listener) {
        this.activity = activity;
        this.listener = listener;
        // The profile query is sent straight away, so construction already needs a usable
        // activity.
        initialize();
    }

    private void initialize() {
        loadExistingProfiles();
    }

    /**
     * Copies the asset "dwprofile_DSI.db" to getAppProfilePath() only when no file exists there;
     * an existing file is left as it is. Failures are logged and never thrown to the caller.
     */
    private static void copyAppProfile() {
        AssetManager am = AppMain.context.getAssets();
        File profile = new File(getAppProfilePath());
        try {
            if (!profile.exists()) {
                if (!profile.getParentFile().exists()) {
                    profile.getParentFile().mkdirs();
                }

                InputStream in = am.open("dwprofile_DSI.db");
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(profile);

                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at end of stream; with a non-empty buffer it never returns
                    // 0, so this test stops only at the end.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }

                    out.flush();
                } finally {
                    // Close the streams
                    in.close();
                    if (out != null) {
                        out.close();
                    }
                }

                Services.fileOptions.logError(Log.DEBUG, "DATAWEDGE: Copied AcmeProfile To DataWedge AutoLoad Folder Successfully", null);
            }
        } catch (Exception e) {
            Services.fileOptions.logError(1, "DATAWEDGE: Exception in copy AcmeProfile To DataWedge AutoLoad Folder ", e);
        } finally {
            // Runs whether the copy succeeded, failed or was skipped: the file becomes readable by
            // everyone (ownerOnly false) and writable by its owner only (ownerOnly true).
            profile.setReadable(true, false);
            profile.setWritable(true, true);
        }
    }

    /**
     * Sends "DISABLE_PLUGIN" to the scanner-input plugin; it is called only from resumeScanner's
     * delayed task, and send failures are logged at debug level.
     */
    private void disableScanner() {
        Services.fileOptions.logError(Log.DEBUG, "DATAWEDGE: Disabling scanner for Acme profile", null);
        String action = "com.symbol.datawedge".concat(".api.ACTION_SCANNERINPUTPLUGIN");
        String extra = "com.symbol.datawedge".concat(".api.EXTRA_PARAMETER");
        Intent i = null;
        try {
            i = new Intent();
            i.setAction(action);
            i.putExtra(extra, "DISABLE_PLUGIN");
            activity.sendBroadcast(i);
        } catch (Exception e) {
            Services.fileOptions.logError(Log.DEBUG, "DATAWEDGE: Exception in disabling scanner for Acme profile", e);
        }
    }

    /**
     * Mirror of disableScanner with "ENABLE_PLUGIN"; it is also reached only through
     * resumeScanner's delayed task.
     */
    private void enableScanner() {
        Services.fileOptions.logError(Log.DEBUG, "DATAWEDGE: Enabling scanner for Acme profile", null);
        String action = "com.symbol.datawedge".concat(".api.ACTION_SCANNERINPUTPLUGIN");
        String extra = "com.symbol.datawedge".concat(".api.EXTRA_PARAMETER");
        Intent i = null;
        try {
            i = new Intent();
            i.setAction(action);
            i.putExtra(extra, "ENABLE_PLUGIN");
            activity.sendBroadcast(i);
        } catch (Exception e) {
            Services.fileOptions.logError(Log.DEBUG, "DATAWEDGE: Exception in enabling scanner for Acme profile", e);
        }
    }

    /**
     * Fixed absolute path in the service's auto-import folder; the file name is the same as the
     * asset copied into it.
     */
    private static String getAppProfilePath() {
        StringBuffer sb = new StringBuffer();
        sb.append("/enterprise/device/settings/datawedge/autoimport/");
        sb.append("dwprofile_DSI.db");
        return sb.toString();
    }

    private void loadExistingProfiles() {
        Services.fileOptions.logError(Log.DEBUG, "DATAWEDGE: Loading Exisiting Profiles", null);
        Intent i = new Intent();
        String action = "com.symbol.datawedge".concat(".api.ACTION");
        String extra = "com.symbol.datawedge".concat(".api.GET_PROFILES_LIST");
        i.setAction(action);
        i.putExtra(extra, "");

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.symbol.datawedge.api.RESULT_ACTION");
        filter.addCategory("android.intent.category.DEFAULT");
        // The receiver is registered before the query goes out, so a reply that comes back at once
        // is still caught.
        AppMain.context.registerReceiver(resultReceiver, filter);
        activity.sendBroadcast(i);
    }

    /**
     * Selects "Profile0" as the default profile; it returns false on every path, so the result
     * carries no status.
     */
    private boolean resetProfileToDefault() {
        Services.fileOptions.logError(Log.VERBOSE, "DATAWEDGE: Datawedge Resetting to Default Profile", null);
        String action = "com.symbol.datawedge".concat(".api.ACTION_RESETDEFAULTPROFILE");
        String extra = "com.symbol.datawedge".concat(".api.EXTRA_PROFILENAME");
        Intent i = null;
        try {
            i = new Intent();
            i.setAction(action);
            i.putExtra(extra, "Profile0");
            activity.sendBroadcast(i);
        } catch (Exception e) {
            Services.fileOptions.logError(1, "DATAWEDGE: Exception in resetting profile to Profile0 ", null);
        }
        return false;
    }

    /**
     * Makes "DSI" the default profile, broadcasting on AppMain.context; exceptions are logged, and
     * it returns false on every path.
     */
    private boolean switchToAppProfile() {
        Services.fileOptions.logError(Log.VERBOSE, "DATAWEDGE: Datawedge switching to Acme Profile", null);
        String action = "com.symbol.datawedge".concat(".api.ACTION_SETDEFAULTPROFILE");
        String extra = "com.symbol.datawedge".concat(".api.EXTRA_PROFILENAME");
        Intent i = null;
        try {
            i = new Intent();
            i.setAction(action);
            i.putExtra(extra, "DSI");
            AppMain.context.sendBroadcast(i);
        } catch (Exception e) {
            Services.fileOptions.logError(Log.DEBUG, "DATAWEDGE: Exception in switching profile to Acme ", e);
        }
        return false;
    }

    @Override
    public void showSymbologyPreferences() {

    }

    @Override
    public void saveSymbologyPreferemces() {

    }

    /**
     * Returns false without registering anything when the service package is absent. Otherwise the
     * listener is registered only on the first successful call; if switching the profile or
     * registering throws, started stays false and a later call tries again.
     */
    public boolean startListening() {
        boolean newScanSDK = isDataWedgeInstalled();
        if (!newScanSDK)
            return false;
        if (!started) {
            Services.fileOptions.logError(Log.VERBOSE, "DATAWEDGE: Datawedge Starting listener", null);
            try {
                switchToAppProfile();
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.datawedge.action.RECEIVE");
                activity.registerReceiver(listener, filter);
                started = true;
            } catch (Exception e) {
                Services.fileOptions.logError(1, "DATAWEDGE: Exception in starting DataWedge ", e);
            }
        }
        return started;
    }

    /**
     * Returns null for any broadcast whose action is not the receive action, and also when the
     * data_string extra is absent.
     */
    @Override
    public String getScannedBarcode(Intent intent) {
        String barcode = null;
        if (intent.getAction().equals("com.datawedge.action.RECEIVE")) {
            String dataString = "com.symbol.datawedge".concat(".data_string");
            barcode = intent.getStringExtra(dataString);
        }
        return barcode;
    }

    /**
     * Does nothing unless isZebraBuild() is true and the listener is registered. The steps run in
     * order: unregister, stop any soft scan, clear started, reset to "Profile0". If unregistering
     * throws, the remaining steps are skipped and started stays true.
     */
    public void stopListening() {
        Services.fileOptions.logError(Log.VERBOSE, "DATAWEDGE: Datawedge stopping listener", null);
        if (Services.fileOptions.isZebraBuild()) {
            if (started) {
                try {
                    activity.unregisterReceiver(listener);
                    String action = "com.symbol.datawedge".concat(".api.ACTION_SOFTSCANTRIGGER");
                    String extra = "com.symbol.datawedge".concat(".api.EXTRA_PARAMETER");
                    Intent i = new Intent();
                    i.setAction(action);
                    i.putExtra(extra, "STOP_SCANNING");
                    activity.sendBroadcast(i);
                    started = false;
                    resetProfileToDefault();
                } catch (Exception e) {
                    Services.fileOptions.logError(1, "DATAWEDGE: Exception in stopping DataWedge ", e);
                }
            }
        }
    }

    @Override
    public void finish() {

    }

    @Override
    public void pauseScanner() {
        stopListening();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this needs a thread that has one;
     * otherwise the constructor throws and the exception is logged. The enable/disable toggle runs
     * 1000 ms later, even when startListening returned false.
     */
    @Override
    public void resumeScanner(final boolean enable) {
        try {
            startListening();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (enable) {
                        enableScanner();
                    } else {
                        disableScanner();
                    }
                }
            }, 1000);
        } catch (Exception e) {
            Services.fileOptions.logError(1, "Exception resuming  Datawedge Scanner ", e);
        }
    }

    @Override
    public void scan() {
        triggerScan();
    }

    /**
     * Unlike startListening, this sends START_SCANNING before registering the listener;
     * registration still happens once only, guarded by started. It returns quietly when the
     * service package is absent.
     */
    public void triggerScan() {
        boolean newScanSDK = isDataWedgeInstalled();
        if (!newScanSDK)
            return;
        Services.fileOptions.logError(Log.VERBOSE, "DATAWEDGE: Datawedge Starting scanning", null);
        switchToAppProfile();
        String action = "com.symbol.datawedge".concat(".api.ACTION_SOFTSCANTRIGGER");
        String extra = "com.symbol.datawedge".concat(".api.EXTRA_PARAMETER");
        Intent i = new Intent();
        i.setAction(action);
        i.putExtra(extra, "START_SCANNING");
        try {
            activity.sendBroadcast(i);
            if (!started) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.datawedge.action.RECEIVE");
                activity.registerReceiver(listener, filter);
                started = true;
            }
        } catch (Exception e) {
            Services.fileOptions.logError(1, "DATAWEDGE: Exception in starting DataWedge ", e);
        }
    }

    @Override
    public void stopScanner() {
    }


    /**
     * Presence is judged by whether getPackageInfo throws NameNotFoundException; only that
     * exception is caught.
     */
    public boolean isDataWedgeInstalled() {
        boolean appInstalled = false;
        PackageManager pm = activity.getPackageManager();
        try {
            pm.getPackageInfo("com.symbol.datawedge", PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
            Services.fileOptions.logError(Log.DEBUG, "DATAWEDGE: DataWedge package not found  ", null);
        }
        return appInstalled;

    }

    /**
     * Exact, case-sensitive match on "DSI"; a null array gives false.
     */
    private static boolean containsAppProfile(String[] profiles) {
        if (profiles != null)
            for (String p : profiles) {
                if ("DSI".equals(p))
                    return true;
            }
        return false;
    }


}
