/*
 * Drives the /koban version, setup, debug and reload commands as an op and checks their replies.
 * The helpers rewrite the plug-in's files on disk before a reload, so each step runs as edit,
 * reload, read. A good reload picks up message edits and reports warnings, while a reload with a
 * broken file keeps the earlier messages.
 */
package dev.brimedor.koban.jobs

import dev.brimedor.koban.ServerTest
import java.io.File
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AdminCommandsTest : ServerTest() {

    /**
     * Replaces text inside a file in the plug-in folder. It fails at once if the text is absent,
     * so a changed default can't let a later assertion pass by accident.
     */
    private fun edit(name: String, from: String, to: String) {
        val file = File(folder, "plugins/Koban/$name")
        val text = file.readText()
        check(from in text) { "$from is not in $name" }
        file.writeText(text.replace(from, to))
    }

    /**
     * Sends the line and asserts that each fragment occurs somewhere in the reply, naming the line
     * and the whole reply on failure.
     */
    private fun check(line: String, vararg expected: String) {
        val got = reply(line)
        expected.forEach { assertTrue(it in got) { "$line: expected \"$it\", got \"$got\"" } }
    }

    @Test
    fun `admin commands show the version, reload the files and check the setup`() {
        run("join Alice op")
        val version = server.pluginManager.getPlugin("Koban")!!.description.version
        check("Alice /koban version", "Koban $version on StandIn 1.21.4-R0.1-SNAPSHOT", "text: Spigot")
        check("Alice /koban setup", "Discord setup", "Discord is off")
        check("Alice /koban debug text", "Text check bold italic hover me", "Sent through Spigot")

        // Three edits go in before one reload: a changed message, a deleted debug-sink message and
        // a new database file name.
        edit("messages.yml", "Koban <version> on", "Koban <version> running on")
        edit("messages.yml", "  debug-sink: '<prefix>Sent through <sink>.'\n", "")
        edit("config.yml", "file: koban.db", "file: other.db")
        // The deleted key is the one warning and is filled from defaults; the storage file change
        // is only announced for the next restart.
        check(
            "Alice /koban reload",
            "Reloaded: 4 report reasons, 1 warning(s)",
            "messages.yml",
            "1 message(s) missing, using defaults: koban.debug-sink",
            "storage changes after a restart",
        )
        check("Alice /koban version", "Koban $version running on StandIn")

        // This message edit is paired with a syntax error in reasons.yml, so the next reload must
        // apply neither.
        edit("messages.yml", "Koban <version> running on", "Koban <version> broken on")
        edit("reasons.yml", "categories:", "categories: [")
        check("Alice /koban reload", "Reload refused, 1 problem(s); the old settings stay", "reasons.yml")
        // The text is still the earlier one, so the refused reload applied none of the edited
        // messages.
        check("Alice /koban version", "Koban $version running on StandIn")
    }
}
