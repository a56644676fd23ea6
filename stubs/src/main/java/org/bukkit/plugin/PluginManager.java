// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** The server's plug-ins and their event listeners. */
public interface PluginManager {
    /** The plug-in with this name, enabled or not; null if there is none. */
    Plugin getPlugin(String name);

    void registerEvents(Listener listener, Plugin plugin);

    /** Hands {@code event} to its listeners in priority order; a listener's failure is logged. */
    void callEvent(Event event);

    void enablePlugin(Plugin plugin);

    void disablePlugin(Plugin plugin);
}
