/*
 * Describes a cached profile file: its request message types, cached date, flags, and how to save
 * new content.
 */
package app.cache.list;

import app.comm.status.MessageType2;

public interface ProfileSource {
    MessageType2 getFileDateTime();

    void save(String str);

    MessageType2 getFileLocation();

    String getContent();

    boolean isPerUser();

    boolean isSecure();

    boolean hasCacheFile();
}
