/*
 * Checks that a vanished player is left out of report suggestions and cannot be reported. It also
 * checks that a player who has just quit is still suggested, can be reported, and keeps their chat
 * as evidence on the report page, where the command they ran is not shown.
 */
package dev.brimedor.koban.jobs

import dev.brimedor.koban.ServerTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class VanishTest : ServerTest() {
    @Test
    fun `vanished players are neither suggested nor reportable, recently left ones are, with their evidence`() {
        run(
            "join alice", "join xeno", "join yuri", "vanish xeno",
            "chat yuri bye losers", "yuri /home", "quit yuri",
        )
        assertEquals(listOf("yuri"), suggest("alice", "report "))
        run("alice /report xeno cheating flying")
        assertTrue("No player named xeno is here." in said("alice"), said("alice"))
        run("alice /report yuri chat left mid fight")
        assertTrue("Thanks! Your report #1 on yuri went to staff." in said("alice"), said("alice"))

        // Command capture is off by default.
        run("join mod op", "mod /reports view 1")
        val view = server.player("mod").openInventory().describe()
        assertTrue(view.any { it.startsWith("0: ") && "yuri: bye losers" in it }, "$view")
        // Slot 8 reads offline because yuri quit before the report was filed.
        assertTrue(view.any { it.startsWith("8: ") && "Player: offline" in it && "/home" !in it }, "$view")
    }
}
