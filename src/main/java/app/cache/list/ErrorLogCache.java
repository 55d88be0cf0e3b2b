/*
 * Writes each given stack of strings to one of a rotating set of numbered log files next to the
 * server base URL. It also keeps a names file whose first line is the next file index and whose
 * other lines are the log names written so far. The constructor loads that names file. writeLog
 * writes a log, records its name, advances the index and rewrites the names file, and getLogNames
 * and readLog let callers list and read the logs back. fileIndex and logNames are held in memory
 * and mirrored to the names file after every write.
 */
package app.cache.list;

import app.login.ClientSession;
import app.util.Services;
import app.util.StringUtils;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

public class ErrorLogCache
{
    private ClientSession context;
    private ArrayList<String> logNames;
    /**
     * Index of the next log file to write, kept from 1 to 20 by writeLog; it selects the file name
     * through buildLogName.
     */
    private int fileIndex;
    
    public ErrorLogCache(final ClientSession context) {
        this.fileIndex = 1;
        this.logNames = new ArrayList<String>();
        this.context = context;
        this.loadNames();
    }
    
    private static File logFile(final String s) {
        // The name is appended directly to the base URL string, with no separator added.
        return new File(String.valueOf(Services.serverUrl.baseUrl) + s);
    }
    
    private void loadNames() {
        // Resets the state first, so a missing or empty names file leaves index 1 and no names.
        this.fileIndex = 1;
        this.logNames.clear();
        final File namesFile = namesFile();
        if (namesFile.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(namesFile));
                // the first line holds the index of the next log file
                final String line = reader.readLine();
                if (line != null && line.length() > 0) {
                    try {
                        this.fileIndex = Integer.parseInt(line);
                    }
                    catch (Exception ex) {
                        // A non-numeric first line falls back to index 1 and reading of the names
                        // continues.
                        this.fileIndex = 1;
                    }
                }
                while (true) {
                    final String entry = reader.readLine();
                    if (entry == null) {
                        break;
                    }
                    if (entry.length() <= 0) {
                        continue;
                    }
                    // Digit-only lines are skipped, so a stray index line among the names is not
                    // taken as a log name.
                    if (StringUtils.isDigits(entry)) {
                        continue;
                    }
                    this.logNames.add(entry);
                }
            }
            catch (Exception ex) {
                this.context.tracer.traceFormatted(SessionTracer.TraceCategory.File, "Error reading ErrorLogs cached data.  %s", ex.toString());
            }
            finally {
                if (reader != null) {
                    try {
                        reader.close();
                    }
                    catch (Exception closeEx) {
                        closeEx.printStackTrace();
                    }
                }
            }
        }
    }
    
    private void saveNames() {
        final File namesFile = namesFile();
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(namesFile, false));
            // The index is written first so that loadNames reads it back from the first line.
            writer.write(Long.toString(this.fileIndex));
            writer.newLine();
            for (final String s : this.logNames) {
                writer.write(s);
                writer.newLine();
            }
        }
        catch (Exception ex) {
            this.context.tracer.traceFormatted(SessionTracer.TraceCategory.File, "Error writing ErrorLogs cached data.  %s", ex.toString());
        }
        finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                }
                catch (Exception closeEx) {
                    closeEx.printStackTrace();
                }
            }
        }
    }
    
    public String[] getLogNames() {
        // Returns a copy, so callers cannot change the cached list through it.
        final String[] array = new String[this.logNames.size()];
        this.logNames.toArray(array);
        return array;
    }
    
    public ArrayList<String> readLog(final String s) {
        final ArrayList<String> list = new ArrayList<String>();
        final File logFile = logFile(s);
        if (logFile != null) {
            BufferedReader reader = null;
            try {
                // A missing file throws here and is caught below, so the result is an empty list;
                // a read error part way through returns the lines read so far.
                reader = new BufferedReader(new FileReader(logFile));
                while (true) {
                    final String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    if (line.length() <= 0) {
                        continue;
                    }
                    // Blank and digit-only lines are left out, matching how the names file is
                    // filtered.
                    if (StringUtils.isDigits(line)) {
                        continue;
                    }
                    list.add(line);
                }
            }
            catch (Exception ex) {}
            finally {
                if (reader != null) {
                    try {
                        reader.close();
                    }
                    catch (Exception closeEx) {
                        closeEx.printStackTrace();
                    }
                }
            }
        }
        return list;
    }
    
    private static File namesFile() {
        return logFile("ErrorLogNames.txt");
    }
    
    public void writeLog(final Stack<String> stack) {
        // For example, index 3 gives ErrLog03.txt; the index is moved on in the finally block
        // below.
        final String buildLogName = buildLogName(this.fileIndex);
        final File logFile = logFile(buildLogName);
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(logFile, false));
            // Stack iterates in Vector order, so the earliest pushed string is written first and
            // the top of the stack last.
            final Iterator<String> iterator = stack.iterator();
            while (iterator.hasNext()) {
                writer.write(iterator.next());
                writer.newLine();
            }
        }
        catch (Exception ex) {}
        finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                }
                catch (Exception closeEx) {
                    closeEx.printStackTrace();
                }
            }
            // This runs even if writing failed, so in every case the name is listed, the index
            // advances and the names file is rewritten; a reused name is not added twice.
            if (!this.logNames.contains(buildLogName)) {
                this.logNames.add(buildLogName);
            }
            // log files are reused in a ring of 20
            ++this.fileIndex;
            // From index 20 the next write goes back to ErrLog01.txt and overwrites it.
            if (this.fileIndex > 20) {
                this.fileIndex = 1;
            }
            this.saveNames();
        }
    }
    
    private static String buildLogName(final int n) {
        // Pads the number to two digits with leading zeros, so 7 becomes ErrLog07.txt and 20 stays
        // ErrLog20.txt.
        return "ErrLog" + StringUtils.padLeftChar(String.valueOf(n), 2, '0') + ".txt";
    }
}
