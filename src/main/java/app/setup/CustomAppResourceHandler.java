/*
 * Unpacks the assets bundled with a custom app into device storage and logs on with the
 * credentials encoded in a device file name. The constructor sets the shared FileStorage paths
 * under the given folder and chooses the storage root. copyAllResources loads the configuration
 * asset first, because device-file selection and the repository list read it, then copies the
 * Publish, App and Repository assets. The chosen device file name is kept in a static field, so
 * that loginWithDeviceFile, called later, can parse user, password, server and an optional version
 * from it. startApp tears the running session down on a background thread and flags the app for
 * reinitialization.
 */
package app.setup;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import app.cache.list.RepositoryList;
import app.device.RememberMeStore;
import app.engine.AppInfo;
import app.engine.AppInfoWrapper;
import app.engine.ResponseCache;
import app.engine.CommandThread;
import app.login.ClientSession;
import app.login.LoginSession;
import app.login.LogonResult;
import app.scanner.FileStorage;
import app.util.FlagBox;
import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class CustomAppResourceHandler {
  /**
   * Name of the selected device file, shared by all instances; set while copying App assets and
   * read by loginWithDeviceFile.
   */
  private static String deviceFile;
  private AssetManager assets = null;
  /**
   * Base directory for repository files: the internal files directory when external storage is not
   * mounted, otherwise the external storage directory.
   */
  private String storageRoot = null;
  private Properties config = null;
  private int displayWidth = 0;
  private int displayHeight = 0;

  public CustomAppResourceHandler(String dir) {
    // The four FileStorage paths are static, so constructing a handler redirects them for the
    // whole app; the three subfolders are joined under dir.
    FileStorage.rootFolder = dir;
    FileStorage.databasePath = StringUtils.joinPath(dir, "DataBase/");
    FileStorage.localFilesPath = StringUtils.joinPath(dir, "LocalFiles/");
    FileStorage.repositoryFilesPath = StringUtils.joinPath(dir, "RepositoryFiles/");
    assets = AppMain.context.getAssets();
    if (!FileStorage.isExternalStorageMounted()) {
      storageRoot = AppMain.context.getFilesDir().getAbsolutePath();
    } else {
      storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    }
  }

  public static boolean isAnonymous(String value) {
    // Matches the user id that logon sends when no remembered user exists, in any letter case.
    return value != null && value.equalsIgnoreCase("*ANONYMOUS");
  }

  private void copyAppFiles() {
    try {
      String[] contents = assets.list("App");
      if (contents.length > 0) {
        // A null or empty selection means an installed device file is newer, in which case neither
        // the device file nor any .wire file is copied.
        deviceFile = selectDeviceFile(contents);
        if (StringUtils.isEmpty(deviceFile)) {
          return;
        }
        copyFile(deviceFile, "App", null);
        copyAllAppFiles(contents);
      }
    } catch (Exception e) {
      Services.fileOptions.logError(1, "CustomAppResourceHandler :copyPublishedFiles Failed", e);
    }
  }

  private void copyPublishedFiles() {
    try {
      String[] contents = assets.list("Publish");
      if (contents.length > 0) {
        copyFiles(contents, "Publish", null);
      }
    } catch (Exception e) {
      Services.fileOptions.logError(1, "CustomAppResourceHandler :copyPublishedFiles Failed", e);
    }
  }

  private void copyRepositoryFiles() {
    try {
      String[] contents = assets.list("Repository");
      if (contents.length > 0) {
        // The target is the storage root plus the relative repository path, created first so
        // copyFile can write into it.
        File repositoryDir = new File(storageRoot + "/" + FileStorage.repositoryFilesPath);
        repositoryDir.mkdirs();
        copyFiles(contents, "Repository", repositoryDir.getAbsolutePath());
      }
    } catch (Exception e) {
      Services.fileOptions.logError(1, "CustomAppResourceHandler :copyRepositoryFiles Failed", e);
    }
  }

  private String listDeviceFiles() {

    // Returns the first name the file system lists among names ending in .device, matched without
    // regard to case, or null when there is none; the listing is not sorted.
    File[] contents = new File(Services.handler.getRootPath()).listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.toLowerCase().endsWith(".device");
      }
    });

    if (contents.length > 0) {
      return contents[0].getName();
    }

    return null;
  }

  private void loadConfig() {
    InputStream in = null;
    try {
      // The Properties object is created before the asset is opened, so a missing or unreadable
      // asset leaves config empty but not null, and lookups fall back to their defaults.
      config = new Properties();
      in = AppMain.context.getAssets().open("customappconfig.dat");
      config.load(in);
    } catch (FileNotFoundException e) {
      Services.fileOptions.logError(1, "CustomAppResourceHandler :loadCommunicationSettings Failed", e);
    } catch (IOException e) {
      Services.fileOptions.logError(1, "CustomAppResourceHandler :loadCommunicationSettings Failed", e);
    } finally {
      closeQuietly(in);
    }
  }

  private void readDisplaySize() {
    Display display = ((WindowManager) AppMain.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    displayWidth = display.getWidth();
    displayHeight = display.getHeight();
  }

  private void applyRepositoryInfo() {
    // The repository.info property names the file handed to RepositoryList; without it this step
    // is skipped.
    String repositoryInfoFileName = config.getProperty("repository.info", null);
    if (StringUtils.isEmpty(repositoryInfoFileName)) {
      return;
    }
    RepositoryList.writeCustomList(repositoryInfoFileName);
  }

  public void startApp() {
    // Stopped on the calling thread first; the teardown thread stops it again if it is still set.
    AppMain.inactivityMonitor.stopMonitor();
    // Teardown runs on a CommandThread: the session is marked logged off and the host stopped
    // before cached user state and lists are cleared and the session is closed.
    new CommandThread(new Runnable() {
      @Override
      public void run() {
        ClientSession state = AppMain.appRepository;
        state.loggedOn = false;
        state.hostStop();
        if (AppMain.inactivityMonitor != null) {
          AppMain.inactivityMonitor.stopMonitor();
        }
        // Wait until the monitor thread has ended
        Thread monitor;
        // Spins until the inactivity monitor thread has finished; the static reference is read
        // again on each pass, so a null or replaced monitor also ends the wait.
        do {
          monitor = AppMain.inactivityMonitor;
        } while (monitor != null && monitor.isAlive());
        AppMain.appRepository.userProfileCache.resetState();
        AppMain.appRepository.cachedLists.clear();
        AppMain.appRepository.close();
      }
    }).start();
    // Set on the calling thread right after the teardown thread starts, so it does not wait for
    // the teardown to finish.
    AppMain.needsInitialization = true;
  }

  public String getPrivacyPolicy() {
    if (config != null) return config.getProperty("privacy.policy");
    return null;
  }

  public Properties getConfig() {
    return config;
  }

  public void copyAllResources() {
    loadConfig();
    copyPublishedFiles();
    copyAppFiles();
    applyRepositoryInfo();
    copyRepositoryFiles();
  }

  public void loginWithDeviceFile() {
    // The static name is empty when no device file was selected while copying; the first .device
    // file in the root path is used instead.
    if (StringUtils.isEmpty(deviceFile)) {
      deviceFile = listDeviceFiles();
    }

    // The name before .device is split on '+' into user, password, server URL and an optional
    // version; for u+p+host+1.5.device the fields are u, p, host and 1.5.
    String deviceName = deviceFile.substring(0, deviceFile.indexOf(".device"));

    String[] props = StringUtils.splitByChar(deviceName, '+');
    String username = props[0];
    String password = props[1];
    String serverUrl = props[2];
    AppInfo input = new AppInfo(username, password, serverUrl, null);
    input.setDeviceFile(deviceFile);
    // Only a versioned device file sets a new current app. The server's app list is consulted, and
    // if its matching entry has a different edition, that entry replaces the input. Without a
    // version, currentApp is not reassigned.
    if (props.length > 3) {
      input.setVersion(props[3]);

      AppInfo latestEdition = resolveAppInfo(input);

      if (!input.getEdition().equals(latestEdition.getEdition())) {
        AppMain.appRepository.currentApp = new AppInfoWrapper(latestEdition);
      } else {
        AppMain.appRepository.currentApp = new AppInfoWrapper(input);
      }
    }
    // The current screen and the cached response for the current app's key are cleared so that the
    // next request starts fresh.
    AppMain.appRepository.currentScreen = null;
    ResponseCache.getInstance().remove(AppMain.appRepository.currentApp.getKey());
  }

  private String selectDeviceFile(String[] contents) {
    String selection = selectDeviceFileForPlatform(contents);
    String installedDevice = listDeviceFiles();

    if (!StringUtils.isEmpty(installedDevice)) {
      // Ids are the text before the first '+'. Versions are compared only when the asset and the
      // installed file share an id; a lower asset version, such as 1.2 against an installed 1.5,
      // yields null so the installed file is kept. Equal or higher versions return the asset name.
      String installedDeviceId = installedDevice.substring(0, installedDevice.indexOf('+'));
      String deviceFileId = selection.substring(0, selection.indexOf('+'));

      if (installedDeviceId.equals(deviceFileId)) {
        float selectionVersion = parseVersion(selection);
        float installedVersion = parseVersion(installedDevice);
        if (selectionVersion < installedVersion) {
          return null;
        }
      }
    }
    return selection;
  }

  public boolean logon() {
    boolean success;
    AppMain.appRepository.loggedOn = false;

    // Receives the logon message from logOnWithCredentials; its contents are not used here.
    StringBuilder identifier = new StringBuilder();
    String userId;
    String password;

    // Remembered credentials take priority; without them the anonymous user id is sent with an
    // empty password.
    LoginSession currentUser = RememberMeStore.loadRememberUser();
    if (currentUser != null) {
      userId = currentUser.getUserName();
      password = currentUser.getPassword();
    } else {
      userId = "*ANONYMOUS";
      password = "";
    }

    LogonResult result = AppMain.appRepository.logOnWithCredentials(userId, password, null, identifier);
    // Every result other than LOGON_SUCCEEDED counts as failure.
    switch (result) {
      case LOGON_SUCCEEDED:
        success = true;
        break;
      default:
        success = false;
        break;
    }

    return success;
  }

  private String findFirstValidDevice(String[] contents) {
    for (int i = 0; i < contents.length; i++) {
      // Skips .wire files and accepts the first name with exactly four '+'-separated parts, that
      // is, one carrying a version, such as u+p+host+1.5.device; returns null if none qualifies.
      if (!isWireFile(contents[i])) {
        String[] props = StringUtils.splitByChar(contents[i], '+');
        if (props.length == 4) {
          return contents[i];
        }
      }
    }
    return null;
  }

  private AppInfo resolveAppInfo(AppInfo input) {
    FlagBox receivedResponse = new FlagBox(true);
    // The flag starts enabled and is passed to the refresh; the returned list is searched only if
    // the flag is still enabled afterwards.
    List<AppInfo> list = Services.logger.refreshAppList(AppMain.appRepository, receivedResponse, true);

    if (receivedResponse.enabled) {
      Iterator<AppInfo> it = list.iterator();
      while (it.hasNext()) {
        AppInfo info = it.next();
        // AppInfo.equals decides the match, and the server's entry replaces the input so the
        // caller can compare editions; without a match the input is returned as is.
        if (info.equals(input)) {
          input = info;
          break;
        }
      }
    }
    return input;
  }

  private boolean isWireFile(String fileName) {
    return !StringUtils.isEmpty(fileName) && fileName.endsWith(".wire");
  }

  private String getDeviceName(String deviceInfo) {
    // Mapping entries have the form name, a tab, then WIDTHxHEIGHT; the name is the first tab
    // field.
    String[] args = StringUtils.splitByChar(deviceInfo, '\t');
    return args[0].trim();
  }

  private int scoreResolution(String deviceInfo) {
    String[] args = StringUtils.splitByChar(deviceInfo, '\t');
    String resolution = args[1].trim();
    int seperator = resolution.indexOf("x");
    String widthStr = resolution.substring(0, seperator);
    String heightStr = resolution.substring(seperator + 1);
    int width = Integer.parseInt(widthStr);
    int height = Integer.parseInt(heightStr);
    // The score is how far the entry falls short of the display in height plus in width. On an 800
    // by 1280 display, 720x1280 scores 80 and 800x1280 scores 0; a negative score means the entry
    // is larger in total than the display.
    return (displayHeight - height) + (displayWidth - width);
  }

  private String selectDeviceFileForPlatform(String[] contents) {
    String selection = null;
    try {
      // A single asset is used directly, whatever its type.
      if (contents.length == 1) {
        selection = contents[0];
      } else {
        // Without a platform.dimension.mapping property, the first versioned device file in the
        // asset list is chosen.
        String mappings = config.getProperty("platform.dimension.mapping", null);   //  mobile device vs device resolution
        if (mappings == null) {
          selection = findFirstValidDevice(contents);
        } else {
          String[] keyValuePairs = StringUtils.splitByChar(mappings, ',');
          Map<Integer, String> scoresToDeviceFilesMap = new HashMap<Integer, String>();

          // The display size must be read before scoring, since scoreResolution compares against
          // these fields.
          readDisplaySize();

          for (int i = 0; i < keyValuePairs.length; i++) {
            int score = scoreResolution(keyValuePairs[i]);
            // Entries larger than the display are dropped. Entries with equal scores overwrite one
            // another, so the later one in the list wins.
            if (score >= 0) {
              scoresToDeviceFilesMap.put(score, keyValuePairs[i]);
            }
          }

          if (scoresToDeviceFilesMap.size() > 0) {
            Set<Integer> s = new TreeSet<Integer>(scoresToDeviceFilesMap.keySet());
            // The smallest non-negative score is the closest fit; the result is the device name
            // written in the mapping, not checked against the asset list.
            Integer min = ((TreeSet<Integer>) s).first();
            selection = getDeviceName(scoresToDeviceFilesMap.get(min));
          } else {
            // When every mapped resolution exceeds the display, selection falls back to the first
            // versioned device file.
            selection = findFirstValidDevice(contents);
          }
        }
      }
    } catch (Exception e) {
      // On any failure, selection keeps whatever was set so far, possibly null.
      Services.fileOptions.logError(1, "CustomAppResourceHandler :selectDeviceFileForPlatform Failed ", e);
    }
    return selection;
  }

  private void copyAllAppFiles(String[] contents) {
    for (String file : contents) {
      // Only .wire files are copied here; the selected device file is copied separately by
      // copyAppFiles, so other device files in the App folder are not copied.
      if (isWireFile(file)) {
        copyFile(file, "App", null);
      }
    }
  }

  private void copyFiles(String[] contents, String root, String targetDir) {
    for (String filename : contents) {
      copyFile(filename, root, targetDir);
    }
  }

  private void copyFile(String filename, String root, String targetDir) {
    InputStream in = null;
    OutputStream out = null;
    String targetFileName = filename;
    try {
      // Assets are addressed as folder/name relative to the asset root.
      StringBuffer source = new StringBuffer(root).append("/").append(filename);
      in = assets.open(source.toString());
      // A null or empty target means the app's root path.
      if (StringUtils.isEmpty(targetDir)) {
        targetDir = Services.handler.getRootPath();
      }

      if (root.equals("Repository")) {
        // Repository assets lose the part of their name from the first '+' up to the first dot.
        targetFileName = toRepositoryName(targetFileName);
      }

      File outFile = new File(targetDir, targetFileName);
      // An existing file is never overwritten; the early return still closes the input in the
      // finally block.
      if (outFile.exists()) {
        return;
      }
      out = new FileOutputStream(outFile);
      byte[] buffer = new byte[1024];
      int read;
      // Copies in 1 KB chunks until read returns -1 at the end of the stream.
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
      // Streams are closed and set to null here so the finally block does not close them again; on
      // failure the finally block closes whatever is still open.
      in.close();
      in = null;
      out.flush();
      out.close();
      out = null;
    } catch (IOException e) {
      Services.fileOptions.logError(1, "CustomAppResourceHandler :copyFile Failed " + targetFileName, e);
    } finally {
      closeQuietly(in);
      closeQuietly(out);
    }
  }

  private static void closeQuietly(Closeable c) {
    if (c != null) {
      try {
        c.close();
      } catch (IOException e) {
        // ignored
      }
    }
  }

  private String toRepositoryName(String filename) {
    int idx = filename.indexOf('+');
    // For orders+v2.xml this gives orders.xml; the name must contain a '+'.
    return new StringBuffer(filename.substring(0, idx)).append(filename.substring(filename.indexOf('.'))).toString();
  }

  private float parseVersion(String app) {
    // Strips .device, then reads the fourth '+' field as a float: u+p+host+1.5.device gives 1.5,
    // and a name with fewer fields gives 0.
    String fileName = app.substring(0, app.indexOf(".device"));
    String[] props = StringUtils.splitByChar(fileName, '+');
    if (props.length > 3) {
      return Float.parseFloat(props[3]);
    }
    return 0;
  }
}
