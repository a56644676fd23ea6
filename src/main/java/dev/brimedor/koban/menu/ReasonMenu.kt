/*
 * Shows one button per given report category for reporting the target player, plus a head of that
 * player in the layout's dynamic slots. The overrides supply the layout, entries, tags and buttons
 * to LayoutMenu. A click plays the sound, closes the inventory, then passes the category to
 * onChoose.
 */
package dev.brimedor.koban.menu

import dev.brimedor.koban.config.MenuLayout
import dev.brimedor.koban.config.ReasonMenuConfig
import dev.brimedor.koban.config.ReportCategory
import dev.brimedor.koban.domain.report.PlayerRef
import dev.brimedor.koban.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import dev.brimedor.koban.platform.Messenger
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.entity.Player

/**
 * Lets the viewer pick the report reason for the target player; on click, closes
 * the menu and passes the chosen [ReportCategory] to [onChoose].
 */
class ReasonMenu(
    viewer: Player,
    ui: MenuUi,
    private val target: PlayerRef,
    private val categories: List<ReportCategory>,
    private val onChoose: (ReportCategory) -> Unit,
) : LayoutMenu<ReportCategory>(viewer, ui) {

    /**
     * Resolved through ui.config on each access, so a reloaded config applies here too.
     */
    private val config: ReasonMenuConfig get() = ui.config.reasons

    override val layout: MenuLayout get() = config.layout

    override fun load(): List<ReportCategory> = categories

    /**
     * Every name and lore line here can use a player tag holding the target's name.
     */
    override fun tags(): List<TagResolver> = listOf(Messenger.tag("player", target.name))

    override fun button(entry: ReportCategory): MenuButton {
        val tags = tags().toTypedArray()
        // Lore is the category's own description followed by the shared reasonLore lines.
        val icon = ItemBuilder(entry.icon)
            .name(ui.text(entry.name, *tags))
            .lore(ui.lines(entry.description + config.reasonLore, *tags))
            .customModelData(entry.customModelData)
            .build()
        return MenuButton(icon) {
            ui.click(viewer)
            // Closing first runs the close handling, which drops this menu from the listener's
            // open map before onChoose runs.
            viewer.closeInventory()
            onChoose(entry)
        }
    }

    /** A head of the reported player in the declared dynamic slots. */
    override fun renderDynamic(slots: List<Int>) {
        // Skips building the head when the layout declares no dynamic slots.
        if (slots.isEmpty()) return
        val tags = tags().toTypedArray()
        // Built once per render; looking the player up by UUID lets the head work while the target
        // is offline.
        val head = ItemBuilder(Material.PLAYER_HEAD)
            .name(ui.text(config.target.name, *tags))
            .lore(ui.lines(config.target.lore, *tags))
            .head(Bukkit.getOfflinePlayer(target.uuid))
            .build()
        slots.forEach { set(it, head) }
    }
}
