/*
 * Checks the /reports staff commands over one report's whole life: claim, unclaim, resolve,
 * dismiss, reopen, note and teleport, with their refusals and tab suggestions. Dave holds only the
 * claim and resolve permissions and still dismisses the report. Text given after an outcome or a
 * dismissal is stored as a note by the staff member who wrote it.
 */
package dev.brimedor.koban.jobs

import dev.brimedor.koban.ServerTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StaffCommandsTest : ServerTest() {
    @Test
    fun `staff commands change a report and refuse what the rules forbid`() {
        run("join Alice op", "join Bob", "join Dave", "perm Dave koban.claim", "perm Dave koban.resolve", "Alice /report Bob cheating flying")
        // An op is offered the outcomes and player names matched regardless of case, while Bob,
        // who has no permissions, gets nothing.
        assertEquals(listOf("action", "no-action"), suggest("Alice", "reports resolve 1 "))
        assertEquals(listOf("Bob"), suggest("Alice", "reports history b"))
        assertEquals(emptyList<String>(), suggest("Bob", "reports resolve 1 "))
        // Alice's claim blocks Dave's claim, unclaim and dismiss alike. The outcome name matches
        // regardless of case, ids 0 and -1 are invalid arguments, and 9 is a report that doesn't
        // exist.
        expectReplies(
            "Alice /reports claim 1" to "You claimed #1 (Bob)",
            "Alice /reports claim 1" to "You already hold #1",
            "Dave /reports claim 1" to "#1 is claimed by Alice",
            "Dave /reports unclaim 1" to "#1 is claimed by Alice",
            "Dave /reports dismiss 1" to "#1 is claimed by Alice",
            "Alice /reports unclaim 1" to "You released #1 (Bob)",
            "Alice /reports unclaim 1" to "#1 isn't claimed",
            "Alice /reports resolve 1 banana" to "Unknown outcome banana",
            "Alice /reports resolve 1 No-Action checked the logs" to "Resolved #1 (Bob): no action",
            "Alice /reports dismiss 1" to "#1 is already closed",
            "Alice /reports resolve 1 action" to "#1 is already closed",
            "Alice /reports reopen 1" to "Reopened #1 (Bob)",
            "Alice /reports reopen 1" to "#1 is still open",
            "Dave /reports dismiss 1 spam" to "Dismissed #1 (Bob)",
            "Alice /reports reopen 1" to "Reopened #1 (Bob)",
            "Alice /reports note 1 watched a replay" to "Note added to #1",
            "Alice /reports tp 1" to "Teleported to report #1",
            "console reports tp 1" to "Only players",
            "Alice /reports claim 0" to "Invalid argument",
            "Alice /reports note -1 x" to "Invalid argument",
            "Alice /reports claim 9" to "There is no report #9",
            "Alice /reports resolve 9 action" to "There is no report #9",
            "Alice /reports reopen 9" to "There is no report #9",
            "Alice /reports note 9 x" to "There is no report #9",
            "Alice /reports tp 9" to "There is no report #9",
            "console reports view 1" to "Bob · Cheating · Open",
        )
        // The teleport shows in the server output with the world Alice was sent to.
        assertTrue(server.output().any { it.startsWith("[teleport Alice] world") })
        val view = reply("console reports view 1")
        // The resolve text, the dismissal text and the plain note all show as notes.
        listOf("Note by Alice: checked the logs", "Note by Dave: spam", "Note by Alice: watched a replay").forEach {
            assertTrue(it in view) { view }
        }
    }
}
