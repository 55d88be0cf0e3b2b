/*
 * Keeps a most-recent-first list of cached user logins, each stored as its encrypted line and
 * keyed by the user ID found by decrypting it. The constructor loads Cache.dat, which may hold one
 * comma-separated line or one entry per line, and each loaded entry goes through storeEntry
 * without writing back. addEntry also goes through storeEntry, which moves the user to the front,
 * trims the list to the configured limit and rewrites the file. getUser decrypts a stored line on
 * demand into a new UserSession.
 */
package app.cache.list;

import app.device.CryptoHelper;
import app.login.ClientSession;
import app.login.UserSession;
import app.scanner.FileStorage;
import app.util.StringUtils;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class UserDataCache {
    /**
     * Pairs the plain user ID used for lookups with the still-encrypted line that is written to
     * disk.
     */
    private final class CacheEntry {
        private String key;
        private String line;

        CacheEntry(String key, String line) {
            this.key = key;
            this.line = line;
        }
    }

    /**
     * Index 0 is the most recently stored user.
     */
    private ArrayList<CacheEntry> entries;
    private ClientSession settings;

    public UserDataCache(ClientSession settings) {
        this.settings = settings;
        this.entries = new ArrayList<>();
        loadFromFile();
    }

    private File getCacheFile() {
        return new File(FileStorage.getFullPath(this.settings, "Cache.dat", StorageLocation.OTHER));
    }

    private void addEntriesFrom(String line, String key) {
        String[] logins = StringUtils.splitByChar(line, ',');
        for (int i = 0; i < logins.length; i++) {
            addDecodedEntry(logins[i], key);
        }
    }

    private void writeEntries() {
        File file = getCacheFile();
        // The old file is removed first, so an empty list leaves no file at all.
        if (file.exists()) {
            file.delete();
        } else {
            File parent = file.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
        }
        if (this.entries.size() > 0) {
            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new FileWriter(file));
                // Oldest entry first, newest last
                for (int i = this.entries.size() - 1; i >= 0; i--) {
                    writer.write(this.entries.get(i).line);
                    // No newline follows the final line, so reloading produces no trailing empty
                    // entry.
                    if (i != 0) {
                        writer.newLine();
                    }
                }
            } catch (IOException ex) {
                this.settings.tracer.traceFormatted(SessionTracer.TraceCategory.File, "Error writing cached user data. %s", ex.toString());
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ex2) {
                        ex2.printStackTrace();
                    }
                }
            }
        }
    }

    public void addEntry(String userId, String line) {
        storeEntry(userId, line, true);
    }

    private void addDecodedEntry(String line, String key) {
        // Only the user ID comes from the decrypted text; the encrypted line is stored unchanged,
        // and lines whose ID cannot be parsed are dropped.
        String userId = UserSession.parseUserId(CryptoHelper.decryptString(line, key));
        if (userId != null) {
            storeEntry(userId, line, false);
        }
    }

    public boolean hasEntries() {
        return this.entries != null && this.entries.size() > 0;
    }

    private void storeEntry(String userId, String line, boolean persist) {
        // -1: no limit, 0: caching disabled, otherwise the maximum number of entries
        int max = StringUtils.isEmpty(this.settings.configStore.getPlatformId()) ? -1 : app.util.NumberFormatter.parseIntOr(this.settings.configStore.getPlatformId(), -1);
        // A limit of 0 clears only the in-memory list; the file is not rewritten here, even when
        // called from addEntry.
        if (max == 0 || userId == null) {
            if (max == 0 && this.entries.size() > 0) {
                this.entries.clear();
            }
            return;
        }
        boolean changed = false;
        boolean add = true;
        for (int i = 0; i < this.entries.size(); i++) {
            CacheEntry entry = this.entries.get(i);
            if (userId.equals(entry.key)) {
                // If the user is already newest with identical data, nothing changes and no write
                // happens; otherwise the old entry is removed and re-added at the front below.
                if (i == 0 && line.equals(entry.line)) {
                    add = false;
                } else {
                    this.entries.remove(i);
                }
                break;
            }
        }
        if (add) {
            this.entries.add(0, new CacheEntry(userId, line));
            changed = true;
        }
        // For example, with a limit of 3 and [B,C,D], adding A gives [A,B,C,D] and then [A,B,C].
        if (max > 0 && this.entries.size() > max) {
            for (int i = this.entries.size() - 1; i >= max; i--) {
                this.entries.remove(i);
            }
            changed = true;
        }
        // Entries read from the file pass persist=false, so loading never rewrites the file.
        if (persist && changed) {
            writeEntries();
        }
    }

    private void loadFromFile() {
        File file = getCacheFile();
        if (file.exists()) {
            String key = CryptoHelper.getSecretKey();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                String firstLine = reader.readLine();
                if (firstLine != null) {
                    // Entries are either comma-separated on one line or one per line
                    if (firstLine.contains(",")) {
                        addEntriesFrom(firstLine, key);
                    } else {
                        // Each line is pushed to the front as it is read, so the file's last and
                        // newest line ends at index 0 and the order is restored; with a limit of
                        // 2, lines A, B, C load as [C,B].
                        readEntries(firstLine, reader, key);
                    }
                }
            } catch (IOException ex) {
                this.settings.tracer.traceFormatted(SessionTracer.TraceCategory.File, "Error reading cached user data. %s", ex.toString());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ex2) {
                        ex2.printStackTrace();
                    }
                }
            }
        }
    }

    private void readEntries(String line, BufferedReader reader, String key) throws IOException {
        addDecodedEntry(line, key);
        while (true) {
            line = reader.readLine();
            if (line != null) {
                addDecodedEntry(line, key);
            } else {
                return;
            }
        }
    }

    /**
     * Returns a new UserSession parsed from the decrypted line on each call, or null for a null or
     * unknown ID.
     */
    public UserSession getUser(String userId) {
        if (userId != null) {
            Iterator<CacheEntry> it = this.entries.iterator();
            while (it.hasNext()) {
                CacheEntry entry = it.next();
                if (userId.equals(entry.key)) {
                    UserSession user = new UserSession();
                    user.parseLine(CryptoHelper.decryptString(entry.line, CryptoHelper.getSecretKey()));
                    return user;
                }
            }
            return null;
        }
        return null;
    }
}
