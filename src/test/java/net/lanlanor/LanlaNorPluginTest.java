package net.lanlanor;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the plugin as the stand-in server loads it from target/classes. */
public class LanlaNorPluginTest {
    private static final Logger LOG = Logger.getLogger("LanlaNor");
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final Handler handler = new Handler() {
        public void publish(LogRecord r) { log.add(r.getMessage()); }
        public void flush() {}
        public void close() {}
    };
    private Server server;

    @Before public void catchLog() { LOG.addHandler(handler); }
    @After public void stop() throws Exception { if (server != null) server.stop(); LOG.removeHandler(handler); }

    private File file(String path) { return new File(dir.getRoot(), path); }

    private void start() throws Exception {
        server = new Server(dir.getRoot());
        server.load(new File("target/classes"));
    }

    @Test public void placeholderKeyLeavesDeliveryOff() throws Exception {
        start();
        assertTrue(new String(Files.readAllBytes(file("plugins/LanlaNor/config.yml").toPath()), StandardCharsets.UTF_8).contains("api-key: \"ВСТАВЬТЕ"));
        // onEnable has returned: nothing was scheduled and nothing polled
        assertEquals(Arrays.asList("Укажите api-key в config.yml — выдача отключена."), log);
    }
}
