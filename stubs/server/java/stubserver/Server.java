// Stand-in for the company's backend server, which can't be had here. A small HTTP server on this
// machine that answers every call the app makes, from the seed data in stubs/server/seed and from
// what the app sends. Start: see README.md. Tests start it in-process with Server.start(port).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Server {
    public static final int DEFAULT_PORT = 8642;

    /** One call: what the app sent and who sent it. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** An answer with a status other than 200, or raw bytes. */
    public static final class Reply {
        final int status;
        final byte[] body;
        final String type;

        public Reply(int status, Object json) {
            this(status, String.valueOf(json).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        public Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    /** Thrown by a handler for a call without a valid bearer token. */
    public static final class Unauthorized extends RuntimeException {
    }

    private final HttpServer mHttp;
    private final Map<String, Handler> mRoutes = new HashMap<>();
    private final Map<Class<?>, Object> mApis = new HashMap<>();
    public final Store store;
    public final String baseUrl;

    private Server(int port) throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mHttp.setExecutor(Executors.newFixedThreadPool(4));
        mHttp.createContext("/", this::serve);
        baseUrl = "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/";
        store = new Store();
        AuthApi.register(this);
        HomeApi.register(this);
        MessageApi.register(this);
        PayslipApi.register(this);
        TelematicsApi.register(this);
        ReportApi.register(this);
        LeaveApi.register(this);
        UniformApi.register(this);
        BusCheckApi.register(this);
        ChecklistApi.register(this);
    }

    public static Server start(int port) throws IOException {
        Server server = new Server(port);
        server.mHttp.start();
        return server;
    }

    public void stop() {
        mHttp.stop(0);
        ((java.util.concurrent.ExecutorService) mHttp.getExecutor()).shutdownNow();
    }

    /** Keeps an area's state object, so that tests and other areas can reach it with api(). */
    public <T> T add(T api) {
        mApis.put(api.getClass(), api);
        return api;
    }

    public <T> T api(Class<T> type) {
        return type.cast(mApis.get(type));
    }

    /** Registers a handler for "GET" or "POST" on a path below the root, e.g. "api/Leave/List". */
    public void route(String method, String path, Handler handler) {
        mRoutes.put(method + " /" + path.toLowerCase(), handler);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Server server = start(port);
        System.out.println("Server stand-in listening on " + server.baseUrl);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getRawPath();
            Handler handler = mRoutes.get(exchange.getRequestMethod() + " " + URLDecoder.decode(path, "UTF-8").toLowerCase());
            if (handler == null) {
                handler = prefixRoute(exchange.getRequestMethod(), URLDecoder.decode(path, "UTF-8").toLowerCase());
            }
            if (handler == null) {
                reply = new Reply(404, envelope(false, "Not found: " + path));
            } else {
                Object out = handler.handle(new Request(this, exchange));
                reply = out instanceof Reply ? (Reply) out : new Reply(200, out);
            }
        } catch (Unauthorized e) {
            reply = new Reply(401, envelope(false, "Authorization has been denied for this request."));
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, envelope(false, "Server error: " + e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** Routes registered with a trailing "/*" take the rest of the path as Request.tail(). */
    private Handler prefixRoute(String method, String path) {
        for (Map.Entry<String, Handler> e : mRoutes.entrySet()) {
            String key = e.getKey();
            if (key.endsWith("/*") && (method + " " + path).startsWith(key.substring(0, key.length() - 1))) {
                return e.getValue();
            }
        }
        return null;
    }

    /** The usual answer: {"success":…, "errorMessage":…}; callers add their payload. */
    public static JSONObject envelope(boolean success, String errorMessage) {
        JSONObject o = new JSONObject();
        try {
            o.put("success", success);
            o.put("errorMessage", errorMessage == null ? "" : errorMessage);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    public static JSONObject ok(String key, Object payload) throws org.json.JSONException {
        return envelope(true, "").put(key, payload);
    }

    public static JSONObject fail(String message) {
        return envelope(false, message);
    }

    /** What the app sent: query and form fields (names matched case-insensitively), JSON body, user. */
    public static final class Request {
        private final Server mServer;
        private final HttpExchange mExchange;
        private final Map<String, String> mFields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        private final String mBody;
        private final String mPath;

        Request(Server server, HttpExchange exchange) throws IOException {
            mServer = server;
            mExchange = exchange;
            mPath = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
            parse(exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                in.transferTo(buf);
                mBody = buf.toString(StandardCharsets.UTF_8);
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(mBody);
            }
        }

        private void parse(String text) throws IOException {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                mFields.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        /** A query or form field, "" when absent. */
        public String field(String name) {
            String value = mFields.get(name);
            return value == null ? "" : value;
        }

        /** The part of the path after the routed prefix (for routes ending in "/*"). */
        public String tail() {
            int slash = mPath.lastIndexOf('/');
            return mPath.substring(slash + 1);
        }

        /** The JSON object body with its keys matched case-insensitively through Json.get(). */
        public JSONObject json() throws org.json.JSONException {
            return new JSONObject(mBody);
        }

        public JSONArray jsonArray() throws org.json.JSONException {
            return new JSONArray(mBody);
        }

        public String bearer() {
            String auth = mExchange.getRequestHeaders().getFirst("Authorization");
            return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        }

        /** The user of the bearer token; Unauthorized (HTTP 401) for none, an unknown or an expired one. */
        public Store.User user() {
            Store.User user = mServer.store.userForAccessToken(bearer());
            if (user == null) {
                throw new Unauthorized();
            }
            return user;
        }

        /** True when a person field sent by the app names the signed-in user. */
        public boolean isSelf(Store.User user, String personField) {
            return user.busCaptainId.equalsIgnoreCase(personField == null ? "" : personField.trim());
        }
    }
}
