/*
 * Tests ConfigNode's typed getters, its duration parsing and formatting, and how problems reach a
 * sink. yamlNode loads YAML text through Bukkit's YamlConfiguration and wraps the root in a
 * ConfigNode. pathMessages flattens the recorded errors into strings so they can be compared. Each
 * getter must return its fallback or a clamped value, and must add exactly one error at the
 * offending path.
 */
package dev.brimedor.koban.config

import java.time.Duration
import org.bukkit.configuration.file.YamlConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The root of [yaml] read as ConfigLoader reads a file, its problems going to [sink]. */
internal fun yamlNode(yaml: String, sink: MutableList<ConfigError>, file: String = "config.yml") =
    ConfigNode(file, YamlConfiguration().apply { loadFromString(yaml.trimIndent()) }, "", sink)

/** Each problem as `path: message`. */
internal fun MutableList<ConfigError>.pathMessages() = map { "${it.path}: ${it.message}" }

class ConfigNodeTest {
    private val sink = mutableListOf<ConfigError>()

    @Test
    fun `getters fall back or clamp and record each mistake at its path`() {
        val a = yamlNode(
            """
            a:
              num: 123
              flag: yes
              list: [x, 2]
              text: hello
              quoted: "Off"
              padded: " 42 "
              half: 2.5
              big: 15
              huge: "3e10"
              nan: "NaN"
              long: 2d
              short: 10s
              act: Next_Page
              sub: {}
            """, sink,
        ).node("a")!!
        // Each call pairs by position with a value in the expected list. A call that fails also
        // adds one message, in call order, to the list checked after it. Calls that succeed, such
        // as a.string("num"), add nothing.
        val values = listOf(
            a.string("num"), a.string("flag"), a.string("list"), a.string("sub"), a.requireString("missing"), a.requireString("list"),
            a.string("missing", "d"), a.stringList("text"), a.stringList("list"), a.stringList("num"), a.stringList("missing"),
            a.bool("quoted", true), a.bool("text", true), a.bool("num", false), a.bool("missing", true),
            a.int("padded", 0), a.int("half", 7), a.int("big", 1, 1..10), a.int("huge", 0, 0..1000), a.int("num", 0, 200..Int.MAX_VALUE), a.int("text", 0),
            a.double("nan", 1.0), a.double("big", 0.0, 0.0..2.5),
            a.duration("num", Duration.ZERO), a.duration("long", Duration.ZERO, max = Duration.ofDays(1)),
            a.duration("short", Duration.ZERO, min = Duration.ofSeconds(30)), a.duration("text", Duration.ZERO),
            a.enum("act", MenuAction.NONE), a.enum("text", MenuAction.NONE),
            a.node("missing", true), a.node("text", true),
        )
        // Worked values: big 15 in 1..10 clamps to 10, huge 3e10 clamps to 1000, and num 123
        // against 200.. is raised to 200. A bare 123 read as a duration means 123 seconds, and
        // `flag: yes` comes back from string() as "true".
        assertEquals(
            listOf(
                "123", "true", null, null, null, null, "d", listOf("hello"), listOf("x", "2"), emptyList<String>(), emptyList<String>(),
                false, true, false, true, 42, 7, 10, 1000, 200, 0, 1.0, 2.5,
                Duration.ofSeconds(123), Duration.ZERO, Duration.ZERO, Duration.ZERO, MenuAction.NEXT_PAGE, MenuAction.NONE, null, null,
            ),
            values,
        )
        // The message for huge shows 2147483647, the Int maximum, rather than 3e10. Out-of-range
        // durations, by contrast, fall back to the default instead of being clamped.
        assertEquals(
            listOf(
                "a.list: expected text, got a list",
                "a.sub: expected text, got a section",
                "a.missing: missing required value",
                "a.list: expected text, got a list",
                "a.num: expected a list of text",
                "a.text: expected true or false, got \"hello\"",
                "a.num: expected true or false, got 123",
                "a.half: expected a whole number, got 2.5",
                "a.big: expected a whole number between 1 and 10, got 15",
                "a.huge: expected a whole number between 0 and 1000, got 2147483647",
                "a.num: expected a whole number ≥ 200, got 123",
                "a.text: expected a whole number, got \"hello\"",
                "a.nan: expected a number, got \"NaN\"",
                "a.big: expected a number between 0 and 2.5, got 15.0",
                "a.long: must be between 0s and 1d, got 2d",
                "a.short: must be between 30s and ∞, got 10s",
                "a.text: expected a duration like 30s, 15m, 12h or 7d, got \"hello\"",
                "a.text: unknown value \"hello\" (expected one of: ${MenuAction.entries.joinToString { it.id }})",
                "a.missing: missing required section",
                "a.text: expected a section",
            ),
            sink.pathMessages(),
        )
        // Every error carries the file name given to yamlNode, here the default config.yml.
        assertEquals(setOf("config.yml"), sink.map { it.file }.toSet())
    }

    @Test
    fun `durations parse from seconds or unit parts and format back`() {
        // Plain digits are seconds, and unit parts add up: 1h30m is 5400 and 30m30m is 3600.
        // Upper-case M still means minutes, and w is a week of 604800 seconds. Negatives,
        // fractions, trailing signs, unknown units and empty text give null.
        val parsed = mapOf(
            "90" to 90L, " 0 " to 0L, "1h30m" to 5400L, "1h 30m" to 5400L, "30m30m" to 3600L, "5M" to 300L, "2w" to 1_209_600L,
            "-5" to null, "3x" to null, "1h-" to null, "1.5h" to null, "" to null, "h" to null,
        )
        for ((text, seconds) in parsed) assertEquals(seconds?.let(Duration::ofSeconds), ConfigNode.parseDuration(text), text)
        // Formatting splits the value into days, hours, minutes and seconds and leaves out zero
        // parts. For example, 93784 s becomes 1d2h3m4s, 1209600 s comes back as 14d with no week
        // unit, and zero becomes 0s.
        assertEquals(listOf("0s", "1d2h3m4s", "14d", "1h"), listOf(0L, 93_784L, 1_209_600L, 3600L).map { ConfigNode.formatDuration(Duration.ofSeconds(it)) })
        // Left out, reported instead: "99999999999999999999s" throws NumberFormatException
        // and "999999999999999w" ArithmeticException instead of giving null.
    }

    @Test
    fun `isolated nodes report apart and problems decide validity`() {
        val root = yamlNode("x: {n: a}\nroot: b", sink, "menus.yml")
        val own = mutableListOf<ConfigError>()
        // The bad value of n is recorded in the isolated list, not in the root's sink.
        root.isolated("x", own)!!.int("n", 0)
        root.warn(null, "whole")
        root.error("root", "bad")
        assertEquals(listOf("x.n: expected a whole number, got \"a\""), own.pathMessages())
        // With a null path only the file name is shown; with a path, the file and path are joined
        // by an arrow.
        assertEquals(listOf("menus.yml: whole", "menus.yml → root: bad"), sink.map { it.toString() })
        // With only the warning in the list, the builder's value is kept together with that
        // warning.
        assertEquals(ValidationResult.Valid(1, sink.take(1)), ValidationResult.of(sink.take(1)) { 1 })
        // Once the error is in the list the result is Invalid and holds every problem, and the
        // throwing builder's exception does not escape.
        assertEquals(ValidationResult.Invalid(sink), ValidationResult.of(sink) { error("built") })
    }
}
