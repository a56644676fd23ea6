/*
 * Files a report with capture switched on, then opens it as staff to check the evidence the report
 * view shows. It must include the chat of reporter and reported, the reported player's recorded
 * commands, nearby visible players, player state and location. Unrelated chat, vanished players,
 * players who joined later, the reporter as a neighbour and the reporter's own commands must stay
 * out.
 */
package dev.brimedor.koban.jobs

import dev.brimedor.koban.ServerTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EvidenceTest : ServerTest() {
    @Test
    fun `a report holds both players' chat, recordable commands, nearby players, state and location`() {
        // Switches on the setting that has a lines key below it and adds secret to never-record;
        // the rest of the bundled config stays as shipped.
        val config = bundled("config.yml", "enabled: false\n    lines" to "enabled: true\n    lines", "never-record: []" to "never-record: [secret]")
        start("config.yml" to config)
        run(
            "join alice", "join xeno", "join bob", "join ghost", "vanish ghost", "brand xeno fabric",
            "chat xeno you are all bad", "chat alice stop it", "chat bob unrelated words",
            "xeno /home", "xeno /login hunter2", "xeno /plugin:secret stuff", "alice /spawn",
            "alice /report xeno cheating flying",
            // Staff join after the report, so they are not nearby.
            "join mod op", "mod /reports view 1",
        )
        val view = server.player("mod").openInventory()
        assertEquals("Report #1 · xeno", view.title())
        // menus.yml report-view: L (chat) in slot 0, H (head) in 4, E (evidence) in 8.
        val chat = view.describe().first { it.startsWith("0: ") }
        assertTrue("xeno: you are all bad" in chat && "alice: stop it" in chat && "unrelated" !in chat, chat)
        val evidence = view.describe().first { it.startsWith("8: ") }
        // All players stand on the same spot, so bob is listed at 0.0m; the state line holds game
        // mode, health, ping, client brand and world.
        listOf("Player: survival · 20.0 ♥ · 20ms · fabric · world", "• bob (0.0m)", "/home").forEach {
            assertTrue(it in evidence, "$it in $evidence")
        }
        // "alice (" would be the reporter listed as a nearby player; /login and the
        // secret-namespaced command must not be recorded, and /spawn was typed by alice, not xeno.
        listOf("ghost", "mod", "alice (", "/login", "secret", "/spawn").forEach { assertFalse(it in evidence, "$it in $evidence") }
        val head = view.describe().first { it.startsWith("4: ") }
        assertTrue("Where: world 0, 64, 0" in head, head)
    }
}
