package dev.brimedor.koban.menu

import dev.brimedor.koban.config.MenuAction
import dev.brimedor.koban.config.MenuLayout
import dev.brimedor.koban.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import dev.brimedor.koban.platform.Messenger
import org.bukkit.entity.Player
import org.bukkit.event.inventory.ClickType

/**
 * A paginated menu drawn from a configured [MenuLayout].
 */
abstract class LayoutMenu<T>(
    viewer: Player,
    protected val ui: MenuUi,
) : PaginatedMenu<T>(viewer) {

    protected abstract val layout: MenuLayout

    override val size: Int get() = layout.size
    override val contentSlots: List<Int> get() = layout.contentSlots

    /** Loaded once per open. */
    private var cached: List<T>? = null

    protected abstract fun load(): List<T>

    /**
     * Paging reuses this list; only open and reload read the data again.
     */
    override fun entries(): List<T> = cached ?: load().also { cached = it }

    override fun open() {
        cached = null
        super.open()
    }

    /**
     * Re-reads the data and redraws.
     */
    fun reload() {
        cached = null
        refresh()
    }

    /** Placeholders available in every menu in this family. */
    protected open fun tags(): List<TagResolver> = emptyList()

    private fun allTags(): Array<TagResolver> = buildList {
        // Shown one-based and capped at the last page: page 4 of 3 shows 3, and 0 pages shows 0.
        add(Messenger.tag("page", page.coerceAtMost(pageCount - 1) + 1))
        add(Messenger.tag("pages", pageCount))
        addAll(tags())
    }.toTypedArray()

    override fun title(): String = ui.title(layout.title, *allTags())

    override fun render() {
        // The abstract property is read once so one pass uses one layout.
        val layout = this.layout
        val tags = allTags()

        layout.rows.forEachIndexed { row, line ->
            line.forEachIndexed { column, char ->
                val slot = row * 9 + column
                when {
                    // Blank, content and dynamic cells are left to the page and dynamic renderers.
                    char == MenuLayout.EMPTY_CHAR || char == layout.contentChar || char == layout.dynamicChar -> Unit
                    // '#' is checked before the item lookup, so an item keyed '#' is never drawn.
                    char == MenuLayout.FILLER_CHAR -> set(slot, ui.filler())
                    else -> {
                        val item = layout.items[char]

                        // Unknown keys and unavailable actions are painted as filler.
                        if (item == null || !available(item.action)) {
                            set(slot, ui.filler())
                        } else {
                            set(slot, ui.icon(item, *tags)) { click ->
                                ui.click(viewer)
                                onAction(item.action, click)
                            }
                        }
                    }
                }
            }
        }

        // These run after the layout pass, so anything they set in a slot wins.
        renderPage()
        renderDynamic(layout.dynamicSlots)
    }

    /**
     * Subclasses paint whatever depends on state rather than on data into the layout's dynamic
     * slots. Does nothing by default.
     */
    protected open fun renderDynamic(slots: List<Int>) { }

    /**
     * Paging controls with no page to go to are painted over instead of left interactive.
     */
    protected open fun available(action: MenuAction): Boolean = when (action) {
        // These getters decide whether the icon is drawn, so paging buttons disappear at either
        // end.
        MenuAction.PREVIOUS_PAGE -> hasPrevious
        MenuAction.NEXT_PAGE -> hasNext
        else -> true
    }

    /** Handles paging and closing; subclasses add their own actions. */
    protected open fun onAction(action: MenuAction, click: ClickType) {
        when (action) {
            MenuAction.PREVIOUS_PAGE -> goTo(page - 1)
            MenuAction.NEXT_PAGE -> goTo(page + 1)
            MenuAction.CLOSE -> viewer.closeInventory()
            else -> Unit
        }
    }

}
