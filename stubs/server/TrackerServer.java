// Stand-in for the company's tracking server, which cannot be had here: a small working replacement
// with only what the app calls. Start: java stubs/server/TrackerServer.java PORT PIN...
// It answers the app directly (telemetry at IP:Port) and as the JVM's HTTP proxy for the app's
// base URLs (http.proxyHost/http.proxyPort), so requests may name any host.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class TrackerServer {
    private final int port;
    private final Set<String> unusedPins;
    private final Map<String, String> key3ByKey2 = new HashMap<>();

    TrackerServer(int port, Set<String> pins) {
        this.port = port;
        this.unusedPins = pins;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        TrackerServer tracker = new TrackerServer(port, new HashSet<>(Arrays.asList(args).subList(1, args.length)));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", tracker::handle);
        server.start();
        System.out.println("tracking server stand-in on port " + port + ", PINs " + tracker.unusedPins);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (path.equals("/ActivateMobile/")) {
            String pin = query.getOrDefault("PIN", "");
            if (unusedPins.remove(pin)) {
                String key3 = UUID.randomUUID().toString().replace("-", "");
                key3ByKey2.put(query.getOrDefault("KEY2", ""), key3);
                System.out.println("activated " + query.get("KEY2") + " (" + query.get("PlatformName") + ", " + query.get("Ver") + ", " + query.get("OemInfo") + ")");
                reply(exchange, 200, "{\"result\":\"done\",\"err_txt\":\"Device activated\",\"KEY3\":\"" + key3 + "\"}");
            } else {
                System.out.println("refused PIN " + pin);
                reply(exchange, 200, "{\"result\":\"error\",\"err_txt\":\"Unknown or already used PIN\"}");
            }
        } else if (path.equals("/dev/get_ip/")) {
            reply(exchange, 200, "[{\"IP\":\"http://127.0.0.1\",\"Port\":\"" + port + "\"}]");
        } else if (path.equals("/") && exchange.getRequestMethod().equals("POST")) {
            String key3 = exchange.getRequestHeaders().getFirst("key3");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (key3 != null && key3ByKey2.containsValue(key3)) {
                System.out.println("point " + body);
                reply(exchange, 200, "{}");
            } else {
                System.out.println("401 for key3 " + key3);
                reply(exchange, 401, "{}");
            }
        } else {
            reply(exchange, 404, "{}");
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return query;
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
