// Stand-in for the Bukkit server API: only what LanlaNorPlugin calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    private Server server;
    private String name;
    private File dataFolder;
    private FileConfiguration config;

    /** Called by the Server that loads the plugin, before onEnable. */
    public final void init(Server server, String name, File dataFolder) { this.server = server; this.name = name; this.dataFolder = dataFolder; }

    public void onEnable() {}
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) { return false; }
    public Server getServer() { return server; }
    public Logger getLogger() { return Logger.getLogger(name); }
    public File getDataFolder() { return dataFolder; }

    // Копирует config.yml из jar плагина, если файла ещё нет
    public void saveDefaultConfig() {
        File f = new File(dataFolder, "config.yml");
        if (f.exists()) return;
        dataFolder.mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) { Files.copy(in, f.toPath()); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public FileConfiguration getConfig() {
        // Only the data-folder file is read, unlike Bukkit, which also takes defaults from the
        // jar's config.yml.
        if (config == null) config = new FileConfiguration(new File(dataFolder, "config.yml"));
        return config;
    }
}
