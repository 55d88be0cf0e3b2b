/*
 * Resolves storage paths through FileStorage and the app repository: getFullPath gives a
 * location's file path with forward slashes, buildBasePath the location's directory, and
 * getServerRoot one of two roots.
 */
package app.net.paths;

import app.cache.list.StorageLocation;
import app.comm.FilePathResolver;
import app.scanner.FileStorage;
import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;

public class PathProvider implements FilePathResolver {
    @Override
    public String getFullPath(StorageLocation location, String path) {
        String basePath = FileStorage.getFullPath(
                AppMain.appRepository, path, location);
        // Backslash separators become forward slashes, so the full path has the same form
        // whichever separator resolvePath returned.
        return StringUtils.replace(basePath, "\\", "/");
    }

    public String buildBasePath(StorageLocation location) {
        return FileStorage.getLocationDir(location, AppMain.appRepository);
    }

    /**
     * True gives the handler's root path, false the external storage path; both get a trailing
     * slash.
     */
    public String getServerRoot(boolean isTransport) {
        if (isTransport) {
            return Services.handler.getRootPath() + "/";
        } else {
            return FileStorage.getExternalPath() + "/";
        }
    }
}
