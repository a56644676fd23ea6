/*
 * Runs the reports view and history subcommands from the console, which answers in text, and from
 * players: a moderator gets menus and a player without permission is refused. The console's kept
 * messages are read by index, so each position below stands for one reply, in the order the run
 * list produced them.
 */
package dev.brimedor.koban.jobs

import dev.brimedor.koban.ServerTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ViewHistoryCommandTest : ServerTest() {
    @Test
    fun `view and history print text to the console and open menus for a player`() {
        run(
            "join Mod op", "join Steve", "join Bob", "join Alex",
            "Steve /report Alex cheating flying", "Bob /report Alex chat", "chat Bob skip",
            "console reports note 1 seen it", "quit Alex",
            "console reports view 1", "console reports view 9",
            "console reports history Alex", "console reports history Steve", "console reports history Nobody",
        )
        // After "Note added to #1.", the reply to the note.
        val lines = server.console().messages().drop(1)
        // The summary line that both view and history print; it shows Cheating although Bob's
        // later report was for chat.
        val line = "#1 Alex · Cheating · Open · 2 reporter(s)"
        assertTrue(lines[0].startsWith(line), lines[0])
        // Under the summary come both reporters with their reason and details ('-' where none were
        // given), then the console's note, then the reply to view 9.
        assertEquals(
            listOf("  Steve (Cheating): flying", "  Bob (Chat abuse): -", "  Note by Console: seen it", "There is no report #9."),
            lines.subList(1, 5).map { it.substringAfter("[Koban] ") },
        )
        // Alex has left, so the history finds him in the player directory.
        assertTrue(lines[5].endsWith("Reports on Alex (1):") && lines[6].startsWith(line), lines.subList(5, 7).toString())
        assertTrue(lines[7].endsWith("Steve has never been reported."), lines[7])
        assertTrue(lines[8].endsWith("No player named Nobody is known."), lines[8])
        // Nine lines: four from view 1, two from history Alex and one from each other command.
        assertEquals(9, lines.size)

        val mod = server.player("Mod")
        run("Mod /reports view 9")
        assertTrue(said("Mod").endsWith("There is no report #9."))
        run("Mod /reports view 1")
        assertEquals("Report #1 · Alex", mod.openInventory()!!.title())
        run("Mod /reports history Alex")
        assertEquals("History of Alex (1)", mod.openInventory()!!.title())
        run("Steve /reports history Alex")
        assertTrue(said("Steve").endsWith("You don't have permission to do that."))
    }
}
