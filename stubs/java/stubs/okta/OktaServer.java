/*
 * Stand-in for the Okta sign-in service, which can't be had here: a plain authorization endpoint on
 * 127.0.0.1. GET <base>/v1/authorize (client_id, redirect_uri, state, login_hint) signs the hinted
 * user in at once and answers with a redirect to redirect_uri carrying a one-time "code" and the
 * state, the way the client's log-on web view expects to see it; the codes it gave out are kept
 * so a test (or the host stand-in) can check which user a code stands for.
 */
package stubs.okta;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

public class OktaServer {
    /** Codes handed out, to the login_hint (user) they were given for. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    private HttpServer server;

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/oauth2/default/v1/authorize", ex -> {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String redirect = q.get("redirect_uri");
            if (redirect == null || q.get("login_hint") == null) {
                ex.sendResponseHeaders(400, -1);
                ex.close();
                return;
            }
            String code = UUID.randomUUID().toString().replace("-", "");
            codes.put(code, q.get("login_hint"));
            String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + "&state="
                    + (q.get("state") == null ? "" : q.get("state"));
            ex.getResponseHeaders().add("Location", location);
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null)
            return m;
        for (String part : raw.split("&")) {
            int p = part.indexOf('=');
            if (p > 0)
                m.put(URLDecoder.decode(part.substring(0, p), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(p + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
