// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;

/** A plug-in as the server sees it. */
public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    Server getServer();

    Logger getLogger();

    /** {@code plugins/<name>}, where the plug-in keeps its files. */
    File getDataFolder();

    boolean isEnabled();

    /** A file bundled in the plug-in, or null when there is none. */
    InputStream getResource(String filename);

    /** Copies a bundled file into the data folder; an existing file is kept unless {@code replace}. */
    void saveResource(String resourcePath, boolean replace);

    void onEnable();

    void onDisable();
}
