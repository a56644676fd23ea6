package dev.brimedor.koban.game

import dev.brimedor.koban.KobanCore
import dev.brimedor.koban.command.Permissions
import dev.brimedor.koban.domain.actor.Source
import dev.brimedor.koban.domain.report.Change
import dev.brimedor.koban.domain.report.Outcome
import dev.brimedor.koban.domain.report.ReportStatus
import dev.brimedor.koban.libs.kyori.adventure.text.Component
import dev.brimedor.koban.platform.Messenger
import dev.brimedor.koban.platform.compat.Compat
import dev.brimedor.koban.service.ReportChange
import dev.brimedor.koban.service.ReportListener
import dev.brimedor.koban.storage.repo.ReportQuery
import java.util.concurrent.CancellationException
import java.util.logging.Level
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.bukkit.Bukkit
import org.bukkit.entity.Player

/**
 * Sends the in-game notifications: the alerts staff see, the feedback reporters
 * get when their report is closed, and the summary staff see on joining.
 */
class StaffNotifier(private val core: KobanCore) : ReportListener {

    private val messenger get() = core.messenger

    override suspend fun onChange(change: ReportChange) {
        when (change) {
            is ReportChange.Created -> alert("staff.alert-new", change)
            is ReportChange.Merged -> alert("staff.alert-merged", change)
            is ReportChange.Transitioned -> {
                changed(change)
                // Staff are told first, then reporters, and reporters only for RESOLVED or
                // DISMISSED.
                if (change.transition.change in CLOSING) deliverToOnlineReporters(change)
            }
            // Only notes that came in from Discord are announced to staff.
            is ReportChange.NoteAdded ->
                if (change.note.source == Source.DISCORD) discordNote(change)
        }
    }

    /** Alert online staff that a Discord reply has arrived. */
    private suspend fun discordNote(change: ReportChange.NoteAdded) {
        val report = change.report
        withContext(core.main) {
            val tags = arrayOf(
                Messenger.tag("id", report.id),
                Messenger.tag("staff", change.note.authorName),
                Messenger.tag("body", change.note.body.take(NOTE_PREVIEW)),
            )
            for (staff in Bukkit.getOnlinePlayers()) {
                if (staff.hasPermission(Permissions.NOTIFY)) {
                    messenger.send(staff, "staff.alert-note", *tags)
                }
            }
        }
    }

    /** Tell other online staff that a report has changed state. */
    private suspend fun changed(change: ReportChange.Transitioned) {
        val report = change.report
        // Exhaustive over Change, so adding a value will not compile until it gets a key.
        val key = when (change.transition.change) {
            Change.CLAIMED -> "staff.change.claimed"
            Change.TAKEN_OVER -> "staff.change.taken-over"
            Change.UNCLAIMED -> "staff.change.unclaimed"
            Change.RESOLVED -> "staff.change.resolved"
            Change.DISMISSED -> "staff.change.dismissed"
            Change.REOPENED -> "staff.change.reopened"
        }
        // Null when the actor has no staff Minecraft account, and then no online player is
        // skipped.
        val actor = change.actor.staff?.minecraft
        withContext(core.main) {
            val tags = arrayOf(
                Messenger.tag("id", report.id),
                Messenger.tag("player", report.reported.name),
                Messenger.tag("staff", change.actor.displayName),
                Messenger.tag("change", messenger.plain(key)),
            )
            for (staff in Bukkit.getOnlinePlayers()) {
                // Skip the actor, who already knows.
                if (staff.uniqueId != actor && staff.hasPermission(Permissions.NOTIFY)) {
                    messenger.send(staff, "staff.alert-change", *tags)
                }
            }
        }
    }

    private suspend fun alert(key: String, change: ReportChange) {
        // Only Created and Merged carry a reporter; any other change sends nothing.
        val reporter = when (change) {
            is ReportChange.Created -> change.reporter
            is ReportChange.Merged -> change.reporter
            else -> return
        }
        val report = change.report
        val category = core.config.reasons.displayName(reporter.category)

        // Always logged to the console as well.
        core.logger.info(
            "Report ${report.id}: ${reporter.player.name} reported ${report.reported.name} " +
                "for $category" + if (report.reporterCount > 1) " (${report.reporterCount} reporters)" else "",
        )

        withContext(core.main) {
            val tags = arrayOf(
                Messenger.tag("id", report.id),
                Messenger.tag("reporter", reporter.player.name),
                Messenger.tag("player", report.reported.name),
                Messenger.tag("category", category),
                Messenger.tag("count", report.reporterCount),
                Messenger.tag("details", reporter.details ?: messenger.plain("staff.no-details")),
            )

            val sound = core.config.core.notifications.alertSound
            for (staff in Bukkit.getOnlinePlayers()) {
                if (staff.hasPermission(Permissions.NOTIFY)) {
                    messenger.send(staff, key, *tags)
                    Compat.playSound(
                        staff,
                        sound,
                        volume = 0.6f,
                        pitch = 1.4f,
                    )
                }
            }
        }
    }

    /** Tell any reporter who is online right now that their report is decided. */
    private suspend fun deliverToOnlineReporters(change: ReportChange.Transitioned) {
        // Reporters are looked up off the main thread, but Bukkit.getPlayer is called on it;
        // reporters who are offline map to null and are dropped.
        val uuids = core.reports.reporters(change.report.id).map { it.player.uuid }
        val online = withContext(core.main) { uuids.mapNotNull(Bukkit::getPlayer) }
        for (player in online) deliverFeedback(player)
    }

    /**
     * Takes the feedback owed to [player] and delivers it if they are still online, or else puts
     * it back.
     */
    suspend fun deliverFeedback(player: Player) {
        // The lookup runs before switching to the main thread, so the player can go offline before
        // anything is sent.
        val owed = core.reports.takePendingFeedback(player.uniqueId)
        if (owed.isEmpty()) return
        withContext(core.main) {
            // They may have logged off during the query above; the feedback then waits for their
            // next join.
            if (!player.isOnline) {
                core.reports.restoreFeedback(player.uniqueId, owed)
                return@withContext
            }
            for (item in owed) {
                val outcome = item.report.closure?.outcome
                // A report with no closure, or no outcome, gets the no-action message.
                val key = if (outcome == Outcome.ACTION_TAKEN) "feedback.action-taken" else "feedback.no-action"
                messenger.send(
                    player,
                    key,
                    Messenger.tag("player", item.report.reported.name),
                    Messenger.tag("id", item.report.id),
                )
            }
        }
    }

    /** What is waiting for staff, delivered when they join. */
    suspend fun joinSummary(player: Player) {
        val counts = core.reports.countByStatus()
        // Statuses missing from the map count as zero, e.g. OPEN 3 and CLAIMED 2 give 5; the
        // summary is skipped only when both are zero.
        val open = (counts[ReportStatus.OPEN] ?: 0) + (counts[ReportStatus.CLAIMED] ?: 0)
        if (open == 0) return

        // Only queried when something is open, so staff with claims still see nothing if open is
        // zero.
        val mine = core.reports.count(ReportQuery(statuses = setOf(ReportStatus.CLAIMED), claimedBy = player.uniqueId))
        withContext(core.main) {
            if (!player.isOnline) return@withContext
            // An empty component keeps the claimed tag present but renders nothing.
            val claimed = if (mine > 0) {
                messenger.component("staff.join-summary-claimed", Messenger.tag("count", mine))
            } else {
                Component.empty()
            }
            messenger.send(
                player,
                "staff.join-summary",
                Messenger.tag("open", open),
                Messenger.component("claimed", claimed),
            )
        }
    }

    /**
     * Launches [block] on the main dispatcher and logs a failure instead of
     * losing it.
     */
    fun launch(what: String, block: suspend () -> Unit) {
        // Runs on the main dispatcher. Cancellation is rethrown so the scope can still cancel the
        // job; any other Exception is logged with the [what] text, while Errors are not caught.
        core.scope.launch(core.main) {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                core.logger.log(Level.WARNING, "Could not $what", e)
            }
        }
    }

    private companion object {
        /** How much of a note to show inside the staff alert before truncating it. */
        const val NOTE_PREVIEW = 120

        /** Changes worth telling a reporter about. */
        val CLOSING = setOf(Change.RESOLVED, Change.DISMISSED)
    }
}
