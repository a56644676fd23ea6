// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** An item: its type and its meta. */
public class ItemStack implements Cloneable {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
        this.meta = type.isAir() ? null : type == Material.PLAYER_HEAD ? new BasicSkullMeta() : new BasicItemMeta();
    }

    public Material getType() { return type; }

    /** A copy of the item's meta, to change and give back with {@link #setItemMeta}; null for air. */
    public ItemMeta getItemMeta() { return meta == null ? null : meta.clone(); }

    /** Replaces the item's meta with a copy of {@code itemMeta}. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (meta == null) return false;
        meta = itemMeta == null ? (type == Material.PLAYER_HEAD ? new BasicSkullMeta() : new BasicItemMeta()) : itemMeta.clone();
        return true;
    }

    @Override public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
