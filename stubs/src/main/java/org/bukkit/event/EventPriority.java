// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.event;

/** The order listeners are called in: LOWEST first, MONITOR last. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
