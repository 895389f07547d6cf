package net.lanlanor;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import platform.ShopPlatform;

/** Runs the plugin as the stand-in server loads it from target/classes, against the platform stand-in. */
public class LanlaNorPluginTest {
    /**
     * One logger instance exists per name, and the stub plugin logs under its plugin name, so this
     * handler sees the plugin's messages.
     */
    private static final Logger LOG = Logger.getLogger("LanlaNor");
    /**
     * Lenient JSON as Gson's JsonParser accepts it: unquoted names and single-quoted strings.
     */
    private static final String STEVE = "{id: s, player: Steve, commands: ['give Steve diamond 1']}";
    private static final String ALEX = "{id: a, player: Alex, commands: ['give Alex apple 1']}";
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final Handler handler = new Handler() {
        public void publish(LogRecord r) { log.add(r.getMessage()); }
        public void flush() {}
        public void close() {}
    };
    private Server server;
    private ShopPlatform platform;

    @Before public void catchLog() { LOG.addHandler(handler); }
    @After public void stop() throws Exception {
        if (server != null) server.stop();
        if (platform != null) platform.stop();
        LOG.removeHandler(handler);
    }

    private File write(String path, Iterable<String> lines) throws Exception {
        File f = new File(dir.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), lines);
        return f;
    }

    private void platform(String jobs) throws Exception {
        // Port 0 lets the system pick a free port, which platform.port() reads back; k1 is the
        // only key this platform accepts.
        platform = new ShopPlatform(0, "k1", write("jobs.json", Arrays.asList("{shop: Лавка, server: Выживание, jobs: [" + jobs + "]}")));
    }

    /** A null key keeps the default config; the players join before the plugin is enabled. */
    private void start(String key, int interval, String... online) throws Exception {
        if (key != null) write("plugins/LanlaNor/config.yml", Arrays.asList("api-key: " + key,
                "base-url: http://127.0.0.1:" + platform.port() + "/", "poll-interval-seconds: " + interval));
        server = new Server(dir.getRoot());
        // The joins queue on the single main thread ahead of the enable task that load submits, so
        // they finish before onEnable runs.
        for (String p : online) server.console("join " + p);
        server.load(new File("target/classes"));
    }

    private static void await(List<String> l, String text) throws InterruptedException {
        // 300 tries of 50 ms cap the wait at 15 seconds, and a match inside any entry counts.
        for (int i = 0; i < 300 && !l.toString().contains(text); i++) Thread.sleep(50);
        assertTrue(l + " lacks " + text, l.toString().contains(text));
    }

    @Test public void placeholderKeyLeavesDeliveryOff() throws Exception {
        start(null, 0);
        assertTrue(Files.readAllLines(new File(dir.getRoot(), "plugins/LanlaNor/config.yml").toPath()).contains("api-key: \"ВСТАВЬТЕ_КЛЮЧ_API\""));
        // onEnable has returned: nothing was scheduled and nothing polled
        assertEquals(Arrays.asList("Укажите api-key в config.yml — выдача отключена."), log);
    }

    @Test public void statusCommandShowsQueueOrNoConnection() throws Exception {
        platform(STEVE);
        start("k1", 600);
        final List<String> msgs = Collections.synchronizedList(new ArrayList<String>());
        CommandSender sender = new CommandSender() { public void sendMessage(String m) { msgs.add(m); } };
        Bukkit.dispatchCommand(sender, "lanlanor");
        // The 1 is the single queued job, STEVE's.
        await(msgs, "§a[LanlaNor] §fЛавка §7| сервер: §fВыживание §7| в очереди: §f1");
        platform.stop();
        Bukkit.dispatchCommand(sender, "lanlanor");
        await(msgs, "§c[LanlaNor] нет связи с платформой.");
    }

    @Test public void pollDeliversDefersAndFails() throws Exception {
        // Job s is for online Steve, a is for offline Alex, n has no player and f has a null
        // command.
        platform(STEVE + "," + ALEX + ", {id: n, commands: ['say hi']}, {id: f, player: Steve, commands: [null]}");
        start("k1", 2, "Steve");
        // the trailing slash of base-url is dropped
        assertEquals("LanlaNor подключён: http://127.0.0.1:" + platform.port(), log.get(0));
        await(platform.reports, "f failed");
        // Deferred jobs stay queued, so later polls every 2 seconds add more reports after these
        // four.
        assertEquals(Arrays.asList("s delivered", "a deferred", "n deferred", "f failed: JsonNull"), platform.reports.subList(0, 4));
        assertEquals(Arrays.asList("give Steve diamond 1"), server.ran);
    }

    @Test public void joinDeliversAtOnce() throws Exception {
        platform(ALEX);
        start("k1", 600);
        server.console("join Alex");
        await(platform.reports, "a delivered");
        assertEquals(Arrays.asList("give Alex apple 1"), server.ran);
    }

    @Test public void deliveredIdIsNotRunAgainAfterRestart() throws Exception {
        for (int run = 0; run < 2; run++) {
            // The temporary folder, with its delivered.log, survives the restart while the new
            // platform serves s again.
            if (server != null) { server.stop(); platform.stop(); }
            platform(STEVE);
            start("k1", 600);
            server.console("join Steve");
            await(platform.reports, "s delivered");
        }
        // By now server holds the second run's server, which reported s delivered without running
        // its command.
        assertEquals(Collections.emptyList(), server.ran);
    }

    @Test public void deliveredLogKeepsNewest4000PastLine5000() throws Exception {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i <= 5000; i++) ids.add("" + i);
        File f = write("plugins/LanlaNor/delivered.log", ids);
        start(null, 0);
        // Trimming happens even with delivery off; ids 1001 to 5000 are the newest 4000.
        assertEquals(ids.subList(1001, 5001), Files.readAllLines(f.toPath()));
    }

    @Test public void wrongKeyLogs401() throws Exception {
        // The platform answers 401 before it looks at any path, so no jobs are needed.
        platform("");
        start("wrong", 600);
        await(log, "Неверный api-key (401) — проверьте ключ в config.yml.");
        await(log, "Нет связи с платформой — проверьте api-key.");
    }
}
