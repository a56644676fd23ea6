// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit;

import java.util.List;
import org.bukkit.entity.Player;

/** A loaded world. */
public interface World {
    String getName();

    List<Player> getPlayers();
}
