// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit;

/** Something identified by a {@link NamespacedKey}. */
public interface Keyed {
    NamespacedKey getKey();
}
