/*
 * Stand-in for the app's backend server, which can't be had here: a small HTTP server on
 * 127.0.0.1 (the JDK's com.sun.net.httpserver) that keeps its state in memory, computes every
 * answer from that state and the request, and answers in the app's envelopes
 * (IpayResponseObject / IpayResponseArray / IpayError). The tests and the start command run it
 * in-process on a free port and point the app's base-URL setting at it.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Backend {

    /** The response code the app reads as success. */
    public static final String SUCCESS = "000";

    static final Gson GSON = new Gson();

    public final State state = new State();
    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    private final List<String> log = new ArrayList<>();

    private Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        new AuthRoutes(this);
        new RegistrationRoutes(this);
        new HomeRoutes(this);
        new NotificationRoutes(this);
        new PaymentRoutes(this);
        new MerchantRoutes(this);
        new UtilityRoutes(this);
        new FavouriteRoutes(this);
        new QrRoutes(this);
        new ContactRoutes(this);
        new BankRoutes(this);
        new DepositRoutes(this);
        new RewardRoutes(this);
    }

    public static Backend start() throws IOException {
        Backend backend = new Backend();
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** Base URL with a trailing slash, for the app's base-URL setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** "METHOD /path" of each request served, oldest first. */
    public synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }

    /**
     * Registers a handler. The pattern is a path relative to the base URL; a segment in braces,
     * such as "customer/{username}/status", matches any one segment and is read with
     * {@link Call#path(String)}.
     */
    public void on(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern.split("/"), handler));
    }

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private static class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String[] segments, Handler handler) {
            this.method = method;
            this.segments = segments;
            this.handler = handler;
        }

        Map<String, String> match(String method, String[] path) {
            if (!this.method.equals(method) || path.length != segments.length) {
                return null;
            }
            Map<String, String> vars = new HashMap<>();
            for (int i = 0; i < path.length; i++) {
                if (segments[i].startsWith("{")) {
                    vars.put(segments[i].substring(1, segments[i].length() - 1), path[i]);
                } else if (!segments[i].equals(path[i])) {
                    return null;
                }
            }
            return vars;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String method = exchange.getRequestMethod();
            String rawPath = exchange.getRequestURI().getRawPath().replaceFirst("^/+", "");
            String[] path = rawPath.split("/");
            for (int i = 0; i < path.length; i++) {
                path[i] = URLDecoder.decode(path[i], "UTF-8");
            }
            synchronized (this) {
                log.add(method + " /" + rawPath);
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = Reply.status(404, "no route " + method + " /" + rawPath);
            for (Route route : routes) {
                Map<String, String> vars = route.match(method, path);
                if (vars != null) {
                    Call call = new Call(exchange, vars, body);
                    synchronized (state) {
                        reply = route.handler.handle(call);
                    }
                    break;
                }
            }
        } catch (Unauthorized e) {
            reply = Reply.status(401, "unauthorized");
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500, String.valueOf(e));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A bearer token that is unknown or expired: the app answers 401 with a token refresh. */
    static class Unauthorized extends RuntimeException {
    }

    /** One request. */
    public class Call {
        final HttpExchange exchange;
        final Map<String, String> vars;
        final String body;

        Call(HttpExchange exchange, Map<String, String> vars, String body) {
            this.exchange = exchange;
            this.vars = vars;
            this.body = body;
        }

        public String path(String name) {
            return vars.get(name);
        }

        public String query(String name) {
            return decode(exchange.getRequestURI().getRawQuery()).get(name);
        }

        /** The JSON body, or an empty object where there is none. */
        public JsonObject json() {
            JsonElement element = body.isEmpty() ? null : JsonParser.parseString(body);
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        }

        /** The form-encoded body. */
        public Map<String, String> form() {
            return decode(body);
        }

        /** "user:secret" of a Basic authorization header, or null. */
        public String basic() {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            if (header == null || !header.startsWith("Basic ")) {
                return null;
            }
            return new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        }

        public String bearer() {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : null;
        }

        /** The signed-in customer the bearer token belongs to; a 401 where there is none. */
        public State.Customer customer() {
            State.Customer customer = state.customerByToken(bearer());
            if (customer == null) {
                throw new Unauthorized();
            }
            return customer;
        }

        /** Any valid token: a customer's or the client-credentials ("no-login") one. */
        public void requireToken() {
            if (!state.isValidToken(bearer())) {
                throw new Unauthorized();
            }
        }
    }

    static Map<String, String> decode(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** An answer: status, body and content type. */
    public static class Reply {
        final int status;
        final String body;
        final String contentType;

        Reply(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        /** The success envelope around an object or a list. */
        public static Reply ok(Object value) {
            JsonObject envelope = new JsonObject();
            envelope.addProperty("responseCode", SUCCESS);
            envelope.add("responseObject", GSON.toJsonTree(value));
            return json(envelope);
        }

        /** The error envelope: the code as responseCode and an IpayError as responseObject. */
        public static Reply error(String code, String message) {
            JsonObject error = new JsonObject();
            error.addProperty("errorCode", code);
            error.addProperty("errorMessage", message);
            JsonObject envelope = new JsonObject();
            envelope.addProperty("responseCode", code);
            envelope.add("responseObject", error);
            return json(envelope);
        }

        /** A bare JSON body, as the token endpoint answers. */
        public static Reply json(Object value) {
            return new Reply(200, GSON.toJson(value), "application/json; charset=utf-8");
        }

        public static Reply status(int status, Object value) {
            return new Reply(status, value instanceof String ? (String) value : GSON.toJson(value),
                    value instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
        }
    }
}
