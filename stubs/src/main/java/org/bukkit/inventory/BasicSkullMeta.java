// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.inventory;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

/** The meta of a player head. */
class BasicSkullMeta extends BasicItemMeta implements SkullMeta {
    private OfflinePlayer owner;

    @Override public OfflinePlayer getOwningPlayer() { return owner; }

    @Override public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        return true;
    }

    @Override public BasicSkullMeta clone() { return (BasicSkullMeta) super.clone(); }
}
