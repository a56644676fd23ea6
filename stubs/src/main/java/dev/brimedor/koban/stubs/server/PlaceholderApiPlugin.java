// Stand-in for the host: part of the small Bukkit server that runs the plug-in for tries and tests.
package dev.brimedor.koban.stubs.server;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.plugin.java.JavaPlugin;

/** The PlaceholderAPI plug-in as other plug-ins find it: expansions register with {@link PlaceholderAPI}. */
public final class PlaceholderApiPlugin extends JavaPlugin {
    @Override public void onDisable() { PlaceholderAPI.unregisterAll(); }
}
