package dev.brimedor.koban.api.event

import dev.brimedor.koban.domain.actor.Actor
import dev.brimedor.koban.domain.report.Change
import dev.brimedor.koban.domain.report.Report
import org.bukkit.event.HandlerList

/**
 * Fired when a report changes.
 * Use this to react to report lifecycle changes from another plugin.
 */
class ReportUpdateEvent(
    val report: Report,
    val kind: Kind,
    val actor: Actor?,
) : KobanEvent() {

    override fun getHandlers(): HandlerList = HANDLERS

    /** What happened to the report. */
    enum class Kind {
        CREATED,
        MERGED,
        CLAIMED,
        TAKEN_OVER,
        UNCLAIMED,
        RESOLVED,
        DISMISSED,
        REOPENED,
        NOTE_ADDED,
    }

    companion object {
        private val HANDLERS = HandlerList()

        @JvmStatic
        fun getHandlerList(): HandlerList = HANDLERS

        /** Maps a [Change] onto the corresponding [Kind]. */
        fun kindOf(change: Change): Kind =
            when (change) {
                // With no else branch, a new Change value stops this compiling until it is mapped.
                // CREATED, MERGED and NOTE_ADDED never come from kindOf and are fired directly.
                Change.CLAIMED -> Kind.CLAIMED
                Change.TAKEN_OVER -> Kind.TAKEN_OVER
                Change.UNCLAIMED -> Kind.UNCLAIMED
                Change.RESOLVED -> Kind.RESOLVED
                Change.DISMISSED -> Kind.DISMISSED
                Change.REOPENED -> Kind.REOPENED
            }
    }
}
