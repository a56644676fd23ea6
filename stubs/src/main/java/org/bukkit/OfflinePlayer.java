// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit;

import java.util.UUID;

/** A player who may or may not be online. */
public interface OfflinePlayer {
    UUID getUniqueId();

    /** The last known name, or null for a player never seen. */
    String getName();

    boolean isOnline();
}
