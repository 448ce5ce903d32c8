package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's servers (api.portal.example and the log and statistic upload hosts): a
 * small HTTP server on 127.0.0.1 that the app reaches through the JVM properties http.proxyHost and
 * http.proxyPort. Its data is stubs/server/data.json, held in memory while it runs. Each area of the
 * app registers its requests in its own *Api class; README.md beside this folder lists them all.
 */
public class StubServer {
    /** The API's path: Const.API_URL without its scheme. */
    public static final String API = "api.portal.example/index.php/manager/data/";

    /** One request: its host and path, its query and form parameters, and its raw body. */
    public static class Request {
        public String method;
        public String host;
        public String path;
        public final Map<String, String> params = new HashMap<>();
        public byte[] body;
        public Map<String, List<String>> headers;

        public String param(String key) {
            return params.get(key);
        }

        public int intParam(String key, int def) {
            try {
                return Integer.parseInt(params.get(key));
            } catch (RuntimeException e) {
                return def;
            }
        }
    }

    /** A reply: its status code, content type and body. */
    public static class Reply {
        public final int code;
        public final String type;
        public final byte[] body;

        public Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    public interface Handler {
        /** Returns a Reply, a JSONObject (sent as it is) or null for 404. */
        Object handle(Request request) throws Exception;
    }

    public final JSONObject data;
    /** What the upload hosts received, in order: (url, body). */
    public final List<Map.Entry<String, byte[]>> uploads = new ArrayList<>();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, Handler> prefixHandlers = new HashMap<>();
    private HttpServer http;

    public StubServer() throws IOException {
        this(new String(Files.readAllBytes(dataFile()), StandardCharsets.UTF_8));
    }

    public StubServer(String json) {
        try {
            data = new JSONObject(json);
        } catch (Exception e) {
            throw new IllegalArgumentException("bad data file", e);
        }
        StartApi.register(this);
        StoreApi.register(this);
        DiscoverApi.register(this);
        ShelfApi.register(this);
        PersonalApi.register(this);
        AccountApi.register(this);
        PayApi.register(this);
        ViewerApi.register(this);
        LogsApi.register(this);
    }

    /** stubs/server/data.json, found from the working folder (the project's root under Maven). */
    public static Path dataFile() {
        Path p = Paths.get("stubs", "server", "data.json");
        return Files.exists(p) ? p : Paths.get(System.getProperty("user.dir"), "stubs", "server", "data.json");
    }

    /** An API request by its name, such as "login". */
    public void api(String name, Handler handler) {
        handlers.put(API + name, handler);
    }

    /** Any request whose host and path start with prefix, such as "api.portal.example/files/". */
    public void prefix(String prefix, Handler handler) {
        prefixHandlers.put(prefix, handler);
    }

    /** Starts on 127.0.0.1 at a free port and points the JVM's http proxy at it. */
    public StubServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        http.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Handles a request in-process, without a socket: "host/path?query", form body or null. */
    public Reply call(String method, String url, byte[] body, Map<String, List<String>> headers) throws Exception {
        Request r = new Request();
        r.method = method;
        URI uri = URI.create(url.contains("://") ? url : "http://" + url);
        r.host = uri.getHost();
        r.path = uri.getRawPath();
        r.body = body == null ? new byte[0] : body;
        r.headers = headers == null ? new HashMap<String, List<String>>() : headers;
        parseForm(uri.getRawQuery(), r.params);
        List<String> type = r.headers.get("Content-Type");
        if (type == null) {
            type = r.headers.get("Content-type");
        }
        if (type != null && !type.isEmpty() && type.get(0).startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(r.body, StandardCharsets.UTF_8), r.params);
        }
        String key = r.host + r.path;
        Handler h = handlers.get(key);
        if (h == null) {
            String best = null;
            for (String p : prefixHandlers.keySet()) {
                if (key.startsWith(p) && (best == null || p.length() > best.length())) {
                    best = p;
                }
            }
            h = best == null ? null : prefixHandlers.get(best);
        }
        Object out = h == null ? null : h.handle(r);
        if (out == null) {
            return new Reply(404, "text/plain", ("no such request: " + key).getBytes(StandardCharsets.UTF_8));
        }
        if (out instanceof Reply) {
            return (Reply) out;
        }
        return new Reply(200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            URI uri = ex.getRequestURI();
            String host = ex.getRequestHeaders().getFirst("Host");
            String url = uri.isAbsolute() ? uri.toString() : "http://" + host + uri;
            reply = call(ex.getRequestMethod(), url, readAll(ex.getRequestBody()), ex.getRequestHeaders());
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    // ---- helpers for the *Api classes ----

    /** {"status": 1, "time": now in seconds, "data": data}. */
    public static JSONObject ok(Object data) throws Exception {
        return status(1).put("data", data == null ? JSONObject.NULL : data);
    }

    /** {"status": code, "time": now in seconds}. */
    public static JSONObject status(int code) throws Exception {
        return new JSONObject().put("status", code).put("time", System.currentTimeMillis() / 1000);
    }

    public static Reply file(String type, byte[] bytes) {
        return new Reply(200, type, bytes);
    }

    /** The data file's array under key (an empty one is made when missing). */
    public JSONArray list(String key) throws Exception {
        JSONArray a = data.optJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            data.put(key, a);
        }
        return a;
    }

    /** The first object in the array under key whose field equals value (compared as text). */
    public JSONObject find(String key, String field, Object value) throws Exception {
        JSONArray a = list(key);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (String.valueOf(o.opt(field)).equals(String.valueOf(value))) {
                return o;
            }
        }
        return null;
    }

    public synchronized void recordUpload(String url, byte[] body) {
        uploads.add(new AbstractMap.SimpleEntry<>(url, body));
    }

    private static void parseForm(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
