/*
 * Checks that reporters learn the outcome of their reports. A reporter online when a report closes
 * is told at once, and one who was offline is told on the next join. Each of the two reports has
 * two reporters, so Steve and Bob are each owed two messages, while the reported players get none.
 */
package dev.brimedor.koban.jobs

import dev.brimedor.koban.ServerTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class FeedbackTest : ServerTest() {
    @Test
    fun `reporters are told when their report is closed, offline ones on their next join`() {
        // A zero cooldown lets Bob and Steve each report twice in a row.
        start("config.yml" to bundled("config.yml", "cooldown: 60s" to "cooldown: 0s"))
        run(
            "join Steve", "join Bob", "join Alex", "join Carl",
            "Steve /report Alex cheating a", "Bob /report Alex chat b",
            "Bob /report Carl griefing c", "Steve /report Carl griefing d",
            "quit Bob", "console reports resolve 1 action", "console reports dismiss 2",
        )
        val alex = "Thanks for your report on Alex: staff took action."
        val carl = "Staff looked into your report on Carl and took no action."
        // Keeps only outcome messages, with everything up to the first "] " stripped.
        fun feedback(name: String) = server.player(name).messages().filter { "your report on" in it }.map { it.substringAfter("] ") }
        assertEquals(listOf(alex, carl), feedback("Steve"))
        assertFalse("your report" in said("Alex") + said("Carl"))

        // The waits give the delivery on join time to run; Steve rejoins to show that nothing is
        // sent to him a second time.
        run("join Bob", "wait 50", "quit Steve", "join Steve", "wait 50")
        assertEquals(listOf(alex, carl), feedback("Bob"))
        // Steve was told while online, so nothing is owed on his next join.
        assertEquals(listOf<String>(), feedback("Steve"))
    }
}
