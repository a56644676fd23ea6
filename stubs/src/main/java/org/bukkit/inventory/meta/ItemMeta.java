// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Set;
import org.bukkit.inventory.ItemFlag;

/** An item's name, lore and look. */
public interface ItemMeta extends Cloneable {
    /** The display name in legacy text, or null when the item has its own name. */
    String getDisplayName();

    void setDisplayName(String name);

    /** A copy of the lore lines, or null when there are none. */
    List<String> getLore();

    void setLore(List<String> lore);

    boolean hasCustomModelData();

    int getCustomModelData();

    /** Null clears it. */
    void setCustomModelData(Integer data);

    /** Whether the item glints regardless of enchantments; null when not overridden. */
    Boolean getEnchantmentGlintOverride();

    void setEnchantmentGlintOverride(Boolean override);

    void addItemFlags(ItemFlag... itemFlags);

    Set<ItemFlag> getItemFlags();

    ItemMeta clone();
}
