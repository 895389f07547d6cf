// Stand-in for the Bukkit server API: only what LanlaNorPlugin calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> values;

    public FileConfiguration(File file) {
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            values = new Yaml().load(r);
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    /**
     * Keys are looked up as whole top-level names; Bukkit would follow dotted paths into nested
     * sections.
     */
    public String getString(String key, String def) { Object v = values.get(key); return v == null ? def : v.toString(); }
    public boolean getBoolean(String key, boolean def) { Object v = values.get(key); return v instanceof Boolean ? (Boolean) v : def; }
    public long getLong(String key, long def) { Object v = values.get(key); return v instanceof Number ? ((Number) v).longValue() : def; }
}
