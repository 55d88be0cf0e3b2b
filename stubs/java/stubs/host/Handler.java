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
            case "GetOktasettingsByUserId":
            case "GetEnvironmentList":
                return HostServer.Reply.ok(listProperty(req.type));
            case "GetPlatforms":
                return platforms(req);
            case "GetAppList":
            case "GetScriptList":
                return appList();
            case "GetAppFile":
            case "GetScriptFile":
                return fileFrom("apps", req.value(0));
            case "GetAssetListForApp":
            case "GetAssetListForScript":
                return assetList(req.value(0));
            case "GetAssetForApp":
            case "GetAssetForScript":
                return fileFrom("assets", req.value(0));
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
            case "SendFileToServer":
                return HostServer.Reply.ok("Ready");
            case "SendEmail":
                return HostServer.Reply.ok(UUID.randomUUID().toString());
            case "Output":
            case "FunctionCall":
            case "SendNotification":
            case "LogPaymentTransaction":
            case "SignatureCapture":
            case "LogLocationData":
            case "UpdateServerTable":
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
     * force flag. The reply is a one-character code, an error status, or the login data.
     */
    private HostServer.Reply logOn(HostServer.Request req) {
        String userId = req.user();
        boolean token = !req.header.getOrDefault("DEV", "").isEmpty();
        String password = token ? null : req.value(0);
        String force = token ? req.value(0) : req.value(1);
        Properties u = data.user(userId);
        if (u == null) {
            return HostServer.Reply.ok("3");
        }
        if (Boolean.parseBoolean(u.getProperty("locked"))) {
            return HostServer.Reply.ok("1");
        }
        if (password == null || !password.equals(u.getProperty("password", ""))) {
            return HostServer.Reply.ok("4");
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
        StringBuilder b = new StringBuilder();
        b.append("U:").append(u.getProperty("id"));
        b.append("~P:").append(u.getProperty("password", ""));
        for (String k : LOGIN_KEYS) {
            String v = u.getProperty(k);
            if (v != null) {
                b.append('~').append(k).append(':').append(v);
            }
        }
        b.append("~AUTH:").append(session.authToken);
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

    /** profile/&lt;Name&gt;.dat for Get&lt;Name&gt;File; the DateTime form answers with its date. */
    private HostServer.Reply profileFile(String type, boolean dateOnly) {
        String name = type.substring(3).replaceFirst("File$", "");
        File f = data.file("profile/" + name + ".dat");
        if (!f.isFile()) {
            return HostServer.Reply.error("ServerError", name + " not found");
        }
        return HostServer.Reply.ok(dateOnly ? HostData.date(f) : HostData.text(f));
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

    /** Entries "name+size+date" of the files in assets/&lt;app&gt;/. */
    private HostServer.Reply assetList(String app) {
        StringBuilder b = new StringBuilder();
        if (!app.isEmpty() && !app.contains("..")) {
            for (File f : data.files("assets/" + app)) {
                if (b.length() > 0) {
                    b.append(HostServer.LIST);
                }
                b.append(app).append('/').append(f.getName()).append('+').append(f.length()).append('+')
                        .append(HostData.date(f));
            }
        }
        return HostServer.Reply.ok(b.toString());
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
}
