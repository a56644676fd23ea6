/*
 * Covers the /report flow for players: tab suggestions, the reason menu followed by a chat prompt
 * for details, and the one-line form. It also covers the refusals for duplicates, the open-report
 * limit, cooldown, unknown or exempt targets and unknown reasons. A second reporter's report
 * merges into the first, and the console view lists each reporter with reason and details.
 */
package dev.brimedor.koban.jobs

import dev.brimedor.koban.ServerTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** What [name] is offered for [input] (typed after the slash) by the server's tab completion. */
internal fun ServerTest.suggest(name: String, input: String): List<String> {
    // The tab line prints what completion offered on one line of server output, which is read back
    // here.
    run("tab $name /$input")
    // The last matching line is taken because earlier tab calls stay in the output.
    val offered = server.output().last { it.startsWith("[tab $name] ") }.removePrefix("[tab $name] ")
    // "nothing" stands for no suggestions; otherwise the items are separated by ", ".
    return if (offered == "nothing") emptyList() else offered.split(", ")
}

class ReportTest : ServerTest() {
    /**
     * The newest message the player got.
     */
    private fun last(name: String) = server.player(name).messages().last()

    @Test
    fun `report through the menu and prompt or in one line, with its refusals, merging and suggestions`() {
        // alice skips the cooldown so she can file several reports in a row; eve is an op and is
        // the one who can't be reported.
        run("join alice", "join bob", "join xeno", "join yuri", "join zed", "join eve op", "perm alice koban.bypass.cooldown")
        val others = suggest("alice", "report ")
        assertTrue(others.containsAll(listOf("bob", "xeno", "yuri", "zed")) && "alice" !in others, "$others")
        assertEquals(listOf("cheating", "chat", "griefing", "other"), suggest("alice", "report xeno "))

        // menus.yml report-reasons: the reasons fill the C cells from slot 10 in reasons.yml order.
        run("alice /report xeno")
        val menu = server.player("alice").openInventory()
        assertEquals("Report xeno", menu.title())
        assertTrue(menu.describe().any { it.startsWith("11: WRITABLE_BOOK \"Chat abuse\"") }, "${menu.describe()}")
        // Slot 10 holds the first reason, Cheating, and opens the prompt for details.
        run("click alice 10")
        assertTrue("Describe what xeno did" in said("alice") && "skip or cancel" in last("alice"), said("alice"))
        run("chat alice flies over the spawn")
        assertTrue("Thanks! Your report #1 on xeno went to staff." in last("alice"), last("alice"))
        assertFalse("flies over" in said("bob"), "the answer is not broadcast")

        // cancel drops the pending report, and skip files it without details.
        run("alice /report yuri", "click alice 11", "chat alice cancel")
        assertTrue("Cancelled." in last("alice"), last("alice"))
        run("alice /report yuri", "click alice 11", "chat alice skip")
        assertTrue("report #2 on yuri" in last("alice"), last("alice"))
        // A second report by alice on xeno is refused, even with another reason.
        run("alice /report xeno other again")
        assertTrue("You already reported xeno" in last("alice"), last("alice"))
        // The reason matches regardless of case.
        run("alice /report zed GRIEFING broke my house")
        assertTrue("report #3 on zed" in last("alice"), last("alice"))
        // alice now has #1, #2 and #3 open, and the limit refuses a fourth.
        run("alice /report bob chat spam")
        assertTrue("You already have 3 open reports" in last("alice"), last("alice"))

        // bob's report on xeno joins #1 instead of starting a new report.
        run("bob /report xeno cheating me too")
        assertTrue("Your report was added to #1 on xeno (2 reporters)" in last("bob"), last("bob"))
        // bob has no cooldown bypass, so a full report right after his merge is held back.
        listOf(
            "bob /report yuri chat" to "Please wait",
            "bob /report nobody" to "No player named nobody is here.",
            "bob /report bob" to "You can't report yourself.",
            "bob /report eve" to "eve can't be reported.",
            "bob /report zed flying" to "Unknown reason flying. Pick one of: cheating, chat, griefing, other",
        ).forEach { (line, reply) ->
            run(line)
            assertTrue(reply in last("bob"), "$line: ${last("bob")}")
        }

        // #4 does not exist because each later attempt was refused; details skipped at the prompt
        // show as -.
        run("console reports view 1", "console reports view 2", "console reports view 3", "console reports view 4")
        listOf(
            "#1 xeno · Cheating · Open · 2 reporter(s)", "alice (Cheating): flies over the spawn", "bob (Cheating): me too",
            "#2 yuri · Chat abuse", "alice (Chat abuse): -", "alice (Griefing): broke my house", "There is no report #4.",
        ).forEach { assertTrue(it in console(), "$it in ${console()}") }
    }
}
