package dev.brimedor.koban.api.event

import dev.brimedor.koban.domain.actor.Actor
import dev.brimedor.koban.domain.report.Outcome
import dev.brimedor.koban.domain.report.Report
import org.bukkit.event.HandlerList

/**
 * Called when staff resolve or dismiss a report.
 *
 * [outcome] is the verdict being filed; [isDismissal] tells the two paths apart. The event can
 * be cancelled.
 */
class ReportResolveEvent(
    val report: Report,
    val staff: Actor,
    val outcome: Outcome,
    val isDismissal: Boolean,
) : CancellableKobanEvent() {

    /**
     * Must return the same list as the static getHandlerList(), or registered listeners won't be
     * called.
     */
    override fun getHandlers(): HandlerList = HANDLERS

    companion object {
        private val HANDLERS = HandlerList()

        @JvmStatic
        fun getHandlerList(): HandlerList = HANDLERS
    }
}
