/*
 * Stand-in for the host server that can't be had here: the stand-in's data, read from the files in
 * stubs/host-data (layout in stubs/host-data/README.md). Every list is built from the files present,
 * so adding a file is all it takes to add a user, an app, an asset, a table or a notification.
 */
package stubs.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class HostData {
    final File dir;
    /** Passwords changed through UserChangePassword while the stand-in runs (the files stay as they are). */
    private final Map<String, String> changedPasswords = new ConcurrentHashMap<>();
    /** Notifications marked deleted or read, by id. */
    final Map<String, String> notificationMarks = new ConcurrentHashMap<>();
    /** Transactions the host took (queued output, function calls, e-mail, notifications, payments, signatures, locations, table updates), by message type. */
    public final Map<String, List<String>> transactions = new ConcurrentHashMap<>();

    public HostData(File dir) {
        this.dir = dir;
    }

    /** System property host.data, else stubs/host-data under the working directory. */
    static File defaultDir() {
        String p = System.getProperty("host.data");
        if (p != null) {
            return new File(p);
        }
        File f = new File("stubs/host-data");
        if (!f.isDirectory()) {
            f = new File("/work/main/stubs/host-data");
        }
        return f;
    }

    public File file(String relative) {
        return new File(dir, relative);
    }

    Properties server() {
        return load(file("server.properties"));
    }

    static Properties load(File f) {
        Properties p = new Properties();
        if (f.isFile()) {
            try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                p.load(r);
            } catch (IOException e) {
                // unreadable: empty
            }
        }
        return p;
    }

    /** users/&lt;id&gt;.properties, matched without regard to case; null when there is none. */
    Properties user(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        File[] files = file("users").listFiles((d, n) -> n.endsWith(".properties"));
        if (files == null) {
            return null;
        }
        for (File f : files) {
            String name = f.getName().substring(0, f.getName().length() - ".properties".length());
            if (name.equalsIgnoreCase(id)) {
                Properties p = load(f);
                p.setProperty("id", name);
                // the log-on screen upper-cases the typed id, which the client compares with U or LI as is
                p.putIfAbsent("LI", name.toUpperCase(Locale.ROOT));
                String changed = changedPasswords.get(name.toLowerCase(Locale.ROOT));
                if (changed != null) {
                    p.setProperty("password", changed);
                    p.remove("passwordExpired");
                }
                return p;
            }
        }
        return null;
    }

    void setPassword(String id, String password) {
        changedPasswords.put(id.toLowerCase(Locale.ROOT), password);
    }

    static String text(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    static byte[] bytes(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /** Files of a folder, sorted by name (none when the folder is missing). */
    List<File> files(String folder) {
        File[] fs = file(folder).listFiles(File::isFile);
        if (fs == null) {
            return new ArrayList<>();
        }
        Arrays.sort(fs);
        return new ArrayList<>(Arrays.asList(fs));
    }

    /** A file's modification time as the profile date replies carry it. */
    static String date(File f) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(f.lastModified()));
    }

    /** File names may not leave their folder. */
    File inside(String folder, String name) {
        if (name == null || name.isEmpty() || name.contains("..")) {
            return null;
        }
        File f = new File(file(folder), name.replace('\\', '/'));
        return f.isFile() ? f : null;
    }

    void keep(String type, String message) {
        transactions.computeIfAbsent(type, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(message);
    }

    static InputStream open(File f) throws IOException {
        return new FileInputStream(f);
    }
}
