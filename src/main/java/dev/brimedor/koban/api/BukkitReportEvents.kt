/*
 * Bridges the report service's veto and listener hooks to Bukkit events. Each hook builds the
 * matching Koban event, switches to the main dispatcher, and calls it through the plugin manager.
 * The veto hooks return the opposite of the event's cancelled flag, so listeners can block a
 * create or a transition, while onChange only notifies.
 */
package dev.brimedor.koban.api

import dev.brimedor.koban.api.event.CancellableKobanEvent
import dev.brimedor.koban.api.event.ReportClaimEvent
import dev.brimedor.koban.api.event.ReportCreateEvent
import dev.brimedor.koban.api.event.ReportResolveEvent
import dev.brimedor.koban.api.event.ReportUpdateEvent
import dev.brimedor.koban.domain.actor.Actor
import dev.brimedor.koban.domain.report.Change
import dev.brimedor.koban.domain.report.Report
import dev.brimedor.koban.domain.report.Transition
import dev.brimedor.koban.service.ReportChange
import dev.brimedor.koban.service.ReportDraft
import dev.brimedor.koban.service.ReportListener
import dev.brimedor.koban.service.ReportVeto
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import org.bukkit.Bukkit

/**
 * Translates the domain callbacks into Bukkit events, fired on [main].
 */
class BukkitReportEvents(private val main: CoroutineDispatcher) : ReportVeto, ReportListener {

    /**
     * Suspends until the create event has run on main, and returns false when a listener cancelled
     * it.
     */
    override suspend fun allowCreate(draft: ReportDraft, mergeInto: Report?): Boolean =
        withContext(main) {
            val event = ReportCreateEvent(
                draft.reporter, draft.reported, draft.category, draft.details, mergeInto,
            )
            Bukkit.getPluginManager().callEvent(event)
            !event.isCancelled
        }

    override suspend fun allowTransition(transition: Transition.Applied, actor: Actor): Boolean {
        val event: CancellableKobanEvent = when (transition.change) {
            // A takeover reuses the claim event with its flag set to true, so listeners tell a
            // takeover from a first claim by that boolean.
            Change.CLAIMED, Change.TAKEN_OVER -> ReportClaimEvent(
                transition.before, actor, transition.change == Change.TAKEN_OVER,
            )
            Change.RESOLVED, Change.DISMISSED -> {
                // When the resulting report has no closure outcome, no resolve event is built and
                // the transition is allowed.
                val outcome = transition.after.closure?.outcome ?: return true
                ReportResolveEvent(
                    transition.before, actor, outcome, transition.change == Change.DISMISSED,
                )
            }
            // Unclaiming and reopening fire no cancellable event.
            Change.UNCLAIMED, Change.REOPENED -> return true
        }
        // The event is built on the caller's context, and only callEvent and the cancel check run
        // on main.
        return withContext(main) {
            Bukkit.getPluginManager().callEvent(event)
            !event.isCancelled
        }
    }

    /**
     * Maps each change variant to one update event, and only transitions carry the actor. The
     * event is not cancellable, so nothing is returned.
     */
    override suspend fun onChange(change: ReportChange) {
        val event = when (change) {
            is ReportChange.Created -> ReportUpdateEvent(
                change.report, ReportUpdateEvent.Kind.CREATED, null,
            )
            is ReportChange.Merged -> ReportUpdateEvent(
                change.report, ReportUpdateEvent.Kind.MERGED, null,
            )
            is ReportChange.Transitioned -> ReportUpdateEvent(
                change.report, ReportUpdateEvent.kindOf(change.transition.change), change.actor,
            )
            is ReportChange.NoteAdded -> ReportUpdateEvent(
                change.report, ReportUpdateEvent.Kind.NOTE_ADDED, null,
            )
        }
        withContext(main) { Bukkit.getPluginManager().callEvent(event) }
    }
}
