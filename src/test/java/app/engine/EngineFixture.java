/*
 * Builds a ClientSession with the shared services a real start-up installs. It assigns the static
 * Services and AppMain fields, points the cache and value store at the app's files directory,
 * creates the session's storage folders, and loads the main language table so Messages lookups
 * return text. Tests call session() before anything else because it overwrites these globals each
 * time.
 */
package app.engine;

import app.comm.ThreadSafeClient;
import app.device.ActivityDialogs;
import app.device.DatabaseReplicator;
import app.device.DateFormatter;
import app.device.DeviceInfo;
import app.device.LocaleNumberSymbols;
import app.device.ServerUrl;
import app.device.ValueStoreImpl;
import app.login.ClientSession;
import app.marker.Messages;
import app.scanner.FileStorage;
import app.util.Services;
import com.brinetia.mobileclient.appmain.AppMain;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The session as SplashScreen sets it up, with the host's main language table cached. */
public final class EngineFixture {
    private EngineFixture() {
    }

    public static ClientSession session() throws Exception {
        Services.logger = new ActivityDialogs();
        Services.handler = new ValueStoreImpl();
        // config has to be assigned after handler, because it is read from the handler's store.
        Services.config = Services.handler.getStore();
        AppMain.cacheStore = new ServerUrl();
        String path = AppMain.context.getFilesDir().getAbsolutePath();
        AppMain.cacheStore.setBaseUrl(path);
        Services.handler.setRootPath(path);
        Services.serverUrl = AppMain.cacheStore;
        Services.numberSymbols = new LocaleNumberSymbols();
        AppMain.deviceInfo = new DeviceInfo();
        Services.fileOptions = AppMain.deviceInfo;
        Services.client = new ThreadSafeClient();
        Services.dateFormatter = new DateFormatter();
        Services.localDbManager = new DatabaseReplicator();
        AppMain.appRepository = new ClientSession();
        ClientSession session = AppMain.appRepository;
        session.configStore.setLocalFilePath(FileStorage.localFilesPath);
        session.configStore.setRepositoryPath(FileStorage.repositoryFilesPath);
        session.configStore.setLocalDbPath(FileStorage.databasePath);
        FileStorage.ensureDirectories();
        // The table is read as UTF-8 text and saved whole into the message source. The path is
        // relative, so it resolves against the working directory the tests run from.
        Messages.messageSource.save(new String(Files.readAllBytes(new File("stubs/host-data/profile/LangMain.dat").toPath()), StandardCharsets.UTF_8));
        return session;
    }
}
