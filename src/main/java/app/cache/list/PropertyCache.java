/*
 * Holds a named set of string key/value settings cached in a text file in FileStorage's OTHER
 * location. It is also offered as a profile source whose date-time and file request types are the
 * two message types given at construction. Loading and save both go through parse, which picks one
 * of two text layouts from the second line: a version, a pair count and then key and value lines,
 * or a DT:version line followed by key~value lines. save writes the given text to the file and
 * then reparses that same text, so entries and version track the last saved content. getValue and
 * putEntry override two keys with fixed text.
 */
package app.cache.list;

import app.comm.status.MessageType2;
import app.login.ClientSession;
import app.scanner.FileStorage;
import app.util.Services;
import app.util.StringHolder;
import app.util.StringUtils;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

public final class PropertyCache implements ProfileSource
{
    /**
     * Key that marks the first line of the separator layout as carrying the version, as in
     * DT:version.
     */
    private static String dateTagKey;
    private static char keyValueSeparator;
    private static char entrySeparator;
    /**
     * Parsed settings; created on first load and cleared, not replaced, on reload.
     */
    private HashMap<String, String> entries;
    /**
     * Version string from the file header, reported by getContent; it is empty when the file gives
     * none.
     */
    private String version;
    private String name;
    private MessageType2 primarySource;
    private MessageType2 secondarySource;
    private ClientSession context;
    
    static {
        PropertyCache.dateTagKey = "DT";
        PropertyCache.keyValueSeparator = ':';
        PropertyCache.entrySeparator = '~';
    }
    
    public PropertyCache(final String name, final MessageType2 primarySource, final MessageType2 secondarySource, final ClientSession context) {
        this(name, primarySource, secondarySource, context, null);
    }
    
    /**
     * Factory that also passes a StringHolder, which receives the line after the counted pairs
     * when the file uses the counted layout.
     */
    public static PropertyCache create(final String name, final MessageType2 primarySource, final MessageType2 secondarySource, final ClientSession context, final StringHolder stringHolder) {
        return new PropertyCache(name, primarySource, secondarySource, context, stringHolder);
    }
    
    private File configFile() {
        return new File(FileStorage.getFullPath(this.context, String.valueOf(this.name) + ".txt", StorageLocation.OTHER));
    }
    
    @Override
    public MessageType2 getFileLocation() {
        return this.secondarySource;
    }
    
    @Override
    public String getContent() {
        return this.version;
    }
    
    /**
     * The name changes first so that configFile then resolves the new path. An existing file at
     * the new name is deleted before the rename, and when the old file is missing only the name
     * changes. Entries are not reloaded.
     */
    public void renameFile(final String name) {
        final File oldFile = this.configFile();
        this.name = name;
        final File newFile = this.configFile();
        if (oldFile.exists()) {
            if (newFile.exists()) {
                newFile.delete();
            }
            oldFile.renameTo(newFile);
        }
    }
    
    @Override
    public boolean hasCacheFile() {
        return this.configFile().exists();
    }
    
    public void clearEntries() {
        this.entries.clear();
    }
    
    public void deleteFile() {
        // Clears the entries but leaves the version as it was.
        this.entries.clear();
        final File configFile = this.configFile();
        if (configFile.exists()) {
            configFile.delete();
        }
    }
    
    private PropertyCache(final String name, final MessageType2 primarySource, final MessageType2 secondarySource, final ClientSession context, final StringHolder stringHolder) {
        this.version = "";
        this.name = name;
        this.primarySource = primarySource;
        this.secondarySource = secondarySource;
        this.context = context;
        this.loadFromFile(stringHolder);
    }
    
    /**
     * Resolves the same path that configFile uses for a given name, without needing an instance.
     */
    public static File fileFor(final String s, final ClientSession clientSession) {
        return new File(FileStorage.getFullPath(clientSession, String.valueOf(s) + ".txt", StorageLocation.OTHER));
    }
    
    public boolean hasKey(final String s) {
        return this.entries.containsKey(s);
    }
    
    public String getValue(final String s) {
        // For a custom app, the ProgramName key always returns the app_name string resource
        // whatever the file holds; other missing keys return null.
        if (Services.fileOptions.isCustomApp() && s.equals("ProgramName")) {
            return AppMain.context.getString(R.string.app_name);
        }
        return this.entries.get(s);
    }
    
    @Override
    public boolean isPerUser() {
        return false;
    }
    
    @Override
    public boolean isSecure() {
        return false;
    }
    
    @Override
    public MessageType2 getFileDateTime() {
        return this.primarySource;
    }
    
    @Override
    public void save(final String s) {
        final File configFile = this.configFile();
        if (configFile.exists()) {
            configFile.delete();
        }
        // Missing parent directories are created before the write.
        final File parent = configFile.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(configFile);
            fileWriter.write(s);
        }
        catch (IOException ex) {
            this.context.tracer.traceFormatted(SessionTracer.TraceCategory.File, "Error writing %s cached data.  %s", this.name, ex.toString());
        }
        finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                }
                catch (Exception closeEx) {
                    closeEx.printStackTrace();
                }
            }
        }
        // The in-memory state is rebuilt from the string itself rather than from the file, so it
        // reflects s even when writing failed.
        this.version = "";
        this.entries.clear();
        this.parse(new BufferedReader(new StringReader(s)), null);
    }
    
    private void parse(final BufferedReader bufferedReader, final StringHolder stringHolder) {
        try {
            // Reads up to two header lines; a short file leaves the rest null.
            final String[] header = new String[2];
            for (int i = 0; i < header.length; ++i) {
                final String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                header[i] = line;
            }
            // a numeric second line gives the count of key/value line pairs; otherwise the lines are separator-delimited entries
            int count = -1;
            // A one-line file has no second line and so takes the separator layout.
            if (header[1] != null) {
                try {
                    count = Integer.parseInt(header[1]);
                }
                catch (Exception ex) {
                    count = -1;
                }
            }
            if (count == -1) {
                this.readEntries(header, bufferedReader);
            }
            else {
                this.readSection(header, count, bufferedReader, stringHolder);
            }
        }
        catch (IOException ex) {
            this.context.tracer.traceFormatted(SessionTracer.TraceCategory.File, "Error reading %s cached data.  %s", this.name, ex.toString());
        }
        finally {
            // The reader is closed here, including when loadFromFile passed it in.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                }
                catch (IOException closeEx) {
                    closeEx.printStackTrace();
                }
            }
        }
    }
    
    private void loadFromFile(final StringHolder buffer) {
        this.version = "";
        if (this.entries == null) {
            this.entries = new HashMap<String, String>();
        }
        else {
            this.entries.clear();
        }
        final File configFile = this.configFile();
        // A missing file leaves empty entries and an empty version.
        if (configFile.exists()) {
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new FileReader(configFile));
                this.parse(bufferedReader, buffer);
            }
            catch (IOException ex) {
                this.context.tracer.traceFormatted(SessionTracer.TraceCategory.File, "Error reading %s cached data.  %s", this.name, ex.toString());
            }
            finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    }
                    catch (IOException closeEx) {
                        closeEx.printStackTrace();
                    }
                }
            }
        }
    }
    
    /**
     * Example: lines v1, 2, A, x, B, y give version v1 with A=x and B=y. A pair cut short by the
     * end of the file is skipped, and the StringHolder gets the line after the pairs, or null.
     */
    private void readSection(final String[] header, final int n, final BufferedReader bufferedReader, final StringHolder stringHolder) throws IOException {
        this.version = header[0];
        for (int i = 0; i < n; ++i) {
            final String key = bufferedReader.readLine();
            final String value = bufferedReader.readLine();
            if (key != null && value != null) {
                this.entries.put(key, value);
            }
        }
        if (stringHolder != null) {
            stringHolder.value = bufferedReader.readLine();
        }
    }
    
    private void readEntries(final String[] header, final BufferedReader bufferedReader) throws IOException {
        final String[] parts = new String[2];
        // The version is taken only from a first line that splits on ':' into exactly two parts
        // with DT as the key; otherwise it stays empty, and the first line is not read as an
        // entry.
        if (header.length > 0 && header[0] != null && StringUtils.splitIntoArray(header[0], PropertyCache.keyValueSeparator, parts) == 2 && PropertyCache.dateTagKey.equals(parts[0])) {
            this.version = parts[1];
        }
        // The second header line was already consumed, so it is parsed as an entry here. Example:
        // DT:v2, A~x, B~y give version v2 with A=x and B=y.
        for (int i = 1; i < header.length; ++i) {
            if (header[i] != null && StringUtils.splitIntoArray(header[i], PropertyCache.entrySeparator, parts) == 2) {
                this.putEntry(parts[0], parts[1]);
            }
        }
        while (true) {
            final String line = bufferedReader.readLine();
            if (line == null) {
                break;
            }
            // Lines that do not split into exactly two parts are skipped.
            if (StringUtils.splitIntoArray(line, PropertyCache.entrySeparator, parts) != 2) {
                continue;
            }
            this.putEntry(parts[0], parts[1]);
        }
    }
    
    public void putEntry(final String s, final String value) {
        // The CommCannotConnectStatus key, matched in any case, always stores a fixed offline
        // message in place of the given value.
        if (s.equalsIgnoreCase("CommCannotConnectStatus")) {
            this.entries.put(s, "You are in offline mode. This app has not been previously installed and is not available at this time");
        }
        else {
            this.entries.put(s, value);
        }
    }
}
