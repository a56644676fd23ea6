package dev.brimedor.koban.menu

import dev.brimedor.koban.KobanCore
import dev.brimedor.koban.domain.report.PlayerRef
import dev.brimedor.koban.domain.report.ReportId
import dev.brimedor.koban.storage.repo.ReportQuery
import kotlinx.coroutines.launch
import org.bukkit.entity.Player
import java.util.logging.Level
import java.util.concurrent.CancellationException

/**
 * Builds the report menus for staff.
 */
public class StaffMenus(private val core: KobanCore) {
    /**
     * Opens the reports matching [state] to [viewer]. [state] carries the current category, player and view.
     */
    public fun openList(viewer: Player, state: ListState = ListState()) {
        launch(viewer) {
            // At most MAX_LISTED reports are loaded, so pages past that many reports show nothing
            // more.
            val query =
                ReportQuery(
                    statuses = state.view.statuses,
                    category = state.category,
                    reported = state.player?.uuid,
                    order = state.view.order,
                    limit = MAX_LISTED,
                )
            val reports = core.reports.list(query)
            // The viewer may have left while the query was suspended, so no menu is opened for an
            // offline player.
            if (!viewer.isOnline) return@launch
            ReportListMenu(viewer, core, core.config.menus.reports, reports, state, null).openAt(state.page)
        }
    }

    /** Opens [player]'s report history to [viewer] at [page]. */
    public fun openHistory(viewer: Player, player: PlayerRef, page: Int = 0) {
        launch(viewer) {
            val reports = core.reports.history(player.uuid, MAX_LISTED)
            if (!viewer.isOnline) return@launch
            ReportListMenu(viewer, core, core.config.menus.history, reports, ListState(player = player), player)
                .openAt(page)
        }
    }

    /**
     * Opens report [id] in the review menu, passing [back] on to it.
     */
    public fun openReport(viewer: Player, id: ReportId, back: (() -> Unit)? = null) {
        launch(viewer) {
            val details = core.reports.details(id)
            if (details == null) {
                core.staffActions.notFound(viewer, id)
                return@launch
            }
            // The online check comes after the null check, so the not-found handling runs whether
            // or not the viewer is still online.
            if (!viewer.isOnline) return@launch
            ReportViewMenu(viewer, core, details, back).open()
        }
    }

    /** Runs [block] on the main dispatcher; failures are logged and reported to [viewer]. */
    private fun launch(viewer: Player, block: suspend () -> Unit) {
        core.scope.launch(core.main) {
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled scope stops quietly instead of
                // being logged as a failure and sending the error message.
                throw e
            } catch (e: Exception) {
                core.logger.log(Level.SEVERE, "Could not open a report menu for ${viewer.name}", e)
                core.messenger.send(viewer, "command.error")
            }
        }
    }

    public companion object {
        /** Most reports loaded into a staff menu. */
        public const val MAX_LISTED: Int = 450
    }
}
