package app.comm;

import app.cache.list.StorageLocation;

public interface FilePathResolver {

    /**
     * Gives the full path of the named file in the given storage location.
     */
    String getFullPath(StorageLocation location, String fileName);

}
