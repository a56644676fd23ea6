/*
 * Registers a listener on the plug-in's report events and flips its veto flag between batches of
 * commands. Create, claim and resolve events can cancel their change, and an update event follows
 * only the events that let a change through. The recorded list therefore shows the order of events
 * across both refused and accepted changes.
 */
package dev.brimedor.koban.jobs

import dev.brimedor.koban.ServerTest
import dev.brimedor.koban.api.event.ReportClaimEvent
import dev.brimedor.koban.api.event.ReportCreateEvent
import dev.brimedor.koban.api.event.ReportResolveEvent
import dev.brimedor.koban.api.event.ReportUpdateEvent
import dev.brimedor.koban.domain.report.ReportStatus
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EventsTest : ServerTest() {
    /** Vetoes what its flags say and writes down every event it gets. */
    class Recorder : Listener {
        /**
         * Read by each cancellable handler at the moment its event fires.
         */
        var veto = false
        /**
         * Each event seen, in arrival order, including the ones this listener vetoed.
         */
        val seen = mutableListOf<String>()

        @EventHandler fun create(e: ReportCreateEvent) {
            seen += "create ${e.reported.name} merge=${e.isMerge}"
            e.isCancelled = veto
        }

        @EventHandler fun claim(e: ReportClaimEvent) {
            seen += "claim #${e.report.id.value} by ${e.staff.displayName}"
            e.isCancelled = veto
        }

        @EventHandler fun resolve(e: ReportResolveEvent) {
            seen += "resolve #${e.report.id.value} ${e.outcome} dismissal=${e.isDismissal}"
            e.isCancelled = veto
        }

        @EventHandler fun update(e: ReportUpdateEvent) {
            // Update events are only recorded; this handler does not try to cancel them.
            seen += "update ${e.kind} ${e.report.status}"
        }
    }

    @Test
    fun `listeners can veto a report, a claim and a close, and hear each change after it is made`() {
        val recorder = Recorder()
        server.pluginManager.registerEvents(recorder, server.pluginManager.getPlugin("Koban")!!)
        run("join Alice op", "join Carol op", "join Bob")
        // With the veto on, the report is not created, so there is no #1 for the claim.
        recorder.veto = true
        expectReplies(
            "Alice /report Bob cheating x" to "Your report was not sent",
            "Alice /reports claim 1" to "There is no report #1",
        )
        recorder.veto = false
        // Carol's report on the same player merges into #1, so its create event has merge=true.
        run("Alice /report Bob cheating x", "Carol /report Bob chat y")
        recorder.veto = true
        // Each vetoed change leaves #1 as it was and records only its own event; a dismissal
        // arrives as a resolve event with NO_ACTION and isDismissal true.
        expectReplies(
            "Alice /reports claim 1" to "The change to #1 was cancelled",
            "Alice /reports resolve 1 action" to "The change to #1 was cancelled",
            "Alice /reports dismiss 1" to "The change to #1 was cancelled",
        )
        recorder.veto = false
        run("Alice /reports claim 1", "Alice /reports note 1 seen", "Alice /reports resolve 1 no-action", "Alice /reports reopen 1")
        assertTrue("Reopened #1" in said("Alice"))

        val open = ReportStatus.OPEN
        // The first line is the vetoed report, and the three lines with no update after them are
        // the vetoed claim, resolve and dismiss. A note gives NOTE_ADDED with the status
        // unchanged, and a reopen gives only an update.
        assertEquals(
            listOf(
                "create Bob merge=false",
                "create Bob merge=false", "update CREATED $open",
                "create Bob merge=true", "update MERGED $open",
                "claim #1 by Alice",
                "resolve #1 ACTION_TAKEN dismissal=false",
                "resolve #1 NO_ACTION dismissal=true",
                "claim #1 by Alice", "update CLAIMED ${ReportStatus.CLAIMED}",
                "update NOTE_ADDED ${ReportStatus.CLAIMED}",
                "resolve #1 NO_ACTION dismissal=false", "update RESOLVED ${ReportStatus.RESOLVED}",
                "update REOPENED $open",
            ),
            recorder.seen,
        )
    }
}
