/*
 * Walks the staff report list with menus.yml cut to two report slots a page. It covers paging,
 * opening a report and coming back, cycling the status view and the category filter, and filtering
 * by a player name typed in chat. The page helper flattens the screen into title, report ids and
 * the category button's name, so each step compares one string.
 */
package dev.brimedor.koban.jobs

import dev.brimedor.koban.ServerTest
import dev.brimedor.koban.stubs.server.StubInventory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ListMenuTest : ServerTest() {
    /**
     * Describes the item in a slot of Mod's open menu, or gives an empty string for an empty slot.
     */
    private fun at(slot: Int) = server.player("Mod").openInventory()!!.getItem(slot)?.let(StubInventory::describe).orEmpty()

    /** The title, the report ids on the page and the category button's name. */
    private fun page(vararg lines: String): String {
        run(*lines)
        // Report heads sit only in slots 0 and 1; the id is the first word after the opening
        // quote, so PLAYER_HEAD "#1 ..." gives #1.
        val ids = listOf(0, 1).map(::at).filter { it.startsWith("PLAYER_HEAD") }.map { it.substringAfter('"').substringBefore(' ') }
        // Slot 11 holds the category button, and its quoted name after BOOK is the current filter.
        return (listOf(server.player("Mod").openInventory()!!.title()) + ids + at(11).substringAfter("BOOK \"").substringBefore('"'))
            .joinToString(" ")
    }

    @Test
    fun `the report list cycles views and categories, filters by player and pages`() {
        // Two reports a page: slots 0-1 hold reports, the buttons sit in slots 9-17 (PSKFZRBXN).
        start(
            "config.yml" to bundled("config.yml", "cooldown: 60s" to "cooldown: 0s"),
            "menus.yml" to bundled("menus.yml", "    - CCCCCCCCC\n".repeat(5) to "    - CC#######\n"),
        )
        // #1 and #2 are Steve's reports on Alex and Carl, #3 is on Dan, #4 on Steve gets claimed
        // and #5 on Bob dismissed, which leaves three open.
        run(
            "join Mod op", "join Steve", "join Bob", "join Alex", "join Carl", "join Dan",
            "Steve /report Alex cheating a", "Steve /report Carl chat b", "Bob /report Dan griefing c",
            "Bob /report Steve other d", "Dan /report Bob cheating e", "Mod /reports claim 4", "console reports dismiss 5",
        )
        val first = "Reports: Open (1/2) #1 #2 Filter: none"
        assertEquals(first, page("Mod /reports"))
        // No previous page, no filter to clear and nothing to go back to.
        for (slot in listOf(9, 13, 15)) assertTrue(at(slot).startsWith("BLACK_STAINED_GLASS_PANE"), "slot $slot")
        assertEquals("Reports: Open (2/2) #3 Filter: none", page("click Mod 17"))
        assertTrue(at(17).startsWith("BLACK_STAINED_GLASS_PANE"), "no next page")
        run("click Mod 0")
        assertEquals("Report #3 · Dan", server.player("Mod").openInventory()!!.title())
        // Slot 27 of the report view returns to the list on the page it was opened from.
        assertEquals("Reports: Open (2/2) #3 Filter: none", page("click Mod 27"))
        assertEquals(first, page("click Mod 9"))

        // Slot 10 cycles Open, Claimed and Closed. Left clicks on slot 11 step categories forward
        // from none, and a right click steps back to Other. Other shows no ids because #4 is
        // claimed, Cheating shows only #1 because #5 is closed, and slot 13 clears the filter.
        val steps = listOf(
            "click Mod 10" to "Reports: Claimed (1/1) #4 Filter: none",
            "click Mod 10" to "Reports: Closed (1/1) #5 Filter: none",
            "click Mod 10" to first,
            "click Mod 11 right" to "Reports: Open (1/1) Filter: Other",
            "click Mod 11" to first,
            "click Mod 11" to "Reports: Open (1/1) #1 Filter: Cheating",
            "click Mod 13" to first,
        )
        for ((click, shown) in steps) assertEquals(shown, page(click), click)

        // Slot 12 asks for a name in chat; Carl is the target of #2 only.
        assertEquals("Reports: Open (1/1) #2 Filter: Carl", page("click Mod 12", "chat Mod Carl"))
        assertTrue("Type the name of the player to show." in said("Mod"))
        assertTrue(at(13).startsWith("MILK_BUCKET"), "filters can be cleared")
        // skip leaves the player filter unset.
        assertEquals(first, page("click Mod 12", "chat Mod skip"))
        // An unknown name closes the menu and says why.
        run("click Mod 12", "chat Mod Nobody")
        assertTrue(said("Mod").endsWith("No player named Nobody is known."))
        assertNull(server.player("Mod").openInventory())
    }
}
