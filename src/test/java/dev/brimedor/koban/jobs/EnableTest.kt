/*
 * Starts the plug-in in a fresh folder and checks that the first start writes the default files
 * and koban.db, opens the report menu and answers commands. It then stops the server and starts it
 * again on the same folder with a cooldown that is not a duration. With that config the plug-in
 * logs the bad key, stays disabled, and its commands are unknown to both console and players.
 */
package dev.brimedor.koban.jobs

import dev.brimedor.koban.ServerTest
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EnableTest : ServerTest() {
    @Test
    fun `a first start writes the files, opens the store and registers the commands, and a broken config keeps it disabled`() {
        val data = File(folder, "plugins/Koban")
        // A player report and a console version call use both command roots before the files are
        // checked.
        run("join alice", "join bob", "alice /report bob", "console koban version")
        listOf("config.yml", "reasons.yml", "menus.yml", "messages.yml", "actions.yml", "koban.db")
            .forEach { assertTrue(File(data, it).isFile, it) }
        assertEquals("Report bob", server.player("alice").openInventory()?.title())
        assertTrue("on StandIn" in console(), console())
        // Disabling closes the plug-in's menus.
        server.stop()
        assertEquals(null, server.player("alice").openInventory())

        // The same folder, now with a value that is no duration.
        start("config.yml" to bundled("config.yml", "cooldown: 60s" to "cooldown: soon"))
        run("console koban version", "join carol", "carol /report bob")
        // The log must name the file and key of the bad value, say the plug-in stays off and list
        // Koban as disabled.
        val log = server.output().joinToString("\n")
        assertTrue("config.yml → reports.cooldown: expected a duration" in log, log)
        assertTrue("Koban is disabled until the problems above are fixed." in log, log)
        assertTrue("Koban (disabled)" in log, log)
        // Neither the console nor carol gets any reply but the server's own unknown-command line.
        assertEquals(listOf("Unknown command. Type \"/help\" for help."), server.console().messages())
        assertEquals(listOf("Unknown command. Type \"/help\" for help."), server.player("carol").messages())
    }
}
