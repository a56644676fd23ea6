// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.plugin.java;

import java.io.File;
import org.bukkit.Server;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Creates {@link JavaPlugin}s from their main class and switches them on and off. */
public final class JavaPluginLoader {
    private final Server server;

    public JavaPluginLoader(Server server) { this.server = server; }

    /** Creates the main class named in {@code description} through {@code classLoader} and sets it up. */
    public JavaPlugin loadPlugin(PluginDescriptionFile description, ClassLoader classLoader, File dataFolder) throws InvalidPluginException {
        try {
            JavaPlugin plugin = Class.forName(description.getMain(), true, classLoader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            plugin.init(server, description, dataFolder, classLoader);
            return plugin;
        } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
            throw new InvalidPluginException(e);
        }
    }

    public void enablePlugin(Plugin plugin) { ((JavaPlugin) plugin).setEnabled(true); }

    public void disablePlugin(Plugin plugin) { ((JavaPlugin) plugin).setEnabled(false); }
}
