package app.cache.list;

import android.content.SharedPreferences;

import app.login.ClientSession;
import app.scanner.FileStorage;
import app.util.DateUtils;
import app.util.IntHolder;
import app.util.Services;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

/**
 * Collects time-stamped trace lines per category, either buffering them in memory or appending
 * them to numbered trace files. Settings persist in shared preferences, and an older
 * TraceConfig.txt is read once if it exists.
 */
public class SessionTracer {

    /**
     * The code chars are stored in the "TraceTypes" preference and the ordinals index typeEnabled.
     * Changing either alters how saved settings are read.
     */
    public enum TraceCategory {
        Application('S', "Application"),
        Comm('C', "Communications"),
        File('F', "FileIO"),
        Operations('O', "Operations"),
        SQL('Q', "SQL");

        private char code;
        private String label;

        TraceCategory(char code, String label) {
            this.code = code;
            this.label = label;
        }

        /**
         * Returns null for an unknown code, and loadConfig skips those.
         */
        static TraceCategory fromCode(char value) {
            for (TraceCategory t : TraceCategory.values()) {
                if (t.code == value) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * The ordinal is stored as "TraceFileOpt", so reordering these changes what saved values mean.
     */
    public enum TraceFileOption {
        OVERWRITE,
        APPEND,
        NEXT_NUMBER,
        RENAME_OLD
    }

    private ClientSession context;
    private TraceCache traceWriter;
    private boolean traceEnabled = true;
    private boolean[] typeEnabled = new boolean[TraceCategory.values().length];
    /**
     * When positive, lines are buffered in memory up to this count (max 1000). When zero or less,
     * they are written straight to the file.
     */
    private int traceLines = 1;
    private TraceFileOption fileOption = TraceFileOption.OVERWRITE;
    private Vector<String> pendingLines = new Vector<String>();


    /**
     * loadConfig must run first because init opens a file only when the loaded traceEnabled is
     * true.
     */
    public SessionTracer(ClientSession c) {
        context = c;
        loadConfig();
        init();
    }

    /**
     * Write the cached strings to the trace file.
     */
    private boolean dumpTrace() {
        try {
            if (pendingLines.size() > 0) {
                String[] lines = new String[pendingLines.size()];
                pendingLines.toArray(lines);

                // The first dump with no writer open creates the file and its header.
                boolean needInit = traceWriter == null;
                if (needInit) {
                    openTraceFile();
                    writeHeader();
                }
                traceWriter.append(lines);
                pendingLines.clear();
            }
        } catch (Exception e) {
            if (Services.fileOptions.isZebraBuild()) {
                Services.fileOptions.logError(1, "DumpTrace Exception: ", e);
            }
            return false;
        }

        return true;
    }

    /**
     * Opening a file also saves the settings. That moves any legacy config into preferences and
     * deletes the file.
     */
    private void openTraceFile() {
        String fname = chooseTraceFileName();
        traceWriter = new TraceCache(fname);

        // save the current trace settings
        saveConfig();
    }

    private File getConfigFile() {
        String sdPath = Services.serverUrl.getBaseUrl();
        return new File(sdPath + "TraceConfig.txt");
    }

    /**
     * Choose the name of the trace file. When configured for multiple
     * files, we number the files and cycle through them.
     *
     * @return The filename to write to.
     */
    private String chooseTraceFileName() {
        String partialName;
        int j;

        switch (fileOption) {
            // This takes the first unused number from 1. If 001 to 010 all exist, j reaches 11,
            // the files shift down by one and 010 is reused. Example: 001 to 003 exist, so 004 is
            // chosen.
            case NEXT_NUMBER:
                j = 0;
                do {
                    j++;
                    partialName = traceFileName(j);
                } while (TraceCache.exists(partialName));

                if (j > 10) {
                    rotateNumberedFiles();
                    partialName = traceFileName(10);
                }

                break;

            // 001 to 009 shift up one number and the old 010 is dropped, so the new trace always
            // goes to 001.
            case RENAME_OLD:
                rotateFromLast();
                partialName = traceFileName(1);
                break;

            case APPEND:
                partialName = traceFileName(1);
                break;

            case OVERWRITE:
            default:
                // 001 is deleted first, so each session starts with an empty file.
                partialName = traceFileName(1);
                TraceCache.delete(partialName);
                break;
        }

        return partialName;
    }

    private boolean writeHeader() {
        boolean success = true;

        if (traceWriter == null) {
            openTraceFile();
        }

        ArrayList<String> headerLines = new ArrayList<String>();
        try {
            StringBuilder header = new StringBuilder();

            header.append(DateUtils.nowTimestamp()).append("  ");
            header.append("Trace begins.  Options:  ");
            for (TraceCategory tt : TraceCategory.values()) {
                if (typeEnabled[tt.ordinal()]) {
                    header.append(tt.label).append(" ");
                }
            }

            headerLines.add(header.toString());
            headerLines.add("Version: "+Services.fileOptions.getVersion());
        } catch (Exception e) {
            success = false;
            if (Services.fileOptions.isZebraBuild()) {
                Services.fileOptions.logError(1, "HeadTraceFile Exception: ", e);
            }
        } finally {
            // This runs even if building the header failed, so a partial header may be written.
            // Only APPEND onto an existing file keeps its history, separated by a blank line.
            if (fileOption == TraceFileOption.APPEND && !isFileMissing()) {
                // we already have a file and we don't want to destroy its history
                headerLines.add(0, "\n");
                traceWriter.appendLines(headerLines);
            } else {
                // we want to overwrite a previous file.
                traceWriter.write(context, headerLines);
            }
        }

        return success;
    }

    private boolean isFileMissing() {
        return traceWriter == null || !traceWriter.hasCache(context);
    }

    /**
     * Read the trace settings from the config file, or from the preferences
     * when there is no config file.
     */
    private void loadConfig() {
        int activeTraceIndex = TraceFileOption.OVERWRITE.ordinal();
        String typeOn = null;
        File configFile = getConfigFile();
        if (configFile.exists()) {
            BufferedReader reader = null;

            try {
                reader = new BufferedReader(new FileReader(configFile));

                String line = reader.readLine();
                if (line != null) {
                    traceEnabled = line.equals("1");
                }

                // skip the next 10 pairs of lines
                for (int i = 0; i<10; ++i) {
                    reader.readLine();
                    reader.readLine();
                }

                typeOn = reader.readLine();
                reader.readLine();

                line = reader.readLine();
                if (line != null) {
                    try {
                        activeTraceIndex = Integer.parseInt(line);
                    } catch (Exception e) {
                        activeTraceIndex = TraceFileOption.OVERWRITE.ordinal();
                    }
                }
            } catch (Exception e) {
                // From the constructor traceWriter is still null, so a read error marks tracing as
                // unavailable on the session.
                if (traceWriter != null) {
                    context.tracer.traceFormatted(SessionTracer.TraceCategory.File, "Error reading SessionTracer cached data.  %s", e.toString());
                } else {
                    context.traceAvailable = false;
                }
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            SharedPreferences pref = FileStorage.getPreferences();
            traceEnabled = pref.getBoolean("TraceEnabled", false);

            typeOn = pref.getString("TraceTypes", "");
            traceLines = pref.getInt("TraceLines", 1);
            activeTraceIndex = pref.getInt("TraceFileOpt", activeTraceIndex);
        }

        // All types are cleared first. Only the codes found are set, unknown chars are ignored and
        // repeats are harmless.
        for (int i = 0; i < typeEnabled.length; i++) {
            typeEnabled[i] = false;
        }

        if (typeOn != null) {
            String typeChars = typeOn;
            for (int i = typeChars.length() - 1; i >= 0; i--) {
                char tc = typeChars.charAt(i);
                TraceCategory tt = TraceCategory.fromCode(tc);
                if (tt != null) {
                    typeEnabled[tt.ordinal()] = true;
                }
            }
        }

        // check saved option for active trace file; make sure it is in range
        if (activeTraceIndex >= 0 && activeTraceIndex < TraceFileOption.values().length) {
            fileOption = TraceFileOption.values()[activeTraceIndex];
        }
    }

    /**
     * Save the trace settings to the preferences and remove the
     * old config file.
     */
    private void saveConfig() {
        // Codes are written in enum order, e.g. Comm and SQL give "CQ".
        StringBuilder typeChars = new StringBuilder();
        for (TraceCategory tt : TraceCategory.values()) {
            if (typeEnabled[tt.ordinal()]) {
                typeChars.append(tt.code);
            }
        }

        SharedPreferences p = FileStorage.getPreferences();
        SharedPreferences.Editor pe = p.edit();

        pe.putBoolean("TraceEnabled", traceEnabled);
        pe.putString("TraceTypes", typeChars.toString());

        pe.putInt("TraceLines", traceLines);
        pe.putInt("TraceFileOpt", fileOption.ordinal());
        pe.commit();

        // Preferences are committed before the legacy file is deleted, so the settings are never
        // left with neither copy.
        File configFile = getConfigFile();
        if (configFile.exists()) {
            configFile.delete();
        }
    }

    private void init() {
        traceWriter = null;

        if (traceEnabled) {
            openTraceFile();
            writeHeader();
        }
    }

    /**
     * Deletes 001 and renames 002..010 to 001..009, which frees 010.
     */
    private void rotateNumberedFiles() {
        String partialName = traceFileName(1);
        String nextName;
        TraceCache.delete(partialName);
        for (int i = 2; i <= 10; i++) {
            partialName = traceFileName(i);
            nextName = traceFileName(i-1);
            TraceCache.rename(partialName, nextName);
        }
    }

    private void rotateFromLast() {
        String partialName = traceFileName(10);
        String nextName;
        TraceCache.delete(partialName);
        // This runs from the top down so every rename targets a name already moved or deleted.
        for (int i = 10-1; i > 0; i--) {
            partialName = traceFileName(i);
            nextName = traceFileName(i+1);
            TraceCache.rename(partialName, nextName);
        }
    }

    // accessors and modifiers

    public TraceFileOption getFileOption() { return fileOption; }
    public int getLines() { return traceLines; }
    public boolean isEnabled() { return traceEnabled; }

    public void flush() {
        if (traceEnabled) {
            dumpTrace();
        }
    }

    public boolean isTypeOn(TraceCategory type) {
        return typeEnabled[type.ordinal()];
    }

    public boolean isTypeEnabled(TraceCategory type) {
        return traceEnabled && isTypeOn(type);
    }

    public void setTypeEnabled(TraceCategory type, boolean enabled) {
        // It only acts on a real change. Turning off the last type flushes the buffer, and turning
        // on the first one starts a new file.
        if (typeEnabled[type.ordinal()] != enabled) {
            typeEnabled[type.ordinal()] = enabled;
            int onCount = 0;
            for (int i = 0; i < typeEnabled.length; i++) {
                if (typeEnabled[i]) {
                    onCount++;
                }
            }

            if (onCount == 0) {
                // everything is off; flush the buffer to file
                flush();

            } else if (traceEnabled) {
                if (enabled && onCount == 1) {
                    // first enabled type;  open file and write header
                    openTraceFile();
                    writeHeader();
                } else {
                    // update the header
                    writeHeader();
                }
            }
        }
    }

    public void configure(boolean on, TraceCategory[] enabledTypes, int lines, TraceFileOption opt) {
        boolean changed = false;

        boolean[] oldEnabled = typeEnabled;
        typeEnabled = new boolean[oldEnabled.length];

        if (enabledTypes != null) {
            for (int t = 0; t < enabledTypes.length; t++) {
                typeEnabled[enabledTypes[t].ordinal()] = true;
            }
        }
        for (int ti = 0; !changed && ti < typeEnabled.length; ti++) {
            changed = typeEnabled[ti] != oldEnabled[ti];
        }

        // Lines buffered under the old limit are written out before the limit changes.
        if (lines != traceLines) {
            dumpTrace();
        }
        traceLines = lines;

        if (fileOption != opt) {
            fileOption = opt;
            changed = true;
            openTraceFile();
        }

        // Only a switch from off to on opens a new file. Turning tracing off opens nothing.
        if (on && traceEnabled != on) {
            changed = true;
            openTraceFile();
        }
        traceEnabled = on;

        if (changed) {
            writeHeader();
        }

        // Settings are saved even when nothing changed.
        saveConfig();
    }

    /**
     * Conditional write.
     *
     * Even if the trace type is enabled, the trace manager must be
     * active in order for the write to be attempted.
     * @param type Trace type to check.
     * @param text Text to write to the trace file
     * @return Result of the write, or true when the type is not enabled.
     */
    public boolean traceIf(TraceCategory type, String text) {
        // Returns true when the type is off, so a skipped trace counts as success.
        return isTypeEnabled(type) ? writeLine(text) : true;
    }

    /**
     * Conditional formatted write.
     * Calls String.format to create the text. The trace manager must be active
     * in order to attempt writing to the trace file.
     * @param type Type to check for traceability
     * @param formatStr Format string to write
     * @param objs Objects to format
     */
    public void traceFormatted(TraceCategory type, String formatStr, Object ... objs) {
        if (isTypeEnabled(type)) {
            // Locale.US keeps number and date formatting the same on every device locale.
            writeLine(String.format(Locale.US, formatStr, objs));
        }
    }

    /**
     * Write a time-stamped line to the trace.
     *
     * When trace lines is positive, the line is cached in memory, keeping
     * at most that many lines; otherwise it is written to the trace file.
     * @param lineStr Text to write to the trace file.
     * @return false if an exception occurred.
     */
    public boolean writeLine(String lineStr) {
        boolean success = true;

        try {
            StringBuffer line = new StringBuffer();

            line.append("  ");
            line.append(DateUtils.nowTimestamp());
            line.append("  " + lineStr);

            if (traceLines > 0) {
                // keep the vector down to a reasonable size so we don't
                // eat up system memory.
                while (traceLines <= pendingLines.size() || pendingLines.size() >= 1000) {
                    pendingLines.removeElementAt(0);
                }
                pendingLines.addElement(line.toString());
            } else {
                // Unbuffered lines are dropped if no file is open.
                if (traceWriter != null) {
                    traceWriter.appendLine(line.toString());
                }
            }
        } catch (Exception e) {
            if (Services.fileOptions.isZebraBuild()) {
                Services.fileOptions.logError(1, "WriteTrace Exception: ", e);
            }
            success = false;
        }

        return success;
    }

    private static String traceFileName(int i) {
        // Example: 7 gives "MCTrace007.txt". Rotation code assumes numbers 1 to 10.
        return "MCTrace" + String.format("%03d", i) + ".txt";
    }

    /**
     * activeIndex counts the numbered files found with content, and the return value counts those
     * copied out by writeLinesToFile. After the first failed copy, later files are only checked
     * for existence.
     */
    public int countTraceFiles(IntHolder activeIndex) {
        int validCount = 0;
        activeIndex.value = 0;
        boolean tryRead = true;

        for (int i = 1; i <= 10; ++i) {
            String fname = traceFileName(i);
            TraceCache writer = new TraceCache(fname);
            if (!tryRead) {
                if (writer.hasCache(context)) {
                    activeIndex.value++;
                }
            } else {
                ArrayList<String> lines = writer.readAll(context);
                if (lines != null && lines.size() > 0) {
                    activeIndex.value++;
                    if (FileStorage.writeLinesToFile(lines, fname)) {
                        validCount++;
                    } else {
                        tryRead = false;
                    }
                }
            }
        }

        return validCount;
    }
}
