/*
 * Stand-in for the host server that can't be had here: computes the reply to one request from the
 * request's fields, the connection's log-on state and the data files (stubs/host-data).
 */
package stubs.host;

import java.io.File;
import java.util.Properties;
import java.util.UUID;

final class Handler {
    /** Login data keys that a user file may carry (the rest of a user file is the stand-in's own). */
    private static final String[] LOGIN_KEYS = {"LI", "R", "NU", "L", "EX", "UF", "UL", "UC", "UE", "UP", "CR", "OU",
            "U1", "U2", "U3", "U4", "U5", "LT", "LF", "LN", "IN", "KV", "SSIT"};

    private final HostServer server;
    private final HostData data;
    private final HostServer.Session session;
    private final HostServer.Conn conn;

    Handler(HostServer server, HostData data, HostServer.Session session, HostServer.Conn conn) {
        this.server = server;
        this.data = data;
        this.session = session;
        this.conn = conn;
    }

    HostServer.Reply handle(HostServer.Request req) {
        switch (req.type) {
            case "PingUTC":
                return HostServer.Reply.ok(HostServer.utcNow("yyyy-MM-dd HH:mm:ss"));
            case "ServerVersion":
                return HostServer.Reply.ok(data.server().getProperty("version", "9.0.11.0"));
            case "UserLogOn":
                return logOn(req);
            case "GetOktasettingsByUserId":
                // asked before any log-on, with the user id alone
                return data.user(req.user()) == null ? HostServer.Reply.error("UserNotPresent", req.user())
                        : HostServer.Reply.ok(listProperty(req.type).replace("{OKTA_PORT}", String.valueOf(server.oktaPort)));
            default:
                break;
        }
        HostServer.Reply refused = checkSession(req);
        if (refused != null) {
            return refused;
        }
        switch (req.type) {
            case "UserChangePassword":
                return changePassword(req);
            case "LogOffUser":
                server.tokens.remove(session.authToken);
                session.user = "";
                session.authToken = "";
                return HostServer.Reply.ok("");
            case "TerminateUser":
                for (HostServer.Conn c : server.connectionsOf(session.user, conn)) {
                    server.tokens.remove(c.session.authToken);
                    c.close();
                }
                return HostServer.Reply.ok("");
            case "GetUserFile":
            case "GetDeviceFile":
            case "GetRolesFile":
            case "GetSecurityProfile":
            case "GetOrgUnitFile":
            case "GetConfigFile":
            case "GetLangMainFile":
            case "GetLangUserFile":
                return profileFile(req.type, false);
            case "GetUserFileDateTime":
            case "GetDeviceFileDateTime":
            case "GetRolesFileDateTime":
            case "GetSecurityProfileDateTime":
            case "GetOrgUnitFileDateTime":
            case "GetConfigFileDateTime":
            case "GetLangMainFileDateTime":
            case "GetLangUserFileDateTime":
                return profileFile(req.type.substring(0, req.type.length() - "DateTime".length()), true);
            case "GetGlobalConfigElements":
                return HostServer.Reply.ok(listProperty(req.type));
            case "GetEnvironmentList":
                // the client splits the list on '|'
                return HostServer.Reply.ok(data.server().getProperty(req.type, "").replace(',', '|'));
            case "GetPlatforms":
                return platforms(req);
            case "GetAppList":
            case "GetScriptList":
                return appList();
            case "GetAppFile":
            case "GetScriptFile":
                return appFile(req.value(0));
            case "GetAssetListForApp":
            case "GetAssetListForScript":
                return assetList(req.value(0));
            case "GetAssetForApp":
            case "GetAssetForScript":
                // "base<0x1F>extension" entries joined by 0x04 ask for those files in one zip
                return req.value(0).indexOf('\u001f') >= 0 ? assetArchive(req.value(0)) : asset(req.value(0));
            case "GetNotificationList":
                return notificationList();
            case "GetNotification":
                return notification(req.value(0));
            case "MarkNotification":
                data.notificationMarks.put(req.value(0), req.value(1));
                return HostServer.Reply.ok("");
            case "NotificationRegistration":
                session.pushToken = req.named.getOrDefault("ANID", "");
                return HostServer.Reply.ok("");
            case "ElectronicSignature":
                return signature(req);
            case "GetConfigValues":
                return fileFrom("apps", req.named.getOrDefault("APP", "") + ".config");
            case "GetDecisionTableFile":
                return fileFrom("apps", req.value(3));
            case "GetHelpUrl":
                // the page of the help topic: server.properties' help.url with {TOPIC} filled in; "" when the host has none
                return HostServer.Reply.ok(req.value(0).isEmpty() ? ""
                        : data.server().getProperty("help.url", "").replace("{TOPIC}", req.value(0)));
            case "GetOneTimeDOMOTokens": {
                // an analytics dashboard's one-time tokens: a JSON array of as many new tokens as the count (2nd value) asks
                StringBuilder t = new StringBuilder("[");
                for (int i = 0; i < Math.max(1, Integer.parseInt("0" + req.value(1).trim())); i++) {
                    t.append(i == 0 ? "\"" : ",\"").append(UUID.randomUUID()).append('"');
                }
                return HostServer.Reply.ok(t.append(']').toString());
            }
            case "RequestFullUpdate":
                return fullDatabase(req.named.getOrDefault("ENV", ""));
            case "TableColumns":
                return tableColumns(req.value(0), req.named.getOrDefault("ENV", ""));
            case "RequestTableUpdate":
                return tableUpdate(req.value(0), req.named.getOrDefault("ENV", ""));
            case "RequestDatabaseSync":
                return databaseSync(req.named.getOrDefault("ENV", ""));
            case "SendFileToServer":
                return HostServer.Reply.ok("Ready");
            case "SendEmail":
                data.keep(req.type, req.raw);
                return HostServer.Reply.ok(UUID.randomUUID().toString());
            case "Output":
            case "FunctionCall":
            case "SendNotification":
            case "LogPaymentTransaction":
            case "SignatureCapture":
            case "LogLocationData":
            case "UpdateServerTable":
                data.keep(req.type, req.raw);
                return HostServer.Reply.ok("");
            default:
                HostServer.Reply r = HostServer.Reply.error("UnknownMessageType", req.type);
                r.msgType = "UnknownMessageType";
                return r;
        }
    }

    /**
     * A request after log-on carries the token that log-on gave (AUTH) or the user's password; a
     * connection of its own per request (the message-exchange transport) is fine.
     */
    private HostServer.Reply checkSession(HostServer.Request req) {
        String auth = req.header.get("AUTH");
        if (auth != null) {
            String owner = server.tokens.get(auth);
            if (owner == null || !owner.equalsIgnoreCase(req.user())) {
                return HostServer.Reply.error("InvalidAuthorizationToken", "Authorization token is not valid");
            }
            session.user = owner;
            session.authToken = auth;
            return null;
        }
        Properties u = data.user(req.user());
        if (u == null || !req.password.equals(u.getProperty("password"))) {
            return HostServer.Reply.error("UserNotAuthorized", req.user());
        }
        session.user = u.getProperty("id");
        return null;
    }

    /**
     * The payload carries the password when the client has no device token (DEV empty), then the
     * force flag; a DEV token is a code the Okta sign-in stand-in gave that user, good once. The
     * reply is a one-character code, an error status, or the login data.
     */
    private HostServer.Reply logOn(HostServer.Request req) {
        String userId = req.user();
        boolean token = !req.header.getOrDefault("DEV", "").isEmpty();
        String password = token ? null : req.value(0);
        String force = token ? req.value(0) : req.value(1);
        Properties u = data.user(userId);
        if ("*ANONYMOUS".equalsIgnoreCase(userId)) {
            // custom apps log on without a user when the host allows it
            String role = data.server().getProperty("anonymous.role", "");
            if (role.isEmpty()) {
                return HostServer.Reply.ok("3");
            }
            u = new Properties();
            u.setProperty("id", "*ANONYMOUS");
            u.setProperty("password", "");
            u.setProperty("R", role);
            u.setProperty("NU", "0");
            u.setProperty("L", data.server().getProperty("users.language", "EN"));
        }
        if (u == null) {
            return HostServer.Reply.ok("3");
        }
        if (Boolean.parseBoolean(u.getProperty("locked"))) {
            return HostServer.Reply.ok("1");
        }
        if (token ? !userId.equalsIgnoreCase(server.oktaCodes.remove(req.header.get("DEV")))
                : !password.equals(u.getProperty("password", ""))) {
            return HostServer.Reply.ok("4");
        }
        if (token) {
            u.setProperty("password", req.header.get("DEV")); // signed in by Okta: the code is the session's password
        }
        if (Boolean.parseBoolean(u.getProperty("passwordExpired"))) {
            return HostServer.Reply.error("UserPasswordExpired", "Password expired");
        }
        String ack = u.getProperty("acknowledgement", "");
        if (!ack.isEmpty() && !"y".equalsIgnoreCase(force)) {
            return HostServer.Reply.error("UserAcknowledgmentRequired", ack);
        }
        if (Boolean.parseBoolean(u.getProperty("singleSession")) && !"y".equalsIgnoreCase(force)
                && !server.connectionsOf(u.getProperty("id"), conn).isEmpty()) {
            return HostServer.Reply.error("DuplicateLicensedUser", userId);
        }
        session.user = u.getProperty("id");
        session.authToken = UUID.randomUUID().toString().replace("-", "");
        server.tokens.put(session.authToken, session.user);
        return HostServer.Reply.ok(loginData(u));
    }

    private String loginData(Properties u) {
        return loginData(u, true);
    }

    private String loginData(Properties u, boolean withToken) {
        StringBuilder b = new StringBuilder();
        b.append("U:").append(u.getProperty("id"));
        b.append("~P:").append(u.getProperty("password", ""));
        for (String k : LOGIN_KEYS) {
            String v = u.getProperty(k);
            if (v != null) {
                b.append('~').append(k).append(':').append(v);
            }
        }
        if (withToken) {
            b.append("~AUTH:").append(session.authToken);
        }
        return b.toString();
    }

    /** Payload "^old|^new|": a PasswordError digit or the new login data. */
    private HostServer.Reply changePassword(HostServer.Request req) {
        Properties u = data.user(session.user);
        String oldPw = req.value(0);
        String newPw = req.value(1);
        if (u == null) {
            return HostServer.Reply.ok("5");
        }
        if (!oldPw.equals(u.getProperty("password", ""))) {
            return HostServer.Reply.ok("6");
        }
        if (newPw.contains(" ")) {
            return HostServer.Reply.ok("4");
        }
        int min = Integer.parseInt(data.server().getProperty("password.minLength", "4"));
        if (newPw.length() < min) {
            return HostServer.Reply.ok("1");
        }
        if (newPw.equals(oldPw)) {
            return HostServer.Reply.ok("2");
        }
        data.setPassword(session.user, newPw);
        return HostServer.Reply.ok(loginData(data.user(session.user)));
    }

    /**
     * profile/&lt;Name&gt;.dat for Get&lt;Name&gt;File (the user file is built from users/); the DateTime
     * form answers with the file's "DT:" header value.
     */
    private HostServer.Reply profileFile(String type, boolean dateOnly) {
        String name = type.substring(3).replaceFirst("File$", "");
        String text;
        if (name.equals("User")) {
            text = userFile();
        } else {
            File f = data.file("profile/" + name + ".dat");
            text = f.isFile() ? HostData.text(f) : null;
        }
        if (text == null) {
            return HostServer.Reply.error("ServerError", name + " not found");
        }
        if (dateOnly) {
            String first = text.split("\r?\n", 2)[0];
            return HostServer.Reply.ok(first.startsWith("DT:") ? first.substring(3).split("~", 2)[0] : "");
        }
        return HostServer.Reply.ok(text);
    }

    /** "DT:date~SEAT:..~CID:..~LAN:.." then one login line per users/*.properties. */
    private String userFile() {
        Properties srv = data.server();
        long newest = 0;
        StringBuilder lines = new StringBuilder();
        for (File f : data.files("users")) {
            if (!f.getName().endsWith(".properties")) {
                continue;
            }
            newest = Math.max(newest, f.lastModified());
            Properties u = data.user(f.getName().substring(0, f.getName().length() - ".properties".length()));
            lines.append(loginData(u, false)).append("\r\n");
        }
        String date = new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US).format(new java.util.Date(newest));
        return "DT:" + date + "~SEAT:" + srv.getProperty("users.seat", "USER") + "~CID:" + srv.getProperty("users.clientId", "")
                + "~LAN:" + srv.getProperty("users.language", "EN") + "\r\n" + lines;
    }

    /** server.properties entry named after the message, its items separated by ','. */
    private String listProperty(String type) {
        String v = data.server().getProperty(type, "");
        return v.replace(',', HostServer.LIST);
    }

    /** "^name|": the named platform's entry, or the whole list for an empty name. */
    private HostServer.Reply platforms(HostServer.Request req) {
        String name = req.value(0);
        String[] all = data.server().getProperty("GetPlatforms", "").split(",");
        if (name.isEmpty()) {
            return HostServer.Reply.ok(String.join(String.valueOf(HostServer.LIST), all));
        }
        for (String p : all) {
            if (p.equalsIgnoreCase(name)) {
                return HostServer.Reply.ok(p);
            }
        }
        return HostServer.Reply.error("PlatformNotExist", name);
    }

    /** The header line of server.properties, then the line of each apps/*.line file. */
    private HostServer.Reply appList() {
        StringBuilder b = new StringBuilder();
        String head = data.server().getProperty("applist.header", "");
        if (!head.isEmpty()) {
            b.append(head).append("\r\n");
        }
        for (File f : data.files("apps")) {
            if (f.getName().endsWith(".line")) {
                b.append(HostData.text(f).trim()).append("\r\n");
            }
        }
        return HostServer.Reply.ok(b.toString());
    }

    private HostServer.Reply fileFrom(String folder, String name) {
        File f = data.inside(folder, name);
        if (f == null) {
            return HostServer.Reply.error("ServerError", name + " not found");
        }
        return HostServer.Reply.file(HostData.bytes(f));
    }

    /**
     * apps/&lt;name&gt; as the file; the text in front of it is the list of the app's own files,
     * assets/&lt;app&gt;/ with &lt;app&gt; the name's first '+' field (SCRINV for SCRINV+PROD+EAST.device):
     * entries joined by 0x04, their fields by 0x1F, the list ended by '^'.
     */
    private HostServer.Reply appFile(String name) {
        HostServer.Reply r = fileFrom("apps", name);
        if (r.file != null) {
            r.fileText = assetEntries(name.split("\\+", 2)[0], '\u001f') + "^";
        }
        return r;
    }

    private HostServer.Reply assetList(String app) {
        return HostServer.Reply.ok(assetEntries(app, '+'));
    }

    /**
     * Entries "base+version+extension+size" (fields joined by sep) of the files in assets/&lt;app&gt;/
     * (every app's for "ALL"), joined by 0x04; the version is the file's modification time in seconds.
     */
    private String assetEntries(String app, char sep) {
        StringBuilder b = new StringBuilder();
        for (File f : assets(app)) {
            String n = f.getName();
            int dot = n.lastIndexOf('.');
            if (b.length() > 0) {
                b.append(HostServer.LIST);
            }
            b.append(dot > 0 ? n.substring(0, dot) : n).append(sep).append(f.lastModified() / 1000L).append(sep)
                    .append(dot > 0 ? n.substring(dot + 1) : "").append(sep).append(f.length());
        }
        return b.toString();
    }

    private java.util.List<File> assets(String app) {
        java.util.List<File> found = new java.util.ArrayList<>();
        if (app.contains("..")) {
            return found;
        }
        if ("ALL".equals(app)) {
            File[] dirs = data.file("assets").listFiles(File::isDirectory);
            if (dirs != null) {
                for (File d : dirs) {
                    found.addAll(data.files("assets/" + d.getName()));
                }
            }
            return found;
        }
        return data.files("assets/" + app);
    }

    /** The asset of any app whose file name, or name without extension, is the one asked for. */
    private HostServer.Reply asset(String name) {
        for (File f : assets("ALL")) {
            String n = f.getName();
            if (n.equalsIgnoreCase(name) || (n.lastIndexOf('.') > 0 && n.substring(0, n.lastIndexOf('.')).equalsIgnoreCase(name))) {
                return HostServer.Reply.file(HostData.bytes(f));
            }
        }
        return HostServer.Reply.error("ServerError", name + " not found");
    }

    /** A zip of the assets asked for as "base&lt;0x1F&gt;extension" entries joined by 0x04, each under its file name. */
    private HostServer.Reply assetArchive(String request) {
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            for (String entry : request.split(String.valueOf(HostServer.LIST))) {
                String[] f = entry.split("\u001f", -1);
                String name = f[1].isEmpty() ? f[0] : f[0] + "." + f[1];
                File found = null;
                for (File a : assets("ALL")) {
                    if (a.getName().equalsIgnoreCase(name)) {
                        found = a;
                        break;
                    }
                }
                if (found == null) {
                    return HostServer.Reply.error("ServerError", name + " not found");
                }
                out.putNextEntry(new java.util.zip.ZipEntry(found.getName()));
                out.write(HostData.bytes(found));
                out.closeEntry();
            }
        } catch (java.io.IOException e) {
            return HostServer.Reply.error("ServerError", e.getMessage());
        }
        return HostServer.Reply.file(zip.toByteArray());
    }

    /** "n^" then "id&lt;0x04&gt;subject" for each notifications/&lt;id&gt;.txt not deleted, joined by '+'. */
    private HostServer.Reply notificationList() {
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (File f : data.files("notifications")) {
            String id = f.getName().replaceFirst("\\.txt$", "");
            if ("D".equals(data.notificationMarks.get(id))) {
                continue;
            }
            String text = HostData.text(f);
            String first = text == null ? "" : text.split("\r?\n", 2)[0];
            if (n++ > 0) {
                b.append('+');
            }
            b.append(id).append(HostServer.LIST).append(first);
        }
        return HostServer.Reply.ok(n + "^" + b);
    }

    private HostServer.Reply notification(String id) {
        File f = data.inside("notifications", id + ".txt");
        if (f == null) {
            return HostServer.Reply.error("ServerError", id + " not found");
        }
        return HostServer.Reply.ok(HostData.text(f));
    }

    /** "^signer|^data|": "1" when the data is the signer's password. */
    private HostServer.Reply signature(HostServer.Request req) {
        Properties u = data.user(req.value(0));
        boolean ok = u != null && req.value(1).equals(u.getProperty("password"));
        return HostServer.Reply.ok(ok ? "1" : "0");
    }

    /** tables/&lt;env&gt;.db, with the first line of tables/&lt;env&gt;.versions ("tableVersions^password"). */
    private HostServer.Reply fullDatabase(String env) {
        HostServer.Reply r = fileFrom("tables", env + ".db");
        if (r.file != null) {
            File v = data.file("tables/" + env + ".versions");
            r.fileText = v.isFile() ? HostData.text(v).split("\\r?\\n", 2)[0] : "";
        }
        return r;
    }

    /** tables/&lt;env&gt;/&lt;table&gt;.columns as is. */
    private HostServer.Reply tableColumns(String table, String env) {
        File f = data.inside("tables", env + "/" + table + ".columns");
        return f == null ? HostServer.Reply.error("ServerError", table + " not found") : HostServer.Reply.ok(HostData.text(f));
    }

    /** tables/&lt;env&gt;.sync (its lines joined by 0x01), or "DB" with no instructions. */
    private HostServer.Reply databaseSync(String env) {
        File f = data.file("tables/" + env + ".sync");
        if (!f.isFile()) {
            return HostServer.Reply.ok("DB");
        }
        return HostServer.Reply.ok(String.join("\u0001", HostData.text(f).trim().split("\\r?\\n")));
    }

    /**
     * tables/&lt;env&gt;/&lt;table&gt;.update: one record a line (FULL or PARTIAL, the column line, the
     * rows), fields separated by TAB; sent as update lines, records ended by 0x01, fields by 0x04.
     */
    private HostServer.Reply tableUpdate(String table, String env) {
        File f = data.inside("tables", env + "/" + table + ".update");
        if (f == null) {
            return HostServer.Reply.error("ServerError", table + " not found");
        }
        StringBuilder b = new StringBuilder();
        for (String line : HostData.text(f).split("\\r?\\n")) {
            if (!line.isEmpty()) {
                b.append(line.replace('\t', HostServer.LIST)).append('\u0001');
            }
        }
        HostServer.Reply r = HostServer.Reply.file(b.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        r.updateLines = true;
        return r;
    }
}
