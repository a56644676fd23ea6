// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;

/** A player clicked a slot of the open window; cancelling leaves the items where they are. */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private final int rawSlot;
    private final ClickType click;
    private boolean cancel;

    public InventoryClickEvent(Player player, Inventory inventory, int rawSlot, ClickType click) {
        super(player, inventory);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    /** The slot in the whole window: the top inventory's slots first, then the player's own. */
    public int getRawSlot() { return rawSlot; }

    public ClickType getClick() { return click; }

    @Override public boolean isCancelled() { return cancel; }

    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }

    @Override public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
