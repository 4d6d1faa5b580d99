/*
 * Runs an HTTP server on the loopback address whose routes are keyed "METHOD path", with the path
 * taken after /api/mc/v1. For each request, serve looks up the route, answers 404 when none
 * matches and 401 when the route is not open and the Bearer token is not in tokens. Otherwise it
 * parses the body as a JSON object, records the request in events and passes it to the route; any
 * exception becomes a 500 reply. Each module installs its own routes and operator words in the
 * constructor before the server starts. Operator lines go through command, and `set` deep-merges
 * JSON into per-module state that the routes read.
 */
package standin.dashboard;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in of the PickGuard dashboard web service: a small HTTP server on 127.0.0.1 answering the routes the
 * plug-ins call under /api/mc/v1 from in-memory state, with an operator console on stdin. Not the real service.
 * Each module's routes and operator words live in a {@link Module} of its own, installed in {@link #modules}.
 */
public final class Dashboard {

    public static final String BASE = "/api/mc/v1";

    /** One plug-in's routes and operator words. */
    public interface Module {
        void install(Dashboard dashboard);
    }

    /** A request as the route sees it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final JsonObject body;
        public final String token;

        Request(String method, String path, Map<String, String> query, JsonObject body, String token) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.token = token;
        }
    }

    /** A status and a JSON body. */
    public static final class Reply {
        public final int status;
        public final JsonElement body;

        public Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    public interface Operator {
        /** Runs one operator line (the words after the first); returns what to print, or null. */
        String run(String[] args, String rest);
    }

    /** Created anew for each dashboard, so no state leaks from one to the next. */
    private final List<Module> modules = List.of(
            new ChatModule(), new RebootModule(), new ShopModule(), new PunishModule(), new LinkModule());

    public final Gson gson = new GsonBuilder().serializeNulls().create();
    /** Tokens the dashboard accepts; pairing adds to it, the operator word {@code token} too. */
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Per module, what `set MODULE JSON` merged: the module's heartbeat answers from it. */
    private final Map<String, JsonObject> state = new ConcurrentHashMap<>();
    /** Every request recorded as "METHOD /path body", shown by `show`. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Set<String> openRoutes = ConcurrentHashMap.newKeySet();
    private final Map<String, Operator> operators = new LinkedHashMap<>();
    private final HttpServer server;

    private Dashboard(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "dashboard-http");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::serve);
        operator("token", (args, rest) -> {
            tokens.add(rest.trim());
            return "token accepted: " + rest.trim();
        });
        operator("set", (args, rest) -> {
            String module = args[0];
            JsonObject patch = JsonParser.parseString(rest.substring(rest.indexOf(module) + module.length()).trim())
                    .getAsJsonObject();
            merge(state(module), patch);
            return module + " = " + state(module);
        });
        operator("show", (args, rest) -> "tokens=" + tokens + "\nstate=" + state + "\nevents:\n"
                + String.join("\n", events));
        for (Module module : modules) {
            module.install(this);
        }
        server.start();
    }

    public static Dashboard start(int port) throws IOException {
        return new Dashboard(port);
    }

    public static void main(String[] args) throws IOException {
        Dashboard dashboard = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        dashboard.print("dashboard stand-in on http://127.0.0.1:" + dashboard.port() + BASE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().equals("stop")) break;
            dashboard.command(line);
        }
        dashboard.stop();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port() + BASE;
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers a route under /api/mc/v1 that needs a known Bearer token. */
    public void route(String method, String path, Route route) {
        routes.put(method + " " + path, route);
    }

    /** Registers a route that takes no token (pairing). */
    public void openRoute(String method, String path, Route route) {
        route(method, path, route);
        openRoutes.add(method + " " + path);
    }

    public void operator(String word, Operator operator) {
        operators.put(word, operator);
    }

    /** The module's state object that `set MODULE JSON` merges into. */
    public JsonObject state(String module) {
        return state.computeIfAbsent(module, k -> new JsonObject());
    }

    /** Runs one operator line and prints what it answers. */
    public synchronized String command(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) return "";
        String[] words = trimmed.split("\\s+");
        Operator op = operators.get(words[0]);
        String out;
        try {
            out = op == null ? "unknown word: " + words[0] + " (" + String.join(", ", operators.keySet()) + ")"
                    : op.run(java.util.Arrays.copyOfRange(words, 1, words.length),
                    trimmed.substring(words[0].length()).trim());
        } catch (RuntimeException e) {
            out = "error: " + e;
        }
        if (out != null) print(out);
        return out;
    }

    public void print(String text) {
        for (String line : text.split("\n")) {
            output.add(line);
            System.out.println("[dashboard] " + line);
        }
    }

    public List<String> output() {
        return Collections.unmodifiableList(new ArrayList<>(output));
    }

    public static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    public static Reply error(int status, String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        o.addProperty("code", code);
        return new Reply(status, o);
    }

    /** Deep-merges patch into target (objects merge, everything else replaces). */
    public static void merge(JsonObject target, JsonObject patch) {
        for (Map.Entry<String, JsonElement> e : patch.entrySet()) {
            JsonElement old = target.get(e.getKey());
            if (old != null && old.isJsonObject() && e.getValue().isJsonObject()) {
                merge(old.getAsJsonObject(), e.getValue().getAsJsonObject());
            } else {
                target.add(e.getKey(), e.getValue());
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String key = exchange.getRequestMethod() + " " + (path.startsWith(BASE) ? path.substring(BASE.length()) : path);
        try {
            Route route = routes.get(key);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            if (route == null || !path.startsWith(BASE)) {
                reply = error(404, "not_found", "no route " + key);
            } else if (!openRoutes.contains(key) && (token == null || !tokens.contains(token))) {
                reply = error(401, "unauthorized", "unknown token");
            } else {
                JsonObject json = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                events.add(key + " " + (body.isBlank() ? "" : body));
                reply = route.handle(new Request(exchange.getRequestMethod(), key.substring(key.indexOf(' ') + 1),
                        query(exchange.getRequestURI().getRawQuery()), json, token));
            }
        } catch (Exception e) {
            reply = error(500, "internal", String.valueOf(e));
        }
        byte[] out = gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
