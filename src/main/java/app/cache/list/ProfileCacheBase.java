/*
 * Keeps a cached profile file on local storage and rebuilds subclass state from its lines. The
 * constructor records the request message types and flags, then loads the file at once: loading
 * resets state, which clears content and calls initState, and then passes every line to loadLines.
 * save writes the new text, resets and reparses that same text, so memory matches what was saved.
 * Subclasses store the file's date in content through setContent, and getContent returns an empty
 * string when none was found.
 */
package app.cache.list;

import app.comm.status.MessageType2;
import app.device.CryptoHelper;
import app.login.ClientSession;
import app.scanner.FileStorage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public abstract class ProfileCacheBase implements ProfileSource {
    /**
     * Holds the cached file's date as set by the subclass; it is emptied on every reset, and
     * ConfigProfileCache tests for that empty value to decide whether a parse found a date.
     */
    private String content = "";
    private MessageType2 fileDateTime;
    private MessageType2 fileLocation;
    private String fileName;
    private boolean perUser;
    private boolean secure;
    private ClientSession settings;

    protected ProfileCacheBase(String filename, MessageType2 dateTime, boolean perUser, MessageType2 location, boolean secure, ClientSession settings) {
        this.fileName = filename;
        this.fileDateTime = dateTime;
        this.perUser = perUser;
        this.fileLocation = location;
        this.secure = secure;
        this.settings = settings;
        // Loading here runs the subclass's initState and loadLines before the subclass constructor
        // body and its field initializers run.
        loadFromFile();
    }

    private File getCacheFile() {
        // The path comes from FileStorage under the OTHER location, and each call builds a fresh
        // File for the same name.
        return new File(FileStorage.getFullPath(this.settings, this.fileName, StorageLocation.OTHER));
    }

    /**
     * A missing file leaves the freshly reset state; a read or parse error is traced to the
     * session and printed, so a bad cache does not abort construction.
     */
    private void loadFromFile() {
        resetState();
        BufferedReader reader = null;
        try {
            File file = getCacheFile();
            if (file.exists()) {
                ArrayList<String> lines = new ArrayList<>();
                reader = new BufferedReader(new FileReader(file));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    lines.add(line);
                }
                String[] tmp = new String[lines.size()];
                lines.toArray(tmp);
                loadLines(tmp);
            }
        } catch (Exception ex) {
            this.settings.tracer.traceFormatted(SessionTracer.TraceCategory.File, "Error reading SecurityProfile cached data.  %s", ex.toString());
            ex.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
    }

    @Override
    public final MessageType2 getFileDateTime() {
        return this.fileDateTime;
    }

    @Override
    public final MessageType2 getFileLocation() {
        return this.fileLocation;
    }

    @Override
    public final String getContent() {
        return this.content;
    }

    @Override
    public final boolean isPerUser() {
        return this.perUser;
    }

    @Override
    public final boolean isSecure() {
        return this.secure;
    }

    @Override
    public final boolean hasCacheFile() {
        return getCacheFile().exists();
    }

    /**
     * Clears the date first, then lets the subclass rebuild its own empty state.
     */
    public final void resetState() {
        this.content = "";
        initState();
    }

    public final void deleteFile() {
        File file = getCacheFile();
        if (file.exists()) {
            file.delete();
        }
    }

    protected ClientSession getSettings() {
        return this.settings;
    }

    /**
     * Writes first and then reparses the same text in memory, so the in-memory state matches the
     * argument even when the write fails, since writeFile only traces errors.
     */
    @Override
    public void save(String content) {
        writeFile(content);
        resetState();
        loadLines(splitLines(content));
    }

    protected final void writeFile(String content) {
        BufferedWriter writer = null;
        try {
            File file = getCacheFile();
            // Deleting up front means a null argument also clears the cache, and a write that
            // fails partway leaves no older file behind.
            if (file.exists()) {
                file.delete();
            }
            File folder = file.getParentFile();
            if (!folder.exists()) {
                folder.mkdirs();
            }
            // Empty content leaves no cache file behind
            if (content != null && content.length() > 0) {
                writer = new BufferedWriter(new FileWriter(file));
                writer.write(content);
            }
        } catch (Exception ex) {
            this.settings.tracer.traceFormatted(SessionTracer.TraceCategory.File, "Error writing USERS.DAT cached data.  %s", ex.toString());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
    }

    protected final void setContent(String content) {
        this.content = content;
    }

    protected String[] splitLines(String content) {
        ArrayList<String> lines = new ArrayList<>();
        // Breaks of \n, \r or \r\n all split lines, and a trailing break adds no empty line; for
        // example "a\nb\n" gives {"a","b"}.
        BufferedReader reader = new BufferedReader(new StringReader(content));
        try {
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                lines.add(line);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        String[] ret = new String[lines.size()];
        lines.toArray(ret);
        return ret;
    }

    /**
     * Decrypts in place, replacing each element of the caller's array.
     */
    protected void decryptLines(String[] lines) {
        String key = CryptoHelper.getSecretKey();
        for (int i = 0; i < lines.length; i++) {
            lines[i] = CryptoHelper.decryptString(lines[i], key);
        }
    }

    /**
     * Receives the file's lines in order; it is called after resetState both when loading from
     * disk and from save.
     */
    protected abstract void loadLines(String[] strArr);

    /**
     * Called from resetState, including during the base constructor, so it must not rely on
     * subclass field initializers.
     */
    protected abstract void initState();
}
