// Stand-in for the host: part of the small Bukkit server that runs the plug-in for tries and tests.
package dev.brimedor.koban.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** A chest-like inventory with a title, as {@code createInventory} makes them. */
public final class StubInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;

    StubInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override public InventoryHolder getHolder() { return holder; }

    @Override public int getSize() { return items.length; }

    @Override public void clear() { java.util.Arrays.fill(items, null); }

    @Override public void setItem(int slot, ItemStack item) { items[slot] = item == null ? null : item.clone(); }

    @Override public ItemStack getItem(int slot) { return items[slot]; }

    /** The title as shown, without colour codes. */
    public String title() { return ChatColor.stripColor(title); }

    /** One line per distinct item: the slots holding it, then its type, name, lore and look. */
    public List<String> describe() {
        Map<String, List<Integer>> slots = new LinkedHashMap<>();
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) slots.computeIfAbsent(describe(items[i]), k -> new ArrayList<>()).add(i);
        }
        List<String> lines = new ArrayList<>();
        slots.forEach((item, at) -> lines.add(ranges(at) + ": " + item));
        return lines;
    }

    /** An item in one line: {@code TYPE "name" | lore | lore {model 3, glint, head of Name}}. */
    public static String describe(ItemStack item) {
        StringBuilder s = new StringBuilder(item.getType().name());
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return s.toString();
        if (meta.getDisplayName() != null) s.append(" \"").append(ChatColor.stripColor(meta.getDisplayName())).append('"');
        if (meta.getLore() != null) meta.getLore().forEach(line -> s.append(" | ").append(ChatColor.stripColor(line)));
        List<String> look = new ArrayList<>();
        if (meta.hasCustomModelData()) look.add("model " + meta.getCustomModelData());
        if (Boolean.TRUE.equals(meta.getEnchantmentGlintOverride())) look.add("glint");
        if (meta instanceof SkullMeta skull && skull.getOwningPlayer() != null) {
            OfflinePlayer owner = skull.getOwningPlayer();
            look.add("head of " + (owner.getName() != null ? owner.getName() : owner.getUniqueId()));
        }
        if (!look.isEmpty()) s.append(" {").append(String.join(", ", look)).append('}');
        return s.toString();
    }

    /**
     * Collapses ascending slot numbers into runs: [0, 1, 2, 5, 7, 8] gives "0-2,5,7-8", since the
     * inner loop moves i to the end of each run of consecutive slots before the start and that end
     * are written. describe() passes slots in ascending order because it scans from slot 0.
     */
    private static String ranges(List<Integer> slots) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < slots.size(); i++) {
            int start = slots.get(i);
            while (i + 1 < slots.size() && slots.get(i + 1) == slots.get(i) + 1) i++;
            if (s.length() > 0) s.append(',');
            s.append(start);
            if (slots.get(i) != start) s.append('-').append(slots.get(i));
        }
        return s.toString();
    }
}
