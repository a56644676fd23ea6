// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.event;

/** A holder of {@link EventHandler} methods. */
public interface Listener {}
