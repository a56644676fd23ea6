// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.inventory;

/** Something that owns an inventory. */
public interface InventoryHolder {
    Inventory getInventory();
}
