// Stand-in for the RalbeDex tracking API (the server behind {apiBase}/tracking/*), which can't be
// had here. A small working server on 127.0.0.1: it accepts only the device keys it was given
// (401 otherwise), answers 400 to a malformed batch, keeps every row it accepted per key, and
// answers with that key's server settings (trackingEnabled, intervalMinutes), which a caller can
// change. Run on its own: java stubs/trackingapi/TrackingApiStub.java PORT KEY [KEY ...]
// then point the app's apiBase at http://127.0.0.1:PORT/api. Tests use it through its methods.
package trackingapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TrackingApiStub {
    static final String[] POINT_FIELDS = {"clientId", "recordedAt", "latitude", "longitude"};
    static final String[] EVENT_FIELDS = {"type", "occurredAt"};

    /** What the server holds for one device key. */
    public static final class Device {
        public final List<JSONObject> points = new ArrayList<>();
        public final List<JSONObject> events = new ArrayList<>();
        public final List<JSONObject> heartbeats = new ArrayList<>();
        public boolean trackingEnabled = true;
        public int intervalMinutes = 10;
    }

    final Map<String, Device> devices = new ConcurrentHashMap<>();
    final HttpServer server;

    public TrackingApiStub(int port, String... keys) throws IOException {
        for (String key : keys) devices.put(key, new Device());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The device of a known key, or null. */
    public Device device(String key) {
        return devices.get(key);
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String kind = path.endsWith("/tracking/points") ? "points" : path.endsWith("/tracking/events") ? "events"
                : path.endsWith("/tracking/heartbeat") ? "heartbeat" : null;
        if (kind == null || !"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 404, new JSONObject().put("error", "not found"));
            return;
        }
        Device device = devices.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-Device-Key")));
        if (device == null) {
            reply(exchange, 401, new JSONObject().put("error", "unknown device key"));
            return;
        }
        JSONObject body;
        try {
            body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply(exchange, 400, new JSONObject().put("error", "body is not a JSON object"));
            return;
        }
        int accepted = 1;
        synchronized (device) {
            if (kind.equals("heartbeat")) {
                device.heartbeats.add(body);
            } else {
                JSONArray rows = body.optJSONArray(kind);
                String[] fields = kind.equals("points") ? POINT_FIELDS : EVENT_FIELDS;
                String missing = rows == null ? kind : null;
                for (int i = 0; missing == null && i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    for (String field : fields) {
                        if (row == null || !row.has(field)) missing = kind + "[" + i + "]." + field;
                    }
                }
                if (missing != null) {
                    reply(exchange, 400, new JSONObject().put("error", "missing " + missing));
                    return;
                }
                List<JSONObject> store = kind.equals("points") ? device.points : device.events;
                for (int i = 0; i < rows.length(); i++) store.add(rows.getJSONObject(i));
                accepted = rows.length();
            }
            reply(exchange, 200, new JSONObject().put("accepted", accepted)
                    .put("trackingEnabled", device.trackingEnabled).put("intervalMinutes", device.intervalMinutes));
        }
    }

    static void reply(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        String[] keys = java.util.Arrays.copyOfRange(args, 1, args.length);
        TrackingApiStub stub = new TrackingApiStub(Integer.parseInt(args[0]), keys);
        System.out.println("Tracking API stand-in on http://127.0.0.1:" + stub.port() + "/api for keys "
                + String.join(", ", keys));
    }
}
