package dev.brimedor.koban.menu

import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.event.inventory.InventoryOpenEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.plugin.Plugin
import java.util.UUID

/**
 * Routes clicks to the [Menu] held by the open inventory, deferring their
 * handling to the next tick, and cancels all clicks and drags in menus so
 * menu items can never be taken or shuffled.
 */
class MenuListener(
    private val plugin: Plugin,
) : Listener {
    private val open = HashMap<UUID, Menu>()

    /** A snapshot of the menus currently open. */
    fun openMenus(): Collection<Menu> = open.values.toList()

    /** The menu a player currently has open, if any. */
    fun menuOf(viewer: UUID): Menu? = open[viewer]

    /** Closes every open menu. */
    fun closeAll() {
        // Iterates a copy because closeInventory fires InventoryCloseEvent at once, and onClose
        // removes entries from this map.
        openMenus().forEach { it.viewer.closeInventory() }
        open.clear()
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onClick(event: InventoryClickEvent) {
        val menu = event.inventory.holder as? Menu ?: return
        // Cancelled before the slot check, so clicks in the viewer's own inventory are blocked
        // too, shift-clicks included.
        event.isCancelled = true
        val topSize = event.inventory.size
        val rawSlot = event.rawSlot
        // Only slots of the top inventory reach the menu; bottom-inventory and outside-window
        // clicks stop here.
        if (rawSlot !in 0 until topSize) return
        val clickType = event.click
        // Slot and click type are copied out because the task runs a tick later, after this event
        // is gone.
        plugin.server.scheduler.runTask(plugin, Runnable {
            // Only handle the click if the menu is still the one the viewer has open.
            if (open[menu.viewer.uniqueId] === menu) menu.click(rawSlot, clickType)
        })
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onDrag(event: InventoryDragEvent) {
        if (event.inventory.holder is Menu) event.isCancelled = true
    }

    @EventHandler
    fun onOpen(event: InventoryOpenEvent) {
        val menu = event.inventory.holder as? Menu ?: return
        open[menu.viewer.uniqueId] = menu
    }

    @EventHandler
    fun onClose(event: InventoryCloseEvent) {
        val menu = event.inventory.holder as? Menu ?: return
        // Removed only when the map still points at this menu, so a newer menu for the same viewer
        // keeps its entry.
        if (open[menu.viewer.uniqueId] === menu) open.remove(menu.viewer.uniqueId)
        menu.onClose()
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        // Drops the entry when the player leaves so the map does not keep a menu for them.
        open.remove(event.player.uniqueId)
    }
}
