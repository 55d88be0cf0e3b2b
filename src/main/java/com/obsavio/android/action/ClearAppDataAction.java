/*
 * Deletes one app's directory under the shared storage directory and then blanks that app's
 * installed flag in preferences. The directory name comes from the apptoken attribute. The
 * preference key is the productid attribute followed by -installed, stored under the root view's
 * app token. A canonical-path check limits the deletion to paths inside the storage directory, and
 * the action completes in a finally block whether or not anything was deleted.
 */
package com.obsavio.android.action;

import com.obsavio.android.container.Container;
import com.obsavio.android.core.PreferenceUtil;
import com.obsavio.android.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Clean the app data for an app.
 */
public class ClearAppDataAction extends Action {
  /**
   * Constructor
   * 
   * @param actionManager
   *          {@link ActionManager} that executes the {@link Action}.
   * @param parent
   *          Parent {@link Action}.
   * @param properties
   *          Properties of this {@link Action}.
   */
  public ClearAppDataAction(ActionManager actionManager, Action parent,
      Map<String, String> properties) {
    super(actionManager, parent, properties);
  }

  @Override
  public void run2(Container container) {
    try {
      applyAttributes();
      String appToken = getAttribute("apptoken");
      String productId = getAttribute("productid");
      File baseDir = FileUtils.getStorageDir();
      String filePath = baseDir.getAbsolutePath() + "/" + appToken;
      if (filePath != null && isInsideDir(baseDir, new File(filePath))) {
        FileUtils.delete(new File(filePath));
        PreferenceUtil.putPreference(container.getRootView().getAppToken(), productId + "-installed",
            "");
    }
    } finally {
    complete(container);
    }
  }

  private static boolean isInsideDir(File dir, File file) {
    try {
      String dirPath = dir.getCanonicalPath();
      // The appended separator stops a sibling from matching: for /data/base the prefix is
      // /data/base/, which /data/base2/x does not start with. A path that canonicalizes to the
      // directory itself also fails.
      String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
      return file.getCanonicalPath().startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }
}
