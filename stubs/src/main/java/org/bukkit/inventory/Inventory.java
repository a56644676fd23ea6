// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.inventory;

/** Slots of items, such as a chest or a menu. */
public interface Inventory {
    /** The object the inventory belongs to, as given when it was created. */
    InventoryHolder getHolder();

    int getSize();

    void clear();

    /** Puts a copy of {@code item} (null for none) into {@code slot}. */
    void setItem(int slot, ItemStack item);

    /** The item in {@code slot}, or null when it is empty. */
    ItemStack getItem(int slot);
}
