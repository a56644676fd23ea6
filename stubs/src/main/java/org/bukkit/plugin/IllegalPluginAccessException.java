// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.plugin;

/** A disabled plug-in tried to use the server. */
public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) { super(message); }
}
