/*
 * Reads and deletes script files cached as plain text. readScriptFile replaces the caller's list
 * with the file's lines, dropping a numeric header line and, when that header was present, a final
 * empty line. A missing file leaves the list empty, and a read error leaves whatever lines were
 * read before it, with the error traced to the session.
 */
package app.cache.list;

import app.device.TextFileReader;
import app.login.ClientSession;
import app.scanner.FileStorage;
import app.util.Services;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class ScriptFileCache {
    public static void readScriptFile(ClientSession settings, String fileName, ArrayList<String> lines) {
        // Cleared first, so the caller's list keeps no lines from an earlier read.
        lines.clear();
        TextFileReader reader = null;
        try {
            File file = scriptFileFor(fileName);
            if (file.exists()) {
                reader = new TextFileReader(file);
                String line = reader.readLine();
                if (line != null) {
                    // A numeric first line is a header and not part of the content
                    int length = -1;
                    try {
                        length = Integer.parseInt(line);
                    } catch (Exception e) {
                    }
                    // -1 doubles as the no-header marker, so a first line of exactly "-1" is kept
                    // as content.
                    if (length == -1) {
                        lines.add(line);
                    }
                    while (true) {
                        line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        lines.add(line);
                    }
                    // For example "2", "a", "b", "" yields {"a","b"}; without a header, a trailing
                    // empty line is kept.
                    if (length != -1 && lines.size() > 0 && lines.get(lines.size() - 1).length() == 0) {
                        lines.remove(lines.size() - 1);
                    }
                }
            }
        } catch (Exception ex) {
            settings.tracer.traceFormatted(SessionTracer.TraceCategory.File, "Error reading ScriptFile cached data for file - %s. %s", fileName, ex.toString());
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

    private static File scriptFileFor(String fileName) {
        // The path is the server base URL string with the file name appended directly, with no
        // separator added.
        return new File(Services.serverUrl.getBaseUrl() + fileName);
    }

    public static void deleteScriptFile(String fileName) {
        if (fileName != null && !fileName.isEmpty()) {
            FileStorage.deleteFile(fileName, StorageLocation.OTHER);
        }
    }
}
