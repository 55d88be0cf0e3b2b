package app.comm;

import app.cache.list.StorageLocation;

public interface RequestEncoder {

    /**
     * Produces the encoded form of a request for the given storage location.
     */
    String encode(StorageLocation location, String request);

}
