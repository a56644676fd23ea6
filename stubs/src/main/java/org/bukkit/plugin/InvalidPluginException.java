// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.plugin;

/** A plug-in that could not be created. */
public class InvalidPluginException extends Exception {
    public InvalidPluginException(Throwable cause) { super(cause); }
}
