/*
 * Checks the summary shown to staff a short while after they join. It counts open and claimed
 * reports and how many the joining staff member holds. It is skipped while nothing is open and is
 * not sent to players without koban.notify.
 */
package dev.brimedor.koban.jobs

import dev.brimedor.koban.ServerTest
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JoinSummaryTest : ServerTest() {
    @Test
    fun `notify staff joining are told how many reports are open and how many they hold`() {
        // Waits long enough for a summary, which must not come while no report exists.
        run("join Mod op", "wait 70")
        assertFalse("open" in said("Mod"), "nothing open, no summary")
        run(
            "join Steve", "join Bob", "join Alex", "join Carl",
            "Steve /report Alex cheating a", "Bob /report Carl chat b", "Alex /report Bob griefing c",
            "Mod /reports claim 1", "console reports dismiss 3", "quit Mod", "join Mod op",
        )
        assertFalse("open" in said("Mod"), "the summary waits for its delay")
        // The wait covers Mod's rejoin too: #1 is claimed by Mod and #2 is open, while the
        // dismissed #3 is left out.
        run("join Mod2 op", "quit Steve", "join Steve", "wait 70")
        // Open and claimed reports count, the dismissed one does not.
        assertTrue("2 report(s) open. 1 claimed by you." in said("Mod"), said("Mod"))
        assertTrue("2 report(s) open. /reports" in said("Mod2"), said("Mod2"))
        assertFalse("open" in said("Steve"), "no koban.notify, no summary")
    }
}
