package dev.brimedor.koban.menu

import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.event.inventory.ClickType
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder
import org.bukkit.inventory.ItemStack

/**
 * A GUI with a fixed number of slots. Subclasses register their buttons in
 * [render]; the [MenuListener] routes clicks on the open menu through its own
 * button map. Click handlers receive the [ClickType].
 */
abstract class Menu(val viewer: Player) : InventoryHolder {
    private val buttons = HashMap<Int, MenuButton>()
    private var cachedInventory: Inventory? = null

    protected abstract fun title(): String

    protected abstract val size: Int

    /** Draw the contents. Runs before every display and refresh. */
    protected abstract fun render()

    protected fun set(slot: Int, button: MenuButton) {
        // Slots outside 0 until size are silently dropped and never show an icon.
        if (slot in 0 until size) buttons[slot] = button
    }

    protected fun set(slot: Int, icon: ItemStack, onClick: (ClickType) -> Unit = {}) {
        set(slot, MenuButton(icon, onClick))
    }

    /** Creates a fresh inventory, draws it and shows it to the viewer. */
    open fun open() {
        // Each open builds a new inventory and makes it the cached one, so refresh() draws into
        // the inventory last shown.
        val inventory = Bukkit.createInventory(this, size, title())
        cachedInventory = inventory
        draw(inventory)
        viewer.openInventory(inventory)
    }

    /** Redraws the open inventory; no-op if the menu was never opened. */
    fun refresh() {
        cachedInventory?.let { draw(it) }
    }

    private fun draw(target: Inventory) {
        // Clearing first stops buttons from an earlier render lingering in slots render() no
        // longer sets.
        buttons.clear()
        render()
        target.clear()
        buttons.forEach { (slot, button) -> target.setItem(slot, button.icon) }
    }

    internal fun click(slot: Int, type: ClickType) {
        // A click on a slot with no button does nothing.
        buttons[slot]?.onClick?.invoke(type)
    }

    /** Called when the viewer closes this menu. */
    open fun onClose() {}

    /**
     * Bukkit asks the holder for its inventory; if the menu was never opened, one is created and
     * cached here.
     */
    override fun getInventory(): Inventory =
        cachedInventory ?: Bukkit.createInventory(this, size, title()).also { cachedInventory = it }
}
