// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command that belongs to a plug-in. */
public interface PluginIdentifiableCommand {
    Plugin getPlugin();
}
