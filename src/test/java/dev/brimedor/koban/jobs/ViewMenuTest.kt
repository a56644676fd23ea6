/*
 * Walks one report through the report-view menu by clicking its slots as a moderator: claiming,
 * noting through chat, each way of closing and reopening, cancelling, refreshing, teleporting, and
 * moving to the history and queue menus. Each step starts from the state the one before left, so
 * the order of steps matters.
 */
package dev.brimedor.koban.jobs

import dev.brimedor.koban.ServerTest
import dev.brimedor.koban.stubs.server.StubInventory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ViewMenuTest : ServerTest() {
    /**
     * Describes the item in a slot of the player's open menu, or gives an empty string for an
     * empty slot; it throws if no menu is open.
     */
    private fun at(slot: Int, name: String = "Mod") =
        server.player(name).openInventory()!!.getItem(slot)?.let(StubInventory::describe).orEmpty()

    private fun title() = server.player("Mod").openInventory()!!.title()

    /**
     * Slots without a button hold black glass panes, which is how the checks tell that a button is
     * absent.
     */
    private fun filler(slot: Int) = at(slot).startsWith("BLACK_STAINED_GLASS_PANE")

    @Test
    fun `the report page claims, notes, closes, reopens, teleports and leads to the history`() {
        // Slots from menus.yml report-view: T 10, C 12, W 14, I 16, V 19, A 21, D 23, O 25, B 27, R 31.
        run("join Mod op", "join Mod2 op", "join Steve", "join Alex", "Steve /report Alex cheating flying", "Mod /reports view 1")
        assertEquals("Report #1 · Alex", title())
        assertTrue(at(12).startsWith("IRON_HELMET \"Claim\""))
        assertTrue(filler(25) && filler(27), "no reopen while open, no back without a caller")

        run("click Mod 12", "Mod2 /reports view 1")
        assertTrue(said("Mod").endsWith("You claimed #1 (Alex)."))
        assertTrue(at(12).startsWith("IRON_HELMET \"Release claim\" | Claimed by: Mod"))
        assertTrue(at(12, "Mod2").startsWith("IRON_HELMET \"Take over claim\""))
        run("click Mod 12")
        assertTrue(said("Mod").endsWith("You released #1 (Alex)."))
        assertTrue(at(12).startsWith("IRON_HELMET \"Claim\""))

        run("click Mod 14")
        assertTrue(said("Mod").contains("Type your note for #1 (Alex)."))
        assertNull(server.player("Mod").openInventory())
        run("chat Mod saw him fly")
        assertTrue(said("Mod").endsWith("Note added to #1."))
        assertTrue(at(14).startsWith("FEATHER \"Add a note (1)\"") && "saw him fly" in at(14))

        // Each closing asks for a note, then shows the report closed with only Reopen left.
        val closings = listOf(
            listOf("click Mod 19", "chat Mod skip") to ("Resolved #1 (Alex): action taken." to "Resolved: action taken"),
            listOf("click Mod 25", "click Mod 21", "chat Mod warned") to ("Resolved #1 (Alex): no action." to "Resolved: no action"),
            listOf("click Mod 25", "click Mod 23", "chat Mod false alarm") to ("Dismissed #1 (Alex)." to "Dismissed"),
        )
        for ((lines, expected) in closings) {
            run(*lines.toTypedArray())
            assertTrue(said("Mod").endsWith(expected.first), expected.first)
            assertEquals("LIGHT_BLUE_DYE \"Reopen\" | ${expected.second}", at(25))
            assertTrue(filler(12) && filler(19) && filler(21) && filler(23), expected.first)
        }
        assertTrue("Reopened #1 (Alex)." in said("Mod"))

        // Cancelling a prompt changes nothing and brings the page back.
        run("click Mod 25", "click Mod 23", "chat Mod cancel")
        assertTrue(said("Mod").endsWith("Cancelled."))
        // Slot 23 still offers its action and slot 25 holds no Reopen, so the cancelled dismissal
        // left the report open.
        assertTrue(at(23).startsWith("GRAY_DYE") && filler(25))

        // The page keeps what it read until refreshed.
        run("console reports note 1 checked the logs")
        assertFalse("checked the logs" in at(14))
        run("click Mod 31")
        assertTrue("checked the logs" in at(14))

        run("click Mod 10")
        // The teleport goes to the middle of the block, with 0.5 added to x and z, while the reply
        // gives whole block coordinates.
        assertTrue("[teleport Mod] world 0.5, 64.0, 0.5" in server.output())
        assertTrue(said("Mod").endsWith("Teleported to report #1 (world 0, 64, 0)."))
        assertNull(server.player("Mod").openInventory())

        run("Mod /reports view 1", "click Mod 16")
        assertEquals("History of Alex (1)", title())
        // Slot 0 of the history reopens report #1, and the page, now opened from the history, has
        // a Back button at 27 that returns there.
        run("click Mod 0")
        assertEquals("Report #1 · Alex", title())
        run("click Mod 27")
        assertEquals("History of Alex (1)", title())
        // The history's Back (slot 51) leads to the queue, where the closed report is not listed.
        run("click Mod 51")
        assertEquals("Reports: Open (1/1)", title())
    }
}
