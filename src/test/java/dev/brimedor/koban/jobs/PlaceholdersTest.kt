/*
 * Checks the PlaceholderAPI values through the papi command: status counts are server-wide, and
 * the per-player ones differ between Alice and Bob. The five reports end as one open (#5), two
 * claimed (#1, #2), one resolved and one dismissed, so active is 3. Alice made four reports, holds
 * one claim and is linked, while Bob made none and is reported once.
 */
package dev.brimedor.koban.jobs

import dev.brimedor.koban.ServerTest
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PlaceholdersTest : ServerTest() {
    @Test
    fun `placeholders count reports by status and per player`() {
        run(
            "join Alice op", "join Carol op", "join Bob", "join Dave", "join Eve", "join Finn", "join Gus",
            "Alice /report Bob cheating x", "Alice /report Dave cheating x", "Alice /report Eve cheating x",
            "Carol /report Finn cheating x", "Alice /report Gus cheating x",
            "Alice /reports claim 1", "Carol /reports claim 2", "Alice /reports resolve 3 action", "Alice /reports dismiss 4",
            "Alice /koban link",
        )
        // Alice's link code is read from her chat and redeemed, so %koban_linked% is true for her.
        val code = Regex("the code (\\w+)").find(said("Alice"))!!.groupValues[1]
        runBlocking { core.links.redeem(code, 42L, "alice_dc") }

        val all = "%koban_open% %koban_claimed% %koban_resolved% %koban_dismissed% %koban_active% %koban_discord% " +
            "%koban_my_claimed% %koban_against% %koban_made% %koban_linked%"
        // Per-player values load off-thread on first use, so the second request gets them.
        run("papi Alice $all", "papi Bob $all", "wait 30", "papi Alice $all", "papi Bob $all")
        // Only the last two answers count, those given after the per-player values loaded.
        val answers = server.output().filter { it.startsWith("[papi ") }.takeLast(2)
        // The fields are, in order: open, claimed, resolved, dismissed, active, discord,
        // my_claimed, against, made, linked.
        assertEquals(
            listOf("[papi Alice] 1 2 1 1 3 offline 1 0 4 true", "[papi Bob] 1 2 1 1 3 offline 0 1 0 false"),
            answers,
        )
    }
}
