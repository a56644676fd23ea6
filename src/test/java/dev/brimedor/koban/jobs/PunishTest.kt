/*
 * Checks /reports punish. Action names are suggested and checked, and an unknown report or a
 * closed one is refused. An invalid target name stops the command before it runs, and a command
 * the server lacks is reported as failed. Runs that went through or failed are audited with their
 * command text, a run adds a note to the report, and it resolves the report only when its action
 * says so.
 */
package dev.brimedor.koban.jobs

import dev.brimedor.koban.ServerTest
import dev.brimedor.koban.domain.audit.AuditAction
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PunishTest : ServerTest() {

    @Test
    fun `punish runs the action on the server, audits it and resolves when the action says so`() {
        // Turns resolve off for the warn action, so #3 stays open after a warning while kick still
        // resolves #1.
        start("actions.yml" to bundled("actions.yml", "warned: {reason}\"\n    resolve: true" to "warned: {reason}\"\n    resolve: false"))
        run(
            "join Alice op", "join Bob", "join A-b", "join Carl",
            "Alice /report Bob cheating flying", "Alice /report A-b cheating flying", "Alice /report Carl chat rude",
        )
        // The three configured actions are offered after the report id.
        assertEquals(listOf("warn", "kick", "tempban"), suggest("Alice", "reports punish 1 "))
        expectReplies(
            "Alice /reports punish 1 nope" to "Unknown action nope. Known: warn, kick, tempban",
            "Alice /reports punish 9 kick" to "There is no report #9",
            "Alice /reports punish 1 tempban" to "failed: the server doesn't know this command",
            "Alice /reports punish 2 kick" to "Not run: \"A-b\" isn't a valid Minecraft name",
            "Alice /reports punish 3 warn" to "Ran Warn for #3: /tell Carl You have been warned: Chat abuse",
            "console reports view 3" to "Carl · Chat abuse · Open",
            "Alice /reports punish 1 kick" to "Ran Kick for #1: /kick Bob Cheating",
            "console reports view 1" to "Bob · Cheating · Resolved: action taken",
            "Alice /reports punish 1 warn" to "#1 is already closed",
        )
        assertTrue("Server whispers to you: You have been warned: Chat abuse" in said("Carl"))
        // The kick reached the server and Bob went offline; A-b is still online because its
        // command was not run.
        assertTrue(server.output().contains("[kick Bob] Cheating"))
        assertFalse(server.player("Bob").isOnline)
        assertTrue(server.player("A-b").isOnline)
        // The run is stored as a note by Alice holding the action's name and command.
        assertTrue("Note by Alice: Kick: kick Bob Cheating" in reply("console reports view 1"))
        // Only executed and failed runs are kept, and the refused A-b run left no such entry.
        val trail = runBlocking { core.audit.recent(50) }
            .filter { it.action == AuditAction.ACTION_EXECUTED || it.action == AuditAction.ACTION_FAILED }
            .map { Triple(it.reportId?.value, it.action, it.detail["command"]) }
            .sortedBy { it.third }
        assertEquals(
            listOf(
                Triple(1L, AuditAction.ACTION_EXECUTED, "kick Bob Cheating"),
                Triple(3L, AuditAction.ACTION_EXECUTED, "tell Carl You have been warned: Chat abuse"),
                Triple(1L, AuditAction.ACTION_FAILED, "tempban Bob 1d Cheating"),
            ),
            trail,
        )
    }
}
