/*
 * Connects a Bukkit server to a shop platform over HTTP and runs the console commands the platform
 * hands out. A timer and every player join start `poll()` on an async thread, which posts the
 * online player names and receives jobs. Each job is then handled on the main thread: it is run,
 * skipped as already delivered, or deferred. The per-job statuses go back to the platform from an
 * async task that retries. Delivered ids live in a bounded in-memory map, mirrored to an
 * append-only log that is reloaded at startup, so a job sent again is acknowledged without running
 * its commands a second time.
 */
package net.lanlanor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class LanlaNorPlugin extends JavaPlugin implements Listener {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final Gson gson = new Gson();

    private String apiKey;
    private String baseUrl;
    private boolean requireOnline;

    /**
     * Capped at 4000 ids. `removeEldestEntry` fires after each put, so the 4001st id evicts the
     * oldest one.
     */
    private final Map<String, Boolean> delivered =
            Collections.synchronizedMap(new LinkedHashMap<String, Boolean>(16, 0.75f, false) {
                // The `false` access-order flag means eviction follows insertion order, not lookup
                // order.
                protected boolean removeEldestEntry(Map.Entry<String, Boolean> e) { return size() > 4000; }
            });
    private File deliveredFile;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // The history is loaded before the key check, so it is in memory even when delivery stays
        // disabled.
        deliveredFile = new File(getDataFolder(), "delivered.log");
        loadDelivered();

        apiKey = getConfig().getString("api-key", "").trim();
        baseUrl = getConfig().getString("base-url", "https://shop-platform.example").trim().replaceAll("/+$", "");
        requireOnline = getConfig().getBoolean("require-online", true);
        // Seconds are converted to ticks at 20 per second, with a floor of 2 seconds. A setting of
        // 1 gives 40 ticks, and the default of 5 gives 100.
        long interval = Math.max(2, getConfig().getLong("poll-interval-seconds", 5)) * 20L;

        // Returning here leaves the join listener and the poll timer unregistered.
        if (apiKey.isEmpty() || apiKey.startsWith("ВСТАВЬТЕ") || apiKey.startsWith("PASTE")) {
            getLogger().warning("Укажите api-key в config.yml — выдача отключена.");
            return;
        }

        getServer().getPluginManager().registerEvents(this, this);
        // Опрос в отдельном (async) потоке — сеть не блокирует главный поток сервера
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, new Runnable() { public void run() { poll(); } }, interval, interval);
        getLogger().info("LanlaNor подключён: " + baseUrl);

        Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable() {
            public void run() {
                // This is a one-off startup check. `http` returns null on any failure and logs a
                // 401 itself.
                String r = http("GET", "/api/plugin/info", null);
                if (r == null) getLogger().warning("Нет связи с платформой — проверьте api-key.");
                else getLogger().info("Связь с платформой установлена.");
            }
        });
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // A join triggers an extra poll right away, so jobs deferred for an offline player need
        // not wait for the timer. Both kinds of poll dispatch on the main thread one after
        // another, so the second batch already sees the ids the first one delivered.
        Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable() { public void run() { poll(); } });
    }

    @Override
    public boolean onCommand(final CommandSender sender, Command cmd, String label, String[] args) {
        Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable() { public void run() {
            String resp = http("GET", "/api/plugin/info", null);
            if (resp == null) { sender.sendMessage("§c[LanlaNor] нет связи с платформой."); return; }
            try {
                JsonObject o = JsonParser.parseString(resp).getAsJsonObject();
                sender.sendMessage("§a[LanlaNor] §f" + str(o, "shop") + " §7| сервер: §f" + str(o, "server")
                        + " §7| в очереди: §f" + (o.has("pending") ? o.get("pending").getAsInt() : 0));
            } catch (Exception ex) { sender.sendMessage("§c[LanlaNor] ошибка ответа платформы."); }
        }});
        return true;
    }
    /**
     * Gives a dash when the key is absent or holds JSON null.
     */
    private static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "—"; }

    // ===== Опрос (async) =====
    private void poll() {
        List<String> online = new ArrayList<String>();
        for (Player p : Bukkit.getOnlinePlayers()) online.add(p.getName());
        JsonObject req = new JsonObject();
        req.add("online", gson.toJsonTree(online));

        // The body has the form {"online":[names]}.
        String resp = http("POST", "/api/plugin/poll", req.toString());
        if (resp == null) return; // сеть недоступна — тихо

        JsonArray jobs;
        // A reply that is not a JSON object ends the poll quietly. A missing "jobs" array yields
        // null, which the next line handles.
        try { jobs = JsonParser.parseString(resp).getAsJsonObject().getAsJsonArray("jobs"); }
        catch (Exception e) { return; }
        if (jobs == null || jobs.size() == 0) return;

        // Диспатч команд — ТОЛЬКО в главном потоке
        Bukkit.getScheduler().runTask(this, new Runnable() { public void run() {
            // Every job gets exactly one result entry, in the order the jobs arrived.
            JsonArray results = new JsonArray();
            for (int i = 0; i < jobs.size(); i++) {
                JsonObject job = jobs.get(i).getAsJsonObject();
                String id = job.get("id").getAsString();
                String player = job.has("player") ? job.get("player").getAsString() : "";
                JsonObject r = new JsonObject(); r.addProperty("id", id);

                // An already-recorded id is reported as delivered but not rerun. This covers a
                // platform resending a job after a lost report.
                if (delivered.containsKey(id)) { r.addProperty("status", "delivered"); results.add(r); continue; }
                if (player.isEmpty()) { r.addProperty("status", "deferred"); results.add(r); continue; }
                // Deferral matches the exact player name. When `require-online` is false, offline
                // players get their commands anyway.
                if (requireOnline && Bukkit.getPlayerExact(player) == null) { r.addProperty("status", "deferred"); results.add(r); continue; }

                // If a command throws, the commands before it have already run. The id is not
                // recorded, and the status is failed.
                try {
                    JsonArray cmds = job.getAsJsonArray("commands");
                    for (int c = 0; cmds != null && c < cmds.size(); c++)
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmds.get(c).getAsString());
                    // The id is added to memory first, then appended to the log, so later polls in
                    // this session skip it even if the file write fails.
                    delivered.put(id, true);
                    appendDelivered(id);
                    r.addProperty("status", "delivered");
                } catch (Exception ex) {
                    r.addProperty("status", "failed");
                    // `String.valueOf` turns a null message into the text "null".
                    r.addProperty("error", String.valueOf(ex.getMessage()));
                }
                results.add(r);
            }
            // Отчёт — обратно в async-поток, с ретраем
            final JsonObject body = new JsonObject(); body.add("results", results);
            // The report goes back to an async thread because `reportWithRetry` sleeps and does
            // network I/O.
            Bukkit.getScheduler().runTaskAsynchronously(LanlaNorPlugin.this, new Runnable() { public void run() {
                reportWithRetry(body.toString());
            }});
        }});
    }

    private void reportWithRetry(String body) {
        // It makes up to three attempts, sleeping 2 seconds after each failure. An interrupt stops
        // the retries without logging the warning.
        for (int attempt = 0; attempt < 3; attempt++) {
            if (http("POST", "/api/plugin/report", body) != null) return;
            try { Thread.sleep(2000); } catch (InterruptedException ie) { return; }
        }
        getLogger().warning("Не удалось отправить отчёт о выдаче — будет повтор при следующем опросе.");
    }

    // ===== HTTP =====
    // Возвращает тело ответа при коде < 400, null при сбое, ошибке или 401.
    private String http(String method, String path, String json) {
        HttpURLConnection con = null;
        try {
            // Connect and read timeouts bound each call at roughly 20 seconds. A body is written
            // only when `json` is non-null, so GET calls send none.
            con = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            con.setRequestMethod(method);
            con.setConnectTimeout(8000);
            con.setReadTimeout(12000);
            con.setRequestProperty("Authorization", "Bearer " + apiKey);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("User-Agent", "LanlaNor-Plugin/1.0");
            if (json != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                OutputStream os = con.getOutputStream();
                try { os.write(json.getBytes(UTF8)); } finally { os.close(); }
            }
            int code = con.getResponseCode();
            if (code == 401) {
                getLogger().warning("Неверный api-key (401) — проверьте ключ в config.yml.");
                return null;
            }
            // All other 4xx and 5xx codes return null without logging.
            if (code >= 400) return null;
            return readAll(con.getInputStream());
        } catch (Exception e) {
            return null; // нет сети / таймаут / хост недоступен — штатно
        } finally {
            // Runs on every path, including early returns and exceptions.
            if (con != null) con.disconnect();
        }
    }

    // Чтение всего потока в строку UTF-8.
    private static String readAll(InputStream in) throws Exception {
        // Collects all the bytes before decoding once, so a multibyte UTF-8 character split across
        // two 4096-byte reads still decodes correctly.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
        return new String(bos.toByteArray(), UTF8);
    }

    // ===== журнал выданных id =====
    private void loadDelivered() {
        if (deliveredFile == null || !deliveredFile.exists()) return;
        try {
            List<String> lines = new ArrayList<String>();
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(deliveredFile), UTF8));
            try { String l; while ((l = br.readLine()) != null) { l = l.trim(); if (!l.isEmpty()) lines.add(l); } }
            finally { br.close(); }
            int from = Math.max(0, lines.size() - 4000);
            for (int i = from; i < lines.size(); i++) delivered.put(lines.get(i), true);
            // The file is compacted only above 5000 lines, and then rewritten with the same newest
            // 4000. Between 4001 and 5000 lines it is left as is.
            if (lines.size() > 5000) {
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(deliveredFile, false), UTF8));
                try { for (int i = from; i < lines.size(); i++) { bw.write(lines.get(i)); bw.write("\n"); } }
                finally { bw.close(); }
            }
        } catch (Exception e) { getLogger().warning("Не удалось загрузить историю выдач: " + e.getMessage()); }
    }
    private void appendDelivered(String id) {
        // The file is opened in append mode for each id, one id per line. Write errors are
        // ignored, so the id is then kept in memory only until restart.
        if (deliveredFile == null) return;
        try {
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(deliveredFile, true), UTF8));
            try { bw.write(id); bw.write("\n"); } finally { bw.close(); }
        } catch (Exception ignored) {}
    }
}
