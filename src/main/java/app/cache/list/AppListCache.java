/*
 * Keeps an in-memory array of AppInfo records backed by a text file in the session's storage area,
 * and answers lookups over it. The constructor loads that file. If only the older count-prefixed
 * list exists, it is first converted into the one-record-per-line format. saveAppList replaces
 * both the file and the array from a supplied string, and a version header line in that text can
 * trigger a refresh of global configuration values and elements. cleanCachedFiles then uses the
 * current array to delete .device and .brdt files that no record refers to.
 */
package app.cache.list;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.appconfig.storage.AppConfigDataSource;
import com.brinetia.mobileclient.ui.fontconfig.ConfigElementsLoader;

import app.engine.AppIdentifier;
import app.engine.AppInfo;
import app.login.ClientSession;
import app.scanner.FileStorage;
import app.util.Services;
import app.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public final class AppListCache {
    private static final String APP_LIST_FILE = "AppList.txt";
    private static final String LEGACY_SCRIPT_LIST_FILE = "ScriptList.txt";
    /**
     * Picks files by suffix for removeUnlistedDevices; the directory argument is not used.
     */
    private static final FilenameFilter deviceFilter = new FilenameFilter() {
        public boolean accept(final File dir, final String name) {
            return name.endsWith(".device");
        }
    };
    /**
     * Picks files by suffix for removeUnlistedBrdt.
     */
    private static final FilenameFilter brdtFilter = new FilenameFilter() {
        public boolean accept(final File dir, final String name) {
            return name.endsWith(".brdt");
        }
    };
    /**
     * Session that supplies storage paths, the tracer and the sessionVersion field written by
     * parseAppList; only load and loadLegacyApps check it for null before tracing.
     */
    private ClientSession config;

    /**
     * Current records, reset to an empty array at the start of load and saveAppList and replaced
     * as a whole by each successful parse.
     */
    private AppInfo[] apps;
    public AppListCache(final ClientSession config) {
        this.config = config;
        load();
    }

    private File getAppListFile() {
        return new File(FileStorage.getFullPath(config, APP_LIST_FILE, StorageLocation.OTHER));
    }

    private File getScriptListFile() {
        return new File(FileStorage.getFullPath(config, LEGACY_SCRIPT_LIST_FILE, StorageLocation.OTHER));
    }

    private void load() {
        apps = new AppInfo[0];
        final File appListFile = getAppListFile();
        // This flag is read before migrateAppList creates the new file, so after a migration the
        // new file is not read back and apps keeps the entries loadLegacyApps built. When both
        // files exist, the legacy one is just deleted.
        boolean appListFileExists = appListFile.exists();
        final File legacyScriptFile = getScriptListFile();
        if (legacyScriptFile.exists()) {
            if (!appListFileExists) {
                loadLegacyApps(legacyScriptFile);
                migrateAppList(appListFile, legacyScriptFile);
            } else {
                legacyScriptFile.delete();
            }
        }

        // An IOException here leaves apps empty, since parseAppList assigns the array only after
        // every line is read.
        if (appListFileExists) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(appListFile));
                parseAppList(reader);

            } catch (IOException ex) {
                if (config != null) {
                    config.tracer.traceFormatted(SessionTracer.TraceCategory.File, "Error reading AppList cached data.  %s", ex.toString());
                }
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Replaces the cached list with the given text. A null or empty string deletes the file and
     * leaves apps empty. Otherwise the text is written to disk and then parsed from the string
     * itself rather than the file, so apps is rebuilt even if the write failed.
     */
    public void saveAppList(final String appList) {
        apps = new AppInfo[0];
        final File appListFile = getAppListFile();
        if (appListFile.exists()) {
            appListFile.delete();
        }

        if (appList != null && appList.length() > 0) {
            FileWriter writer = null;
            try {
                writer = new FileWriter(appListFile);
                writer.write(appList);
            } catch (IOException e) {
                config.tracer.traceFormatted(SessionTracer.TraceCategory.File, "Error writing AppList cached data.  %s", e.toString());
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                parseAppList(new BufferedReader(new StringReader(appList)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A record matches when its product equals the configured environment, its region equals the
     * configured promo level, and it is enabled. Returns a new list, which is empty if nothing
     * matches.
     */
    public ArrayList<AppInfo> getMatchingApps() {
        final ArrayList<AppInfo> matches = new ArrayList<AppInfo>();

        final String promoLevel = AppMain.appRepository.configStore.getPromoLevel();
        final String environment = AppMain.appRepository.configStore.getEnvironment();

        for (final AppInfo i : apps) {
            if (i.getProduct().equals(environment) && i.getRegion().equals(promoLevel) && i.isEnabled()) {
                matches.add(i);
            }
        }

        return matches;
    }

    public AppInfo[] getApps() {
        return apps;
    }

    /**
     * Deletes each .brdt file directly in baseDir whose exact, case-sensitive name is not found by
     * List.contains in validFileNames.
     */
    public void removeUnlistedBrdt(final File baseDir, ArrayList<String> validFileNames) {
        final File[] allBrdts = baseDir.listFiles(brdtFilter);

        for (int i = 0; i < allBrdts.length; i++) {
            if (!validFileNames.contains(allBrdts[i].getName())) {
                allBrdts[i].delete();
            }
        }
    }

    /**
     * Linear scan that returns the first record whose id, region and product equal appId,
     * promoLevel and environment respectively, or null.
     */
    public AppInfo findApp(final String appId, final String promoLevel, final String environment) {
        if (apps != null) {
            for (AppInfo app : apps) {
                if (app.getId().equals(appId) && app.getRegion().equals(promoLevel) && app.getProduct().equals(environment)) {
                    return app;
                }
            }
        }
        return null;
    }

    private void loadLegacyApps(final File legacyAppFile) {
        final ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
        BufferedReader reader = null;

        try {
            int appCount = 0;
            reader = new BufferedReader(new FileReader(legacyAppFile));

            String appDetailStr = reader.readLine();
            if (appDetailStr != null && appDetailStr.length() > 0) {
                try {
                    appCount = Integer.parseInt(appDetailStr);
                } catch (Exception ex) {
                    // count line is not a number; treat the list as empty
                    appCount = 0;
                }
            }

            // If the file ends early, readLine returns null and those nulls go into AppInfo
            // unchanged.
            for (int i = 0; i < appCount; i++) {
                String legacyId = reader.readLine();
                String primaryFolder = reader.readLine();
                String altFolder = reader.readLine();
                String name = reader.readLine();
                String description = reader.readLine();
                String promoLevel = reader.readLine();
                String environment = reader.readLine();

                appList.add(new AppInfo(legacyId, primaryFolder, altFolder, name, description, promoLevel, environment));
            }

            apps = new AppInfo[appList.size()];
            appList.toArray(apps);

        } catch (IOException ex) {
            if (config != null) {
                config.tracer.traceFormatted(SessionTracer.TraceCategory.File, "Error reading AppList cached data.  %s", ex.toString());
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each non-empty line is one serialized AppInfo, except lines starting with '*', which hold
     * comma-separated version data; if several such lines appear, the last one wins.
     */
    private void parseAppList(BufferedReader reader) throws IOException {

        String[] versionInfo = null;
        final ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
        String appDetailStr = null;
        while ((appDetailStr = reader.readLine()) != null) {
            if (appDetailStr.length() > 0) {
                if (appDetailStr.startsWith("*")) {
                    versionInfo = StringUtils.splitByChar(appDetailStr, ',');
                } else {
                    appList.add(new AppInfo(appDetailStr));
                }
            }
        }

        apps = new AppInfo[appList.size()];
        appList.toArray(apps);

        // Needs at least three fields: field 2 is stored as the session version and passed on with
        // field 1. This runs after apps is assigned, so the list is already in place if the config
        // refresh fails.
        if (versionInfo != null && versionInfo.length > 2) {
            config.sessionVersion = versionInfo[2];
            updateGlobalConfig(versionInfo[1], config.sessionVersion);
        }

    }

    /**
     * The two checks are independent: global values are fetched when needNewGlobalValues says so,
     * and elements are deleted, fetched and reparsed when needNewGlobalElements says so. Any
     * exception, including a non-numeric glbVersion, is logged here and not rethrown.
     */
    private void updateGlobalConfig(String xmlVersion, String glbVersion) {
        try {
            // construye el XML con los archivos de configuracion globales
            StringBuilder _xml = new StringBuilder();
            ArrayList<String> _msg = new ArrayList<String>();
            ConfigElementsLoader _loader = null;
            AppConfigDataSource appSrc = new AppConfigDataSource();
            StringBuilder _msglog = new StringBuilder();

            if (appSrc.needNewGlobalValues(Double.parseDouble(glbVersion))) {
                AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.Operations, "Need new Global Config Values");
                Services.client.getConfigValues(_xml, "", _msg,
                        "configvalues.dat");
            }

            if (appSrc.needNewGlobalElements(xmlVersion)) {
                AppMain.appRepository.tracer.traceFormatted(SessionTracer.TraceCategory.Operations, "Need new Global Config Elements");
                appSrc.deleteGlobalElements();
                config.getGlobalConfigElements(_xml, _msglog);
                _loader = new ConfigElementsLoader(config);
                _loader.parseConfigElements(_xml.toString(), Double.parseDouble(glbVersion));
            }
        } catch (Exception e1) {
            Services.fileOptions.logError(1, "Error in getting globlas file ---", e1);
        }
    }

    /**
     * Writes each record as one serialized line, the format parseAppList reads. The legacy file is
     * deleted only after every line was written without an IOException.
     */
    private void migrateAppList(final File appListFile, final File legacyAppListFile) {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(appListFile));
            for (AppInfo app : apps) {
                writer.write(app.serialize());
                writer.newLine();
            }
            legacyAppListFile.delete();

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds two allow-lists from apps: each record's package name, and the file name of each of
     * its identifiers. It then deletes unmatched .device and .brdt files in the directory named by
     * the server base URL. With an empty apps, every such file is removed.
     */
    public void cleanCachedFiles() {
        final ArrayList<String> validPackages = new ArrayList<String>();
        final ArrayList<String> validBrdtFiles = new ArrayList<String>();
        final File baseDir = new File(Services.serverUrl.getBaseUrl());

        for (final AppInfo i : apps) {
            validPackages.add(i.getPackage());
            final ArrayList<AppIdentifier> ids = i.getIdentifiers();
            if (ids != null) {
                for (final AppIdentifier id : ids) {
                    validBrdtFiles.add(id.getFileName());
                }
            }
        }

        removeUnlistedDevices(baseDir, validPackages);
        removeUnlistedBrdt(baseDir, validBrdtFiles);
    }

    /**
     * Deletes each .device file in baseDir whose full name, suffix included, is not in
     * validPackages.
     */
    public void removeUnlistedDevices(final File baseDir, ArrayList<String> validPackages) {
        final File[] allFiles = baseDir.listFiles(deviceFilter);

        for (int i = 0; i < allFiles.length; i++) {
            if (!validPackages.contains(allFiles[i].getName())) {
                allFiles[i].delete();
            }
        }
    }
}
