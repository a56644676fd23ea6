// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.plugin.messaging;

/** A channel the server keeps for itself. */
public class ReservedChannelException extends IllegalArgumentException {
    public ReservedChannelException(String name) { super("Attempted to register for a reserved channel name: " + name); }
}
