// Stand-in for the push server behind CommonUtilities.SERVER_URL: a small HTTP server on this
// machine answering /apns.php?cmd=reg_client|reg_mapping as ServerUtilities expects.
package standin.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PushServerStandIn implements Closeable {
    /** The setting (system property) that CommonUtilities.SERVER_URL is read from. */
    public static final String SETTING = "push.server.url";

    private final HttpServer server;
    private final String url;
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private final List<String> clients = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> mappings = new CopyOnWriteArrayList<>();
    private volatile Set<String> servedDids = new HashSet<>();

    private PushServerStandIn(String host) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, 0), 0);
        server.createContext("/apns.php", this::handle);
        server.start();
        url = "http://" + host + ":" + server.getAddress().getPort();
    }

    /** Listens on an ephemeral port of host and points the setting at it. */
    public static PushServerStandIn start(String host) throws IOException {
        PushServerStandIn s = new PushServerStandIn(host);
        System.setProperty(SETTING, s.url);
        return s;
    }

    public String getUrl() {
        return url;
    }

    /** The gateway DIDs that reg_mapping accepts; any other gets "Wrong DID". */
    public void setServedDids(String... dids) {
        servedDids = new HashSet<>(Arrays.asList(dids));
    }

    /** Query parameters of every request, in arrival order. */
    public List<Map<String, String>> getRequests() {
        return requests;
    }

    /** Tokens registered by reg_client. */
    public List<String> getClients() {
        return clients;
    }

    /** Accepted reg_mapping requests: token, did, appid, alias, cuid. */
    public List<Map<String, String>> getMappings() {
        return mappings;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        requests.add(q);
        String token = q.getOrDefault("token", "");
        String reply;
        if (token.isEmpty()) {
            reply = "Missing token";
        } else if ("reg_client".equals(q.get("cmd"))) {
            clients.add(token);
            reply = "Success";
        } else if ("reg_mapping".equals(q.get("cmd"))) {
            if (servedDids.contains(q.get("did"))) {
                mappings.add(q);
                reply = "mapping is OK";
            } else {
                reply = "Wrong DID";
            }
        } else {
            reply = "Unknown cmd";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
