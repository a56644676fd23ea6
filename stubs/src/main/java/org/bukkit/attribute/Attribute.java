// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** An attribute of a living entity, found through the server's registry by its key. */
public enum Attribute implements Keyed {
    MAX_HEALTH("max_health");

    private final NamespacedKey key;

    Attribute(String key) { this.key = NamespacedKey.minecraft(key); }

    @Override public NamespacedKey getKey() { return key; }
}
