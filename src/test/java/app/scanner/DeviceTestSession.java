/*
 * Builds the same static services and ClientSession that the splash screen sets up, with no host
 * and no saved config, then pushes a client state so the session acts as a started app. Tests call
 * start in setUp and use the session it returns.
 */
package app.scanner;

import app.comm.ThreadSafeClient;
import app.device.ActivityDialogs;
import app.device.DatabaseReplicator;
import app.device.DateFormatter;
import app.device.DeviceInfo;
import app.device.LocaleNumberSymbols;
import app.device.ServerUrl;
import app.device.ValueStoreImpl;
import app.login.ClientSession;
import app.util.Services;

import com.brinetia.mobileclient.appmain.AppMain;

import org.robolectric.RuntimeEnvironment;

/** The services and session the splash screen sets up, with the client state of a started app. */
public final class DeviceTestSession {
    private DeviceTestSession() {
    }

    public static ClientSession start() {
        // A monitor left running by an earlier start would log this one off.
        if (AppMain.inactivityMonitor != null)
            AppMain.inactivityMonitor.stopMonitor();
        // Cleared together with the timeout flag, so a timeout from an earlier test does not carry
        // over.
        AppMain.inactivityMonitor = null;
        AppMain.sessionTimedOut = false;
        Services.logger = new ActivityDialogs();
        Services.handler = new ValueStoreImpl();
        // Taken from the handler, so the two must be assigned in this order.
        Services.config = Services.handler.getStore();
        AppMain.cacheStore = new ServerUrl();
        String files = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        AppMain.cacheStore.setBaseUrl(files);
        // The cache store and the handler share the application's files directory as their root.
        Services.handler.setRootPath(files);
        Services.serverUrl = AppMain.cacheStore;
        Services.numberSymbols = new LocaleNumberSymbols();
        AppMain.deviceInfo = new DeviceInfo();
        Services.fileOptions = AppMain.deviceInfo;
        Services.client = new ThreadSafeClient();
        Services.dateFormatter = new DateFormatter();
        Services.localDbManager = new DatabaseReplicator();
        AppMain.appRepository = new ClientSession();
        AppMain.appRepository.configStore.setLocalFilePath(FileStorage.localFilesPath);
        AppMain.appRepository.configStore.setRepositoryPath(FileStorage.repositoryFilesPath);
        // Runs after the paths are set, so the folders are created where the session looks.
        FileStorage.ensureDirectories();
        // Without a pushed client state, steps that write session.clientState would have nothing
        // to write to.
        AppMain.appRepository.pushClientState();
        return AppMain.appRepository;
    }
}
