// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit;

/** Keyed values of one kind, looked up by key. */
public interface Registry<T extends Keyed> {
    /** The value with this key, or null. */
    T get(NamespacedKey key);
}
