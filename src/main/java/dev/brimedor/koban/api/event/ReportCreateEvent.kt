package dev.brimedor.koban.api.event

import dev.brimedor.koban.domain.report.PlayerRef
import dev.brimedor.koban.domain.report.Report
import org.bukkit.event.HandlerList

/**
 * Called when a player files a report, including merges into an existing report.
 *
 * [mergeInto] is the report the new complaint is folded into, or `null` when a fresh
 * report is about to be created. The event can be cancelled.
 */
class ReportCreateEvent(
    val reporter: PlayerRef,
    val reported: PlayerRef,
    val category: String,
    val details: String?,
    val mergeInto: Report?,
) : CancellableKobanEvent() {

    /**
     * True exactly when mergeInto is set, so listeners can tell a merge from a fresh report
     * without a null check.
     */
    val isMerge: Boolean
        get() = mergeInto != null

    override fun getHandlers(): HandlerList = HANDLERS

    companion object {
        /**
         * Each event class keeps its own list, so listeners here never receive other Koban events.
         */
        private val HANDLERS = HandlerList()

        @JvmStatic
        fun getHandlerList(): HandlerList = HANDLERS
    }
}
