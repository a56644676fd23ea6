/*
 * Covers parsing action command templates and rendering them with report values. Parsing yields
 * either a template, which normalises the source and records its placeholders, or an Invalid
 * listing every problem found. Rendering fills each placeholder with a checked, escaped and
 * length-capped value, and refuses when a needed value cannot be used.
 */
package dev.brimedor.koban.domain.action

import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CommandTemplateTest {
    private val start = "it must start with the command name, not a placeholder"
    private val stray = "it has a stray { or } (placeholders look like {player})"

    /**
     * Casts to Ok, so a source that fails to parse ends the test with a ClassCastException.
     */
    private fun parse(source: String) = (CommandTemplate.parse(source) as CommandTemplate.Parsed.Ok).template

    @Test
    fun `parse keeps the shape and names every problem once`() {
        // Surrounding spaces and the leading slash are dropped.
        val ok = parse("  /ban {player} {reason} ")
        assertEquals("ban {player} {reason}", ok.toString())
        assertEquals(setOf(Placeholder.PLAYER, Placeholder.REASON), ok.placeholders)

        // Each source maps to its full problem list in order; an empty command also fails the
        // start check, and placeholder names are case sensitive, so {Player} counts as stray.
        val cases = mapOf(
            "" to listOf("the command is empty", start),
            "/" to listOf("the command is empty", start),
            "{player} x" to listOf(start),
            "ban {Player}" to listOf(stray),
            "ban {} x" to listOf(stray),
            "ban } {player}" to listOf(stray),
            "ban \u00a7c{player}" to listOf("it contains a \u00a7 colour code"),
            "ban\t{player}" to listOf("it contains a line break or control character (one action runs one command)"),
            "ban {foo}" to listOf("unknown placeholder {foo} (known: {player}, {uuid}, {reason}, {category}, {report}, {staff}, {server})"),
        )
        for ((source, problems) in cases) {
            assertEquals(CommandTemplate.Parsed.Invalid(problems), CommandTemplate.parse(source), source)
        }
    }

    @Test
    fun `render fills slots with checked and escaped values`() {
        val uuid = UUID(0, 42)
        // Positional values: player, uuid, reason, category, report, staff, server; the reason and
        // category carry braces, a line break and @ to be escaped.
        val values = TemplateValues("Steve", uuid, "spam\n  and {player} @a", "{reason}", 7, "Mod  One", "lobby")
        fun render(source: String, v: TemplateValues = values, prefixes: Set<Char> = emptySet()) =
            parse(source).render(v, prefixes, "fallback")
        fun ok(command: String) = CommandTemplate.Rendered.Ok(command)

        // The reason loses its line break, braces and @ to become spam and player a, and the
        // category {reason} becomes reason. The double space in the staff name and the three
        // spaces before {server} collapse to one.
        assertEquals(
            ok("kick Steve $uuid spam and player a reason #7 Mod One lobby"),
            render("kick {player} {uuid} {reason} {category} #{report} {staff}   {server}"),
        )
        // A 41 character name is refused, with the quoted value cut to 32 characters.
        assertEquals(CommandTemplate.Rendered.Refused("\"@${"x".repeat(31)}\" isn't a valid Minecraft name"),
            render("ban {player}", values.copy(player = "@" + "x".repeat(40))))
        // The dot prefix passes because it is in the allowed prefixes.
        assertEquals(ok("ban .Steve"), render("ban {player}", values.copy(player = ".Steve"), setOf('.')))
        // An invalid player name does not matter when the template has no {player}.
        assertEquals(ok("note 7"), render("note {report}", values.copy(player = "@a")))
        // Report number zero is accepted; negatives are refused.
        assertEquals(ok("note 0"), render("note {report}", values.copy(report = 0)))
        assertEquals(CommandTemplate.Rendered.Refused("invalid report number"), render("note {report}", values.copy(report = -1)))
        // A reason that escapes to nothing falls back to the given default.
        assertEquals(ok("warn fallback"), render("warn {reason}", values.copy(reason = " @@ ")))
        // A 300 character reason is cut to MAX_REASON, and the staff name below is cut to
        // MAX_SHORT.
        assertEquals(ok("warn " + "a".repeat(CommandTemplate.MAX_REASON)), render("warn {reason}", values.copy(reason = "a".repeat(300))))
        assertEquals(ok("warn " + "b".repeat(CommandTemplate.MAX_SHORT)), render("warn {staff}", values.copy(staff = "b".repeat(60))))
    }
}
