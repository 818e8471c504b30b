/*
 * STAND-IN (stubs/): a small local HTTP server doing the work of the maker's web pages, which are
 * not here, for tests and runs on 127.0.0.1 only. Written from the app's requests and the replies
 * it parses:
 *  - POST .../php/remoteDevice/add.php  myConnId, remoteConnId, encKeys (AddRemoteDeviceController):
 *    pairs two connection ids. Side A sends (E(b,a), E(a,b), keysA) and side B (E(a,b), E(b,a),
 *    keysB); the first request waits (up to 110 s) for its partner, then each side gets the other's
 *    encrypted keys as the reply body (empty body when no partner came).
 *  - POST .../php/ddns/add.php connId, connData; get.php connId (replies the stored connData, empty
 *    when unknown); delete.php connId (DdnsClient): an in-memory table by connection id.
 *  - GET .../_android/update_essential.xml and update_go.xml (SettingsController update check): an
 *    XML with AppVersion, BaseUri and Payload; the version offered is set with setUpdateVersion.
 * Parameters are read as sent (split on '&' and the first '='), like the app sends them.
 * Point the app here with System.setProperty("telrovex.server", server.getBaseUrl()) (read by
 * Constants.serverUrl). Run alone: java standin.StandInServer [port].
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class StandInServer {

    private static final long PAIR_WAIT_MS = 110000L;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, String> ddns = new ConcurrentHashMap<>();
    private final Map<String, PairRequest> pairing = new HashMap<>();
    private volatile String updateVersion = "0.0.0";
    private volatile int requestCount;

    private static final class PairRequest {
        final String keys;
        String partnerKeys;

        PairRequest(String keys) {
            this.keys = keys;
        }
    }

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public static StandInServer start(int port) throws IOException {
        StandInServer standIn = new StandInServer(port);
        standIn.server.start();
        return standIn;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The AppVersion the update XML offers. */
    public void setUpdateVersion(String version) {
        this.updateVersion = version;
    }

    /** What the DDNS table holds for a connection id (null when nothing). */
    public String getDdnsEntry(String connId) {
        return ddns.get(connId);
    }

    public Map<String, String> getDdnsTable() {
        return new HashMap<>(ddns);
    }

    public int getRequestCount() {
        return requestCount;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        synchronized (pairing) {
            pairing.notifyAll();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        requestCount++;
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(readBody(exchange.getRequestBody()));
        String reply;
        String type = "text/plain; charset=utf-8";
        try {
            if (path.endsWith("/remoteDevice/add.php")) {
                reply = pair(params.get("myConnId"), params.get("remoteConnId"), params.get("encKeys"));
            } else if (path.endsWith("/ddns/add.php")) {
                String connId = params.get("connId");
                String connData = params.get("connData");
                if (connId != null && connData != null) {
                    ddns.put(connId, connData);
                    reply = "OK";
                } else {
                    reply = "KO";
                }
            } else if (path.endsWith("/ddns/get.php")) {
                String connId = params.get("connId");
                String connData = connId == null ? null : ddns.get(connId);
                reply = connData == null ? "" : connData;
            } else if (path.endsWith("/ddns/delete.php")) {
                String connId = params.get("connId");
                if (connId != null) {
                    ddns.remove(connId);
                }
                reply = "OK";
            } else if (path.endsWith("/update_essential.xml") || path.endsWith("/update_go.xml")) {
                type = "text/xml; charset=utf-8";
                reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Update>\n<AppVersion>" + updateVersion
                        + "</AppVersion>\n<BaseUri>" + getBaseUrl() + "/download/</BaseUri>\n<Payload>"
                        + (path.endsWith("/update_go.xml") ? "go" : "essential") + ".html</Payload>\n</Update>\n";
            } else if (path.startsWith("/download/")) {
                type = "text/html; charset=utf-8";
                reply = "<html><body>Version " + updateVersion + "</body></html>";
            } else {
                send(exchange, 404, "text/plain", "");
                return;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            reply = "";
        }
        send(exchange, 200, type, reply);
    }

    /**
     * A's request is keyed by (its own id, the remote id) as sent; B's request carries the same two
     * values swapped. The first one waits for the second; each gets the other's keys.
     */
    private String pair(String myConnId, String remoteConnId, String encKeys) throws InterruptedException {
        if (myConnId == null || remoteConnId == null || encKeys == null || myConnId.equals(remoteConnId)) {
            return "";
        }
        String ownKey = myConnId + "|" + remoteConnId;
        String partnerKey = remoteConnId + "|" + myConnId;
        synchronized (pairing) {
            PairRequest partner = pairing.get(partnerKey);
            if (partner != null && partner.partnerKeys == null) {
                partner.partnerKeys = encKeys;
                pairing.remove(partnerKey);
                pairing.notifyAll();
                return partner.keys;
            }
            PairRequest own = new PairRequest(encKeys);
            pairing.put(ownKey, own);
            long deadline = System.currentTimeMillis() + PAIR_WAIT_MS;
            while (own.partnerKeys == null) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0 || executor.isShutdown()) {
                    break;
                }
                pairing.wait(Math.min(left, 500));
            }
            if (pairing.get(ownKey) == own) {
                pairing.remove(ownKey);
            }
            return own.partnerKeys == null ? "" : own.partnerKeys;
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        return buffer.toString("UTF-8");
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> params = new HashMap<>();
        if (body == null || body.isEmpty()) {
            return params;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StandInServer standIn = start(port);
        System.out.println("stand-in server on " + standIn.getBaseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        while (true) {
            TimeUnit.HOURS.sleep(1);
        }
    }
}
