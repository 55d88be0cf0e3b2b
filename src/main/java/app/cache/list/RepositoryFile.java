/*
 * Describes one asset file in the app repository by base name, version, extension and an optional
 * size. parse reads a three-field record separated by character 31 (the ASCII unit separator).
 * writeTo writes the same three fields, so a written record parses back, although the size is
 * lost. getFileName builds and caches "base.extension". That name is used both to locate the local
 * copy for exists and delete and to request the asset from the repository client.
 */
package app.cache.list;

import app.comm.status.ServerStatus;
import app.login.ClientSession;
import app.scanner.FileStorage;
import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RepositoryFile {
    private double size;
    private String fileName;
    private String baseName;
    private int version;
    private String extension;
    /**
     * Captures the text between RepositoryFile(" and the closing ").
     */
    private static final Pattern REPOSITORY_FILE_PATTERN = Pattern.compile("RepositoryFile\\(\"(.*)\"\\)");

    /**
     * Expects positions 0 to 3 as base name, version, extension and size. Absent positions leave
     * null, -1 or 0.0.
     */
    public RepositoryFile(String[] val) {
        fileName = null;
        size = 0.0;

        baseName = val.length > 0 ? val[0] : null;

        version = -1;
        if (val.length > 1) {
            try {
                version = Integer.parseInt(val[1]);
            } 
            catch (Exception e) {

                // A non-numeric version becomes -1, which parse treats as invalid.
                version = -1;
            }
        }

        extension = val.length > 2 ? val[2] : null;

        try {
            size = val.length > 3 ? Double.valueOf(val[3]).doubleValue() : 0.0;
        }
        catch (Exception e) {
            // A bad size is logged and replaced by 0.0 rather than failing construction.
            Services.fileOptions.logError(1, RepositoryFile.class.getName() + " :Error loading file size", e);
            size = 0.0;
        }

    }

    protected static RepositoryFile parse(String v) {
        RepositoryFile repoFile = null;
        int l = v.length();
        if (l > 0) {
            String[] parts = new String[3];
            // Requires exactly three fields, so size stays 0.0; for example, "report", 31, "3",
            // 31, "srp" gives version 3 and the file name report.srp.
            if (StringUtils.splitIntoArray(v,(char)31,parts) == parts.length) {
                RepositoryFile possibleRepoFile = new RepositoryFile(parts);
                // Negative versions, including the -1 from an unparsable number, make parse return
                // null.
                if (possibleRepoFile.getVersion() >= 0) {
                    repoFile = possibleRepoFile;
                }
            }
        }
        return repoFile;
    }

    /**
     * Strips the following pattern from a given string :
     * RepositoryFile("somefile.srp") becomes 'somefile.srp'
     */
    public static String stripWrapper(String s) {
        if (s == null) {
            return "";
        }
        Matcher m = REPOSITORY_FILE_PATTERN.matcher(s);
        // Uses find, so the wrapper may appear anywhere in s. Text that does not match is returned
        // unchanged.
        if (m.find()) {
            return m.group(1);
        } else {
            return s;
        }
    }

    private File getFile() {
        File file = new File(FileStorage.getFullPath(AppMain.appRepository, this.getFileName(),StorageLocation.REPOSITORY));
        return file;
    }

    public double getSize() {
        return size;
    }

    public String getFileName() {
        // Computed once; later calls return the cached name.
        if (fileName == null) {
            fileName = baseName + "." + extension;
        }
        return fileName;
    }

    public String getBaseName() {
        return baseName;
    }

    public String getLowerBaseName() {
        // Locale.US keeps lower-casing independent of the device's language rules.
        return getBaseName().toLowerCase(Locale.US);
    }

    public int getVersion() {
        return version;
    }

    public boolean exists() {
        return getFile().exists();
    }
    
    

    public String getExtension() {
        return extension;
    }

    public String getFullPath(ClientSession session) {
        return session.configStore.getRepositoryPath() + getFileName(); 
    }
    
    public void delete() {
        File file = getFile();
        if (file.exists()) {
            file.delete();
        }
    }
    // / Loads the repository file and returns the server status
    public ServerStatus fetchContent(ClientSession session, ArrayList<String> alMessages) {
        // Downloads the asset by base name and file name, with messages collected in alMessages.
        return AppMain.appRepository.client.getAppAsset( baseName, getFileName(), alMessages);
    }

    public RepositoryFile(String baseName, int version, String extension) {
        // Left null so that getFileName derives it from the fields on first use.
        fileName = null;
        size = 0.0;
        this.baseName = baseName;
        this.version = version;
        this.extension = extension;
    }

    public void writeTo(BufferedWriter bw) throws IOException {
        bw.write(baseName);
        // write(int) emits character 31, the same separator that parse splits on.
        bw.write(31);
        bw.write(Integer.toString(version));
        bw.write(31);
        bw.write(extension);
    }
}
