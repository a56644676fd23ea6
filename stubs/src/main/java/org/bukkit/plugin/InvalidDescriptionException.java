// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.plugin;

/** A plugin.yml that cannot describe a plug-in. */
public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) { super(message); }
}
