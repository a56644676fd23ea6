package dev.brimedor.koban.api.event

import dev.brimedor.koban.domain.actor.Actor
import dev.brimedor.koban.domain.report.Report
import org.bukkit.event.HandlerList

/**
 * Called when staff claim a report.
 *
 * [isTakeover] marks a claim that takes the report over from another claimant. The event can
 * be cancelled.
 */
class ReportClaimEvent(
    val report: Report,
    val staff: Actor,
    val isTakeover: Boolean,
) : CancellableKobanEvent() {

    override fun getHandlers(): HandlerList = HANDLERS

    companion object {
        private val HANDLERS = HandlerList()

        @JvmStatic
        fun getHandlerList(): HandlerList = HANDLERS
    }
}
