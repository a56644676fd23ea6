package dev.brimedor.koban.menu

import org.bukkit.entity.Player

/**
 * A menu showing [entries] spread over pages of [contentSlots]. It owns the
 * page state and the paginate/clamp/render mechanics; the subclass draws the
 * navigation controls and calls [goTo] from their click.
 */
abstract class PaginatedMenu<T>(viewer: Player) : Menu(viewer) {

    /** Current page, 0-based, kept clamped to the data by [renderPage]. */
    var page = 0
        private set

    protected abstract val contentSlots: List<Int>

    protected abstract fun entries(): List<T>

    /** The button rendered for one entry in a content slot. */
    protected abstract fun button(entry: T): MenuButton

    /**
     * Ceiling division with a minimum of 1. Example: 10 entries over 7 slots give 2 pages, and 0
     * entries give 1.
     */
    val pageCount: Int get() = maxOf(1, (entries().size + contentSlots.size - 1) / maxOf(1, contentSlots.size))
    val hasPrevious: Boolean get() = page > 0
    val hasNext: Boolean get() = page < pageCount - 1

    /** Clamps [page] to the data and draws the entries of that page. Call from [render]. */
    protected fun renderPage() {
        val all = entries()
        val perPage = contentSlots.size
        if (perPage == 0) return
        // Pulls page back into range when the entries have shrunk since the last render.
        page = page.coerceIn(0, pageCount - 1)
        // Example: page 1 with 7 slots shows entries 7 to 13 in slot order.
        all.drop(page * perPage).take(perPage).forEachIndexed { i, entry ->
            set(contentSlots[i], button(entry))
        }
    }

    /** Jump to [newPage] (clamped) and reopen, or no-op when already there. */
    fun goTo(newPage: Int) {
        val clamped = newPage.coerceIn(0, pageCount - 1)
        // Same page after clamping, so the reopen is skipped.
        if (clamped == page) return
        page = clamped
        open()
    }
}
