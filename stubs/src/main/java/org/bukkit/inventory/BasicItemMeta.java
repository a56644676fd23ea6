// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import org.bukkit.inventory.meta.ItemMeta;

/** The meta every item type here has. */
class BasicItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private Boolean glint;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    @Override public String getDisplayName() { return displayName; }

    @Override public void setDisplayName(String name) { displayName = name; }

    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    @Override public boolean hasCustomModelData() { return customModelData != null; }

    @Override public int getCustomModelData() {
        if (customModelData == null) throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        return customModelData;
    }

    @Override public void setCustomModelData(Integer data) { customModelData = data; }

    @Override public Boolean getEnchantmentGlintOverride() { return glint; }

    @Override public void setEnchantmentGlintOverride(Boolean override) { glint = override; }

    @Override public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(List.of(itemFlags)); }

    @Override public Set<ItemFlag> getItemFlags() { return EnumSet.copyOf(flags); }

    @Override public BasicItemMeta clone() {
        try {
            BasicItemMeta copy = (BasicItemMeta) super.clone();
            copy.lore = getLore();
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
