// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/** An event about the inventory a player has open (the top one of the window). */
public abstract class InventoryEvent extends Event {
    private final Player player;
    private final Inventory inventory;

    public InventoryEvent(Player player, Inventory inventory) {
        this.player = player;
        this.inventory = inventory;
    }

    public Player getPlayer() { return player; }

    public Inventory getInventory() { return inventory; }
}
