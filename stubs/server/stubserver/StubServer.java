// A plain stand-in for the SDK's web API (a game's server with its sign-in and billing), not a rebuild of it.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the paths the SDK calls, on 127.0.0.1. Tests start it in-process on a free port with
 * start() and point the SDK at url() through the system property "operate.server"; by hand:
 * main [port]. Each path maps to a Route that computes the answer from the request's parameters;
 * unknown paths get 404. Each area's paths and in-memory state are in its own *Paths class, reset
 * and registered by every start.
 */
public class StubServer {

    interface Route {
        JSONObject answer(Map<String, String> params) throws JSONException;
    }

    private final HttpServer server;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, Route> labels = new HashMap<>();

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });

        // The label index answers by its "key": an area's own answer, or the key and device echoed.
        routes.put("/openapiv2/label-index.html", new Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                Route label = labels.get(params.get("key"));
                if (label != null) {
                    return label.answer(params);
                }
                return ok(new JSONObject()
                        .put("key", params.get("key"))
                        .put("device", params.get("device")));
            }
        });
        CorePaths.reset();
        CorePaths.register(this);
        AccountPaths.reset();
        AccountPaths.register(this);
        BootPaths.reset();
        BootPaths.register(this);
        FabPaths.reset();
        FabPaths.register(this);
        AuthPaths.reset();
        AuthPaths.register(this);
        RecordPaths.reset();
        RecordPaths.register(this);
        PayPaths.reset();
        PayPaths.register(this);
    }

    void route(String path, Route route) {
        routes.put(path, route);
    }

    /**
     * Answers the label index for one key (registered before start).
     */
    void label(String key, Route route) {
        labels.put(key, route);
    }

    HttpServer httpServer() {
        return server;
    }

    public static StubServer start() throws IOException {
        return start(0);
    }

    public static StubServer start(int port) throws IOException {
        StubServer stub = new StubServer(port);
        stub.server.start();
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static JSONObject ok(JSONObject result) throws JSONException {
        return new JSONObject().put("code", 200).put("message", "ok").put("result", result);
    }

    static JSONObject fail(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status;
        String body;
        Route route = routes.get(exchange.getRequestURI().getPath());
        try {
            if (route == null) {
                status = 404;
                body = fail(404, "not found").toString();
            } else {
                status = 200;
                body = route.answer(query(exchange.getRequestURI().getRawQuery())).toString();
            }
        } catch (JSONException | RuntimeException e) {
            System.err.println("StubServer: " + exchange.getRequestURI() + " failed: " + e);
            status = 500;
            body = "";
        }

        send(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
        System.out.println("StubServer listening on " + stub.url());
    }
}
