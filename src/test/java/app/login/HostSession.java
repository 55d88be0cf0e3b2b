/*
 * Sets up the app's services and session against a local HostServer so log-on tests can run
 * without a splash screen. startHost opens the host first, and start then writes its ports into
 * the session's config. start fills the static Services and AppMain fields in an order where each
 * object exists before the next one reads it. It finishes by caching a security profile, as an
 * earlier log-on would have left. The nested Dialogs answers the log-on's prompts from the static
 * userAgrees and newPassword, so a test sets those before it logs on.
 */
package app.login;

import android.app.Application;
import android.preference.PreferenceManager;

import app.cache.list.SecurityProfile;
import app.cache.list.StorageLocation;
import app.comm.ThreadSafeClient;
import app.device.CryptoHelper;
import app.device.DatabaseReplicator;
import app.device.DateFormatter;
import app.device.DeviceInfo;
import app.device.LocaleNumberSymbols;
import app.device.ServerUrl;
import app.device.ValueStoreImpl;
import app.localdb.AppFileLoader;
import app.scanner.FileStorage;
import app.util.Services;

import com.brinetia.mobileclient.appmain.AppMain;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import stubs.host.HostServer;

/**
 * Starts the app's session the way SplashScreen does, pointed at a stand-in host on 127.0.0.1.
 */
public final class HostSession {
    /** What the user answers to the log-on dialogs (acknowledgement, change password). */
    public static boolean userAgrees;
    /** The new password the user types when the log-on asks for one; null cancels. */
    public static String newPassword;

    private HostSession() {
    }

    /**
     * Passes 0 for both listeners; the ports actually used are read back later through getPort and
     * getHttpPort, which start writes into the config.
     */
    public static HostServer startHost() throws Exception {
        HostServer host = new HostServer();
        host.start(0);
        host.startHttp(0);
        return host;
    }

    /**
     * Pass a null host to build a session with no host behind it; newComms is stored as the
     * "newCommsPref" preference before any service is created.
     */
    public static ClientSession start(HostServer host, boolean newComms) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppMain.context = app;
        // commit writes synchronously, so the preference is already stored when later code reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("newCommsPref", newComms).commit();
        Services.logger = new Dialogs();
        Services.handler = new ValueStoreImpl();
        // Must follow the handler assignment, because config is the handler's own store.
        Services.config = Services.handler.getStore();
        AppMain.cacheStore = new ServerUrl();
        AppMain.cacheStore.setBaseUrl(app.getFilesDir().getAbsolutePath());
        Services.handler.setRootPath(app.getFilesDir().getAbsolutePath());
        Services.serverUrl = AppMain.cacheStore;
        Services.numberSymbols = new LocaleNumberSymbols();
        AppMain.deviceInfo = new DeviceInfo();
        Services.fileOptions = AppMain.deviceInfo;
        Services.client = new ThreadSafeClient();
        Services.dateFormatter = new DateFormatter();
        Services.localDbManager = new DatabaseReplicator();
        ClientSession session = new ClientSession();
        AppMain.appRepository = session;
        session.configStore.setLocalFilePath(FileStorage.localFilesPath);
        session.configStore.setRepositoryPath(FileStorage.repositoryFilesPath);
        session.configStore.setLocalDbPath(FileStorage.databasePath);
        FileStorage.ensureDirectories();
        session.configStore.setHostIp("127.0.0.1");
        // With no host, port 1 is written so the config still holds a port value.
        session.configStore.setHostPort(host == null ? 1 : host.getPort());
        session.configStore.setHostHttpPort(host == null ? 1 : host.getHttpPort());
        session.configStore.setCommType(true);
        session.configStore.setCommTimeOut(5);
        session.configStore.setDeviceName("DEVICE01");
        // Saved only after every field is set, so the stored config is complete.
        session.configStore.save();
        // Runs after ensureDirectories and save, because the file path comes from the session's
        // configured locations.
        cacheSecurityProfile(session, "1,20261201000000", "SecurityMode,STANDARD", "AllowRememberMe,1");
        return session;
    }

    /**
     * The device holds a profile from an earlier log-on: Security.dat as SecurityProfile.save
     * wrote it, lines encrypted for the app's key, its last line the signature, which loading
     * from the cache doesn't check.
     */
    public static void cacheSecurityProfile(ClientSession session, String... lines) throws Exception {
        Field f = CryptoHelper.class.getDeclaredField("rsaPrivateModulus");
        f.setAccessible(true);
        // Signum 1 reads the decoded bytes as a positive number even when the top bit is set.
        BigInteger modulus = new BigInteger(1, android.util.Base64.decode((String) f.get(null), android.util.Base64.DEFAULT));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // The key is rebuilt from the private modulus with 65537 as its public exponent, so the
        // app's private key can decrypt these lines.
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(modulus, BigInteger.valueOf(65537))));
        // FileStorage resolves the OTHER location for this session.
        File file = new File(FileStorage.getFullPath(session, "Security.dat", StorageLocation.OTHER));
        // Creates the folder the file goes in.
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            for (String line : lines) {
                // Each line is one RSA block in UTF-16LE, so PKCS#1 padding caps its length: with
                // a 2048-bit modulus that is 245 bytes, or 122 characters.
                byte[] enc = cipher.doFinal(line.getBytes("UTF-16LE"));
                // The width pads to two hex digits per byte, so leading zero bytes survive: a
                // 256-byte block always gives 512 characters, where plain BigInteger hex would
                // drop a leading 0x05 byte's zero and give 511.
                w.write(String.format("%0" + (enc.length * 2) + "X", new BigInteger(1, enc)) + "\n");
            }
            // Fills the signature slot as the last line.
            w.write("00\n");
        }
        // Built only after the writer is closed, so anything it reads from Security.dat sees the
        // lines just written.
        session.securityProfile = new SecurityProfile(session);
    }

    /** The dialogs the log-on path opens, answered as the test's user would. */
    static final class Dialogs extends AppFileLoader {
        @Override public void openFile(String fileName) { }
        @Override public void showMessage(String caption, String message) { }
        @Override public int getProgress() { return 0; }
        @Override public void setProgress(int progress) { }
        @Override public void resetProgress() { }
        @Override public void setProgressStep(int from, int to) { }
        @Override public void endProgress() { }
        @Override public void setProgressVisible(boolean val) { }
        @Override public boolean isFileCached(String acknowledgement) { return userAgrees; }
        @Override public boolean checkFileState(String fileName, boolean careIfAppused) { return userAgrees; }
        @Override public void removeFile(String fileName) { }
        @Override public void deleteFile(String fileName) { }
        /** The change-password dialog: changes the current user's password on the host. */
        @Override public boolean isNetworkAvailable() {
            // Changes the password from the current user's stored one to newPassword; a null
            // newPassword returns false without calling the host, and the message buffer is
            // discarded.
            LoginValidator user = AppMain.appRepository.getCurrentUser();
            return newPassword != null && AppMain.appRepository.changePassword(user.getUserId(), user.password,
                    newPassword, false, new StringBuilder());
        }
        @Override public boolean isLicensed() { return userAgrees; }
        @Override public void logMessage(String msg) { }
    }
}
