/*
 * Checks alerts to staff holding koban.notify. New and merged reports reach each of them with a
 * chime and also reach the server output, while players hear nothing. Each later change goes to
 * the other staff member but not to the one who made it, and a change from the console reaches all
 * staff.
 */
package dev.brimedor.koban.jobs

import dev.brimedor.koban.ServerTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StaffAlertsTest : ServerTest() {
    @Test
    fun `notify staff hear of new and merged reports, and of changes made by others`() {
        // Bob gives no details and skips the prompt, so his merged alert ends with "no details".
        run(
            "join Mod op", "join Mod2 op", "join Steve", "join Bob", "join Alex",
            "Steve /report Alex cheating flying around", "Bob /report Alex chat", "chat Bob skip",
        )
        for (staff in listOf("Mod", "Mod2")) {
            assertTrue("Report #1: Steve reported Alex for Cheating. flying around" in said(staff), staff)
            assertTrue("Report #1: Bob also reported Alex for Chat abuse (2 reporters). no details" in said(staff), staff)
            // One chime per alert, and each staff member gets two alerts.
            assertEquals(2, server.output().count { it.startsWith("[sound $staff] block.note_block.chime") }, staff)
        }
        // The server output also carries the merged alert, worded without "also".
        assertTrue(server.output().any { it.endsWith("Report #1: Bob reported Alex for Chat abuse (2 reporters)") })
        // " for C" matches both the Cheating and the Chat abuse alerts.
        for (player in listOf("Steve", "Bob", "Alex")) assertFalse(" for C" in said(player), player)

        // Each change reaches the other staff member; the one who made it is not told of it.
        val changes = listOf(
            "Mod /reports claim 1" to "Mod claimed #1 (Alex).",
            "Mod2 /reports claim 1" to "Mod2 took over #1 (Alex).",
            "Mod2 /reports unclaim 1" to "Mod2 released #1 (Alex).",
            "Mod /reports resolve 1 action" to "Mod resolved #1 (Alex).",
            "Mod2 /reports reopen 1" to "Mod2 reopened #1 (Alex).",
            "Mod /reports dismiss 1" to "Mod dismissed #1 (Alex).",
        )
        for ((command, alert) in changes) {
            run(command)
            // The actor is the first word of the command line.
            val actor = command.substringBefore(' ')
            val other = if (actor == "Mod") "Mod2" else "Mod"
            assertTrue(server.player(other).messages().any { it.endsWith(alert) }, alert)
            assertFalse(alert in said(actor), alert)
        }
        // The console has no player to skip, so every notify holder hears of its change.
        run("console reports reopen 1")
        for (staff in listOf("Mod", "Mod2")) assertTrue(said(staff).endsWith("Console reopened #1 (Alex)."), staff)
        assertFalse("reopened" in said("Steve"))
    }
}
