// Stand-in for the shop platform's plugin API, on 127.0.0.1: serves the jobs of a JSON file
// {"shop", "server", "jobs": [{"id", "player", "commands"}]} to the holder of one api-key.
// Run: java -cp <stubs jar> platform.ShopPlatform PORT KEY jobs.json
package platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Loads the jobs file into an id-keyed queue in file order, then serves three paths on the
 * loopback address: info gives shop, server and pending count, poll gives every queued job, and
 * report logs each result and drops its job unless its status is deferred. A wrong or missing
 * bearer key gives 401 and any other path under the context 404, both without a body.
 */
public class ShopPlatform {
    /** "id status", or "id failed: error". */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    private final JsonObject data;
    private final Map<String, JsonElement> queue = new LinkedHashMap<String, JsonElement>();
    private final HttpServer http;

    public ShopPlatform(int port, final String key, File jobs) throws IOException {
        try (Reader r = new InputStreamReader(new FileInputStream(jobs), StandardCharsets.UTF_8)) { data = JsonParser.parseReader(r).getAsJsonObject(); }
        for (JsonElement j : data.getAsJsonArray("jobs")) queue.put(j.getAsJsonObject().get("id").getAsString(), j);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/plugin/", new HttpHandler() { public void handle(HttpExchange ex) throws IOException {
            boolean ok = ("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"));
            String out = ok ? answer(ex.getRequestURI().getPath(), new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) : null;
            byte[] b = out == null ? new byte[0] : out.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(!ok ? 401 : out == null ? 404 : 200, out == null ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        }});
        http.start();
    }

    public static void main(String[] args) throws IOException {
        new ShopPlatform(Integer.parseInt(args[0]), args[1], new File(args[2]));
        System.out.println("Shop platform stand-in on http://127.0.0.1:" + args[0]);
    }

    public int port() { return http.getAddress().getPort(); }
    public void stop() { http.stop(0); }

    private String answer(String path, Reader in) {
        JsonObject o = new JsonObject();
        if (path.equals("/api/plugin/info")) {
            o.add("shop", data.get("shop"));
            o.add("server", data.get("server"));
            o.addProperty("pending", queue.size());
        } else if (path.equals("/api/plugin/poll")) {
            JsonArray a = new JsonArray();
            for (JsonElement j : queue.values()) a.add(j);
            o.add("jobs", a);
        } else if (path.equals("/api/plugin/report")) {
            for (JsonElement e : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("results")) {
                JsonObject r = e.getAsJsonObject();
                String id = r.get("id").getAsString(), status = r.get("status").getAsString();
                if (!status.equals("deferred")) queue.remove(id);
                String line = id + " " + status + (r.has("error") ? ": " + r.get("error").getAsString() : "");
                System.out.println("report: " + line);
                reports.add(line);
            }
        } else return null;
        return o.toString();
    }
}
