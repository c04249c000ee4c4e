/*
 * Keeps each accepted report in memory, numbering issues from 1 in order, and counts every
 * request, for tests to read back.
 */
package tracker;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Stand-in for the issue tracker's REST endpoint, on the loopback address only. POST /rest/bug
 * with basic authentication and a JSON report holding a summary creates an issue and answers its
 * id; a report without credentials, or that is not JSON or has no summary, is refused with an
 * error answer. Run: java tracker.IssueTrackerServer [port] (default 8089).
 */
public class IssueTrackerServer {

    private final HttpServer server;

    private final List<JsonObject> issues = new ArrayList<>();

    private int requests;

    public IssueTrackerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rest/bug", this::handle);
        server.start();
    }

    /** The base URL of the tracker, e.g. http://127.0.0.1:8089 */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized int getRequests() {
        return requests;
    }

    public synchronized List<JsonObject> getIssues() {
        return new ArrayList<>(issues);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        requests++;
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String user = auth == null || !auth.startsWith("Basic ") ? ""
                : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, error(32614, "Only POST creates an issue"));
        } else if (!user.matches("[^:]+:.+")) {
            answer(exchange, 401, error(410, "You must log in before using this part of the tracker"));
        } else {
            JsonObject report = null;
            try {
                report = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            } catch (JsonParseException e) {
                // refused below
            }
            if (report == null || !report.has("summary") || report.get("summary").getAsString().isEmpty()) {
                answer(exchange, 400, error(50, "A report needs a summary"));
            } else {
                issues.add(report);
                JsonObject created = new JsonObject();
                created.addProperty("id", issues.size());
                answer(exchange, 200, created);
            }
        }
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", "true");
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.addProperty("documentation", "See the tracker's REST documentation");
        return error;
    }

    private static void answer(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        IssueTrackerServer server = new IssueTrackerServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Issue tracker stand-in at " + server.getBaseUrl());
    }
}
