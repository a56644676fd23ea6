package dev.brimedor.koban

import dev.brimedor.koban.stubs.server.StubServer
import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.io.TempDir

/**
 * Runs the plug-in as a server does: the stand-in server loads it from the test class path on a
 * temporary folder, enables it, and plays host lines. Stopped after each test.
 */
abstract class ServerTest {
    @TempDir
    lateinit var folder: File

    private var started: StubServer? = null

    /** The server, started with the bundled files on first use. */
    val server: StubServer get() = started ?: start()

    /** Starts the server after writing [files] (file name to text) into the plug-in's data folder. */
    fun start(vararg files: Pair<String, String>): StubServer {
        val data = File(folder, "plugins/Koban").apply { mkdirs() }
        files.forEach { (name, text) -> File(data, name).writeText(text) }
        return StubServer.start(folder, javaClass.classLoader).also { started = it }
    }

    /** A bundled file's text with each pair's first text replaced by its second. */
    fun bundled(name: String, vararg changes: Pair<String, String>): String =
        changes.fold(javaClass.classLoader.getResource(name)!!.readText()) { text, (from, to) ->
            check(from in text) { "$from is not in $name" }
            text.replace(from, to)
        }

    /** The plug-in's running core, which it keeps to itself. */
    val core: KobanCore
        get() = KobanPlugin::class.java.getDeclaredField("core").apply { isAccessible = true }
            .get(server.pluginManager.getPlugin("Koban")) as KobanCore

    fun run(vararg lines: String) = server.run(*lines)

    /** What the sender of [line] (a player's name or `console`) receives while it runs. */
    fun reply(line: String): String {
        val who = line.substringBefore(' ')
        val inbox = if (who == "console") server.console().messages() else server.player(who).messages()
        val before = inbox.size
        run(line)
        return inbox.drop(before).joinToString("\n")
    }

    /** Runs each line and checks that what its sender receives holds the expected text. */
    fun expectReplies(vararg cases: Pair<String, String>) = cases.forEach { (line, expected) ->
        val got = reply(line)
        assertTrue(expected in got) { "$line: expected \"$expected\", got \"$got\"" }
    }

    /** Everything [name] has received so far, one message a line. */
    fun said(name: String): String = server.player(name).messages().joinToString("\n")

    /** Everything the console has received so far. */
    fun console(): String = server.console().messages().joinToString("\n")

    @AfterEach
    fun stopServer() {
        started?.stop()
    }
}
