/*
 * Builds a paged chest menu over a fixed list of reports: either the filtered staff list or, when
 * a history player is given, that player's report history. LayoutMenu fills its pages from load
 * and button, and tags supplies placeholders shared by the title and every entry. This menu never
 * changes its own ListState. Each filter or view change reopens the list through staffMenus with a
 * new state and page 0, while report clicks and refresh pass the current page so the viewer lands
 * back where they were.
 */
package dev.brimedor.koban.menu

import dev.brimedor.koban.KobanCore
import dev.brimedor.koban.config.MenuAction
import dev.brimedor.koban.config.MenuLayout
import dev.brimedor.koban.config.ReportListConfig
import dev.brimedor.koban.domain.report.PlayerRef
import dev.brimedor.koban.domain.report.Report
import dev.brimedor.koban.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import dev.brimedor.koban.platform.Messenger
import kotlinx.coroutines.launch
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.event.inventory.ClickType

/**
 * Paged list of reports. Clicking a report opens its detail page.
 */
class ReportListMenu(
    viewer: Player,
    private val core: KobanCore,
    private val config: ReportListConfig,
    private val reports: List<Report>,
    private val state: ListState,
    private val history: PlayerRef?,
) : LayoutMenu<Report>(viewer, core.menuUi) {

    override val layout: MenuLayout get() = config.layout
    override fun load(): List<Report> = reports

    /**
     * Only pages above 0 are jumped to after open(), so the history and list paths can restore a
     * saved position.
     */
    fun openAt(page: Int) {
        open()
        if (page > 0) goTo(page)
    }

    /**
     * The player tag shows the history player first, then the filtered player, and is blank when
     * neither is set.
     */
    override fun tags(): List<TagResolver> = listOf(
        Messenger.component("view", core.messenger.component(state.view.messageKey)),
        Messenger.tag("filter", filterText()),
        Messenger.tag("player", history?.name ?: state.player?.name ?: ""),
        Messenger.tag("count", reports.size),
    )

    /** Active filters as one joined label, or the "no filter" message. */
    private fun filterText(): String {
        // With a category filter and a player filter named Steve, the result is "<category display
        // name> · Steve"; with neither, it is the no-filter message.
        val parts = listOfNotNull(
            state.category?.let { core.config.reasons.displayName(it) },
            state.player?.name,
        )
        return if (parts.isEmpty()) core.messenger.plain("view.no-filter") else parts.joinToString(" · ")
    }

    override fun button(entry: Report): MenuButton {
        // The report's summary tags come after the shared menu tags, so each entry gets both sets.
        val detailTags = (tags() + core.presenter.summary(entry)).toTypedArray()
        val categoryIcon = core.config.reasons[entry.category]?.icon ?: Material.PAPER
        // The filtered list shows the reported player's head, and history shows the category icon,
        // falling back to paper when the category has no configured reason. Glow is used only for
        // active reports with more than one reporter.
        val item = ItemBuilder(if (history == null) Material.PLAYER_HEAD else categoryIcon)
            .name(ui.text(config.entry.name, *detailTags))
            .lore(ui.lines(config.entry.lore, *detailTags))
            .glow(entry.reporterCount > 1 && entry.status.isActive)
            .apply { if (history == null) head(Bukkit.getOfflinePlayer(entry.reported.uuid)) }
        return MenuButton(item.build()) {
            ui.click(viewer)
            val returnTo = state.copy(page = page) // the page returning should land on
            // The lambda is the return path from the detail page: back to the same history page,
            // or to the list with its filters.
            core.staffMenus.openReport(viewer, entry.id) {
                if (history != null) core.staffMenus.openHistory(viewer, history, page)
                else core.staffMenus.openList(viewer, returnTo)
            }
        }
    }

    override fun available(action: MenuAction): Boolean = when (action) {
        // Per-player history has no filters; it can only go back to the list.
        MenuAction.STATUS, MenuAction.CATEGORY, MenuAction.PLAYER -> history == null
        // Clear is only offered in the list view and only while a category or player filter is
        // set.
        MenuAction.CLEAR_FILTERS -> history == null && (state.category != null || state.player != null)
        MenuAction.BACK -> history != null
        else -> super.available(action)
    }

    override fun onAction(action: MenuAction, click: ClickType) {
        val staffMenus = core.staffMenus
        when (action) {
            MenuAction.STATUS -> staffMenus.openList(viewer, state.copy(view = state.view.next(), page = 0))
            MenuAction.CATEGORY -> {
                // A null entry at index 0 means "all categories", and the modulo wraps both ways.
                // With keys [a, b] and filter a, a right click gives (1 - 1 + 3) % 3 = 0, which is
                // null; from b, a left click gives (2 + 1 + 3) % 3 = 0.
                val categories = listOf<String?>(null) + core.config.reasons.keys
                val step = if (click.isRightClick) -1 else 1
                val index = (categories.indexOf(state.category) + step + categories.size) % categories.size
                staffMenus.openList(viewer, state.copy(category = categories[index], page = 0))
            }
            MenuAction.PLAYER -> core.prompts.ask(
                viewer, "staff.filter-ask", timeout = core.config.core.flow.detailsTimeout, optional = true,
            ) { answer ->
                when (answer) {
                    is ChatPrompts.Answer.Text -> core.scope.launch(core.main) {
                        val name = answer.value.trim()
                        // An exact online-name match is tried first, then the directory lookup.
                        val ref = Bukkit.getPlayerExact(name)?.let { PlayerRef(it.uniqueId, it.name) }
                            ?: core.directory.byName(name)
                        when {
                            ref == null -> core.messenger.send(
                                viewer, "staff.unknown-player", Messenger.tag("player", name),
                            )
                            // The list only reopens if the viewer is still online when the lookup
                            // finishes.
                            viewer.isOnline -> staffMenus.openList(viewer, state.copy(player = ref, page = 0))
                        }
                    }
                    // Skipping the prompt removes the player filter, while Cancelled leaves
                    // everything as it was.
                    ChatPrompts.Answer.Skipped -> staffMenus.openList(viewer, state.copy(player = null, page = 0))
                    ChatPrompts.Answer.Cancelled -> {}
                }
            }
            // The view is kept but every filter is dropped.
            MenuAction.CLEAR_FILTERS -> staffMenus.openList(viewer, ListState(state.view))
            MenuAction.BACK -> staffMenus.openList(viewer)
            // Refresh rebuilds the same history or list at the current page.
            MenuAction.REFRESH -> if (history != null) staffMenus.openHistory(viewer, history, page)
            else staffMenus.openList(viewer, state.copy(page = page))
            else -> super.onAction(action, click)
        }
    }
}
