/*
 * Stand-in for the host server that the client logs on to, which can't be had here. It speaks the
 * client's protocol (UTF-16LE frames "~S|key|HEXLEN" RS message "~E" over one kept-open TCP
 * connection, see app.comm.CommClient and c.b.a.codec) on 127.0.0.1, computes each reply from the
 * request and the data files in stubs/host-data (layout: stubs/host-data/README.md), and serves the
 * HTTP endpoint /HttpTC that metrics post to. It never signs anything and never encrypts (it always
 * answers with an empty key field, so the client stays in plain text).
 */
package stubs.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

public class HostServer {
    static final char RS = '\u001e';
    static final char LIST = '\u0004';

    private final HostData data;
    private ServerSocket serverSocket;
    private HttpServer httpServer;
    private final List<Conn> connections = new CopyOnWriteArrayList<>();
    /** Every request message, in arrival order: type and the parsed fields (tests read it). */
    public final List<Request> received = new CopyOnWriteArrayList<>();
    /** Bodies posted to /HttpTC. */
    public final List<String> metrics = new CopyOnWriteArrayList<>();
    /** Log-on tokens (AUTH) to the user they were given to. */
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Codes the Okta sign-in stand-in gave out, to the user each was given for (OktaServer.codes); UserLogOn takes each once. */
    public Map<String, String> oktaCodes = new ConcurrentHashMap<>();
    /** The Okta sign-in stand-in's port, put in for {OKTA_PORT} in the Okta settings. */
    public int oktaPort;
    /** Files sent with SendFileToServer: name to bytes. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    public HostServer(File dataDir) {
        this.data = new HostData(dataDir);
    }

    public HostServer() {
        this(HostData.defaultDir());
    }

    public HostData data() {
        return data;
    }

    /** Host port and HTTP port as the client's TCconfig defaults give them; args override. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4003;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 9003;
        HostServer server = new HostServer(args.length > 2 ? new File(args[2]) : HostData.defaultDir());
        server.start(port);
        server.startHttp(httpPort);
        System.out.println("Stand-in host listening on 127.0.0.1:" + port + " (HTTP " + httpPort + "), data "
                + server.data.dir.getAbsolutePath());
    }

    public synchronized void start(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        final ServerSocket ss = serverSocket;
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    Conn c = new Conn(s);
                    // A connection accepted while stop() runs is closed, not served by a stopped host.
                    synchronized (HostServer.this) {
                        if (ss.isClosed()) {
                            c.close();
                            continue;
                        }
                        connections.add(c);
                    }
                    Thread ct = new Thread(c, "host-conn");
                    ct.setDaemon(true);
                    ct.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "host-accept");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public synchronized void startHttp(int port) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpServer.createContext("/HttpTC", ex -> {
            byte[] body = readAll(ex.getRequestBody());
            int code;
            byte[] reply;
            if ("POST".equals(ex.getRequestMethod())) {
                metrics.add(new String(body, StandardCharsets.UTF_8));
                code = 200;
                reply = "OK".getBytes(StandardCharsets.UTF_8);
            } else {
                code = 405;
                reply = new byte[0];
            }
            ex.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
            if (reply.length > 0) {
                ex.getResponseBody().write(reply);
            }
            ex.close();
        });
        httpServer.start();
    }

    public int getHttpPort() {
        return httpServer.getAddress().getPort();
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            // ignore
        }
        for (Conn c : connections) {
            c.close();
        }
        connections.clear();
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** One request as the client framed it: header fields by name, unnamed ones in order. */
    public static final class Request {
        public String type = "";
        public final Map<String, String> header = new ConcurrentHashMap<>();
        /** Unnamed header values ("^value|"): password first, the timestamp after CLNTYP. */
        public final List<String> unnamed = new ArrayList<>();
        public String timestamp = "";
        public String password = "";
        /** Payload fields as "key^value" split in order (values only). */
        public final List<String> values = new ArrayList<>();
        public final Map<String, String> named = new ConcurrentHashMap<>();
        public String tail = "";
        public String raw = "";

        public String user() {
            return header.getOrDefault("USER", "");
        }

        public String value(int i) {
            return i < values.size() ? values.get(i) : "";
        }

        static Request parse(String message) {
            Request r = new Request();
            r.raw = message;
            int rs = message.indexOf(RS);
            String head = rs < 0 ? message : message.substring(0, rs);
            String payload = rs < 0 ? "" : message.substring(rs + 1);
            String[] fields = head.split("\\|", -1);
            boolean afterClientType = false;
            for (int i = 1; i < fields.length; i++) {
                String f = fields[i];
                int c = f.indexOf('^');
                if (c < 0) {
                    continue;
                }
                String k = f.substring(0, c);
                String v = f.substring(c + 1);
                if (k.isEmpty()) {
                    r.unnamed.add(v);
                    if (r.unnamed.size() == 1) {
                        r.password = v;
                    }
                    if (afterClientType && r.timestamp.isEmpty()) {
                        r.timestamp = v;
                    }
                } else {
                    r.header.put(k, v);
                    if (k.equals("MSG")) {
                        r.type = v;
                    }
                    afterClientType = k.equals("CLNTYP");
                }
            }
            // payload: "key^value|" fields up to the first RS, then the rest
            int prs = payload.indexOf(RS);
            String fieldPart = prs < 0 ? payload : payload.substring(0, prs);
            r.tail = prs < 0 ? "" : payload.substring(prs + 1);
            int pos = 0;
            while (pos < fieldPart.length()) {
                int bar = fieldPart.indexOf('|', pos);
                if (bar < 0) {
                    bar = fieldPart.length();
                }
                String f = fieldPart.substring(pos, bar);
                int c = f.indexOf('^');
                if (c >= 0) {
                    r.values.add(f.substring(c + 1));
                    if (c > 0) {
                        r.named.put(f.substring(0, c), f.substring(c + 1));
                    }
                } else if (!f.isEmpty()) {
                    r.values.add(f);
                }
                pos = bar + 1;
            }
            if (r.tail.endsWith(String.valueOf(RS))) {
                r.tail = r.tail.substring(0, r.tail.length() - 1);
            }
            return r;
        }
    }

    /** A reply: status "OK" with a text body, or an error with its texts, or a file. */
    static final class Reply {
        String status = "OK";
        String body = "";
        String msgType;
        byte[] file;
        /** Text in front of the file's size, e.g. what a full database update returns. */
        String fileText;
        boolean gzip;
        /** Sent as a table's update lines (IBR^1): the data, its end marker counted in the length. */
        boolean updateLines;
        boolean endConnection;

        static Reply ok(String body) {
            Reply r = new Reply();
            r.body = body == null ? "" : body;
            return r;
        }

        static Reply error(String code, String... texts) {
            Reply r = new Reply();
            r.status = "ER";
            StringBuilder b = new StringBuilder(code);
            for (String t : texts) {
                b.append('^').append(t);
            }
            r.body = b.toString();
            return r;
        }

        static Reply file(byte[] content) {
            Reply r = new Reply();
            r.file = content;
            return r;
        }
    }

    /** One client connection, kept open until the client closes it. */
    final class Conn implements Runnable {
        final Socket socket;
        final Session session = new Session();
        InputStream in;
        OutputStream out;

        Conn(Socket socket) {
            this.socket = socket;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // ignore
            }
        }

        @Override
        public void run() {
            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
                while (true) {
                    String message = readFrame();
                    if (message == null) {
                        break;
                    }
                    Request req = Request.parse(message);
                    received.add(req);
                    Reply reply = new Handler(HostServer.this, data, session, this).handle(req);
                    write(req, reply);
                    if ("SendFileToServer".equals(req.type) && "Ready".equals(reply.body)) {
                        receiveUpload(req);
                    }
                    if (reply.endConnection) {
                        break;
                    }
                }
            } catch (IOException e) {
                // connection ended
            } finally {
                connections.remove(this);
                close();
            }
        }

        private int readByte() throws IOException {
            int b = in.read();
            if (b < 0) {
                throw new IOException("closed");
            }
            return b;
        }

        private char readChar() throws IOException {
            int lo = readByte();
            int hi = readByte();
            return (char) (lo | (hi << 8));
        }

        /** Reads "[BOM]~S|key|HEX" RS message "~E" and returns the message, null at the end. */
        String readFrame() throws IOException {
            StringBuilder head = new StringBuilder();
            char c;
            try {
                c = readChar();
            } catch (IOException e) {
                return null;
            }
            if (c != '\ufeff') {
                head.append(c);
            }
            while ((c = readChar()) != RS) {
                head.append(c);
                if (head.length() > 200) {
                    throw new IOException("bad frame");
                }
            }
            String[] parts = head.toString().split("\\|", -1);
            if (parts.length < 3 || !parts[0].equals("~S")) {
                throw new IOException("bad frame " + head);
            }
            int len = Integer.parseInt(parts[2].trim(), 16);
            StringBuilder msg = new StringBuilder(len);
            for (int i = 0; i < len; i++) {
                msg.append(readChar());
            }
            char e1 = readChar();
            char e2 = readChar();
            if (e1 != '~' || e2 != 'E') {
                throw new IOException("no end marker");
            }
            return msg.toString();
        }

        /** Raw ASCII "~S", the file's bytes, "~E"; then "Complete". */
        void receiveUpload(Request req) throws IOException {
            String name = req.value(0);
            long size = Long.parseLong(req.value(1).trim());
            if (readByte() != '~' || readByte() != 'S') {
                throw new IOException("no upload start marker");
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            for (long i = 0; i < size; i++) {
                buf.write(readByte());
            }
            boolean ended = readByte() == '~' && readByte() == 'E';
            if (ended) {
                uploads.put(name, buf.toByteArray());
            }
            write(req, ended ? Reply.ok("Complete") : Reply.ok("Unable"));
        }

        synchronized void write(Request req, Reply reply) throws IOException {
            String type = reply.msgType != null ? reply.msgType : req.type;
            String header = reply.status + "|MSG^" + type + "|TSTMP^" + req.timestamp + "|"
                    + (session.pushToken.isEmpty() ? "" : "NOTIF^" + session.pushToken);
            if (reply.file != null && reply.updateLines) {
                String text = RS + "OK|MSG^" + type + "|TSTMP^" + req.timestamp + "|IBR^1" + RS;
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.write(reply.file);
                b.write("~E".getBytes(StandardCharsets.US_ASCII));
                String frame = "~S||" + Integer.toHexString(text.length() - 1 + b.size()).toUpperCase(Locale.US);
                out.write((frame + text).getBytes(StandardCharsets.US_ASCII));
                out.write(b.toByteArray());
                out.flush();
                return;
            }
            if (reply.file != null) {
                // binary reply: ASCII, no BOM, decimal size before the raw bytes
                String text = RS + "OK|MSG^" + type + "|TSTMP^" + req.timestamp + (reply.gzip ? "|CTF^1" : "")
                        + RS + (reply.fileText != null ? reply.fileText : type) + "|" + reply.file.length + RS;
                String frame = "~S||" + Integer.toHexString(text.length() + reply.file.length).toUpperCase(Locale.US);
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.write((frame + text).getBytes(StandardCharsets.US_ASCII));
                b.write(reply.file);
                b.write("~E".getBytes(StandardCharsets.US_ASCII));
                out.write(b.toByteArray());
                out.flush();
                return;
            }
            String message = header + RS + reply.body + RS;
            String frame = "\ufeff~S||" + Integer.toHexString(message.length() + 1).toUpperCase(Locale.US) + RS
                    + message + "~E";
            out.write(frame.getBytes(StandardCharsets.UTF_16LE));
            out.flush();
        }
    }

    /** What the host keeps for one connection. */
    static final class Session {
        String user = "";
        String authToken = "";
        String pushToken = "";
    }

    /** The users logged on through any open connection (TerminateUser ends them). */
    List<Conn> connectionsOf(String user, Conn except) {
        List<Conn> found = new ArrayList<>();
        for (Conn c : connections) {
            if (c != except && user.equalsIgnoreCase(c.session.user)) {
                found.add(c);
            }
        }
        return Collections.unmodifiableList(found);
    }

    static String utcNow(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
