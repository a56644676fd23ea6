package dev.brimedor.koban.menu

import dev.brimedor.koban.config.MenuConfig
import dev.brimedor.koban.config.MenuItem
import dev.brimedor.koban.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import dev.brimedor.koban.platform.Messenger
import dev.brimedor.koban.platform.compat.Compat
import org.bukkit.ChatColor
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

/**
 * The presentation layer shared by menus: a small convenience facade over the
 * [Messenger] for item text and titles, applying MiniMessage. It resolves the
 * current config through [menus] on every call, so config changes show up in
 * menus that are already open.
 */
class MenuUi(
    private val messenger: Messenger,
    private val menus: () -> MenuConfig,
) {
    /**
     * Re-read on every access, so each call sees the current config.
     */
    val config: MenuConfig get() = menus()

    /** MiniMessage text for item names and lore. */
    fun text(raw: String, vararg tags: TagResolver): String = messenger.itemText(raw, *tags)

    /**
     * MiniMessage lines for item lore: a `\n` in a rendered line splits it in two,
     * carrying the colour over so the wrapped half keeps it.
     */
    fun lines(raw: List<String>, vararg tags: TagResolver): List<String> = raw
        .flatMap { line ->
            val parts = text(line, *tags).split('\n')
            // Example: a rendered line "§aFirst\nSecond" becomes "§aFirst" and "§r§aSecond". Each
            // half after the first gets a reset plus the last colours of the half before it.
            parts.mapIndexed { i, half ->
                if (i == 0) half
                else ChatColor.RESET.toString() + ChatColor.getLastColors(parts[i - 1]) + half
            }
        }

    /** MiniMessage for an inventory title. */
    fun title(raw: String, vararg tags: TagResolver): String = messenger.title(raw, *tags)

    /** Builds the icon for a configured [MenuItem]. */
    fun icon(item: MenuItem, vararg tags: TagResolver): ItemStack = ItemBuilder(item.material)
        .name(text(item.name, *tags))
        .lore(lines(item.lore, *tags))
        .glow(item.glow)
        .customModelData(item.customModelData)
        .build()

    /** The configured filler item. */
    fun filler(): ItemStack = icon(config.filler)

    fun click(player: Player) {
        // Plays at volume 0.5 and pitch 1.2.
        Compat.playSound(player, config.clickSound, 0.5f, 1.2f)
    }
}
