/*
 * Checks that ActionsConfig.parse reports each bad name prefix and template at its own path and
 * keeps the rest. One test feeds a mix of good and bad entries, then compares the recorded
 * messages, in order, with the values that survive. The other checks the cap on how many templates
 * are kept.
 */
package dev.brimedor.koban.config

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ActionsConfigTest {
    /**
     * Collects every problem that parse reports. JUnit makes a fresh test instance per test, so no
     * messages carry over between tests.
     */
    private val sink = mutableListOf<ConfigError>()

    @Test
    fun `bad prefixes and templates are dropped one by one`() {
        val actions = ActionsConfig.parse(
            yamlNode(
                """
                allowed-name-prefixes: [".", "@", "ab", "*", "."]
                templates:
                  Bad: {command: "ban {player}"}
                  flat: "ban {player}"
                  nocmd: {label: x}
                  broken: {command: "{player} ban"}
                  ban: {command: "/ban {player} {reason}", label: "  ", emoji: " ", resolve: no}
                  warn: {command: "warn {player}", label: "${"l".repeat(120)}", description: " d ", emoji: " ! "}
                """, sink, "actions.yml",
            ),
        )
        assertEquals(
            listOf(
                "allowed-name-prefixes: \"@\" can't be a name prefix (one symbol such as . or *, not - / @ or a letter)",
                "allowed-name-prefixes: \"ab\" can't be a name prefix (one symbol such as . or *, not - / @ or a letter)",
                "templates.Bad: template keys may only use a-z, 0-9, _ and - (up to 32)",
                "templates.flat: expected a section",
                "templates.nocmd.command: missing required value",
                "templates.broken.command: it must start with the command name, not a placeholder",
            ),
            sink.pathMessages(),
        )
        // The repeated "." collapses into the set, and both rejected prefixes are absent.
        assertEquals(setOf('.', '*'), actions.allowedNamePrefixes)
        assertEquals("Breaking the server rules", actions.reasonFallback)
        val ban = actions["ban"]!!
        // The blank label falls back to the key "ban" and the blank emoji to null. `resolve: no`
        // reads as false, and the leading slash is dropped from the command.
        assertEquals(listOf("ban", null, false, "ban {player} {reason}"), listOf(ban.label, ban.emoji, ban.resolves, ban.template.toString()))
        val warn = actions["warn"]!!
        // The 120-character label is cut to 100, description and emoji are trimmed, and resolves
        // defaults to true.
        assertEquals(listOf(100, "d", "!", true), listOf(warn.label.length, warn.description, warn.emoji, warn.resolves))
        assertEquals(null, actions["Bad"])
    }

    @Test
    fun `only the first 25 templates are kept`() {
        // Keys t1 to t26 make 26 templates, one over the limit, so t26 is the one left out.
        val yaml = "templates:\n" + (1..26).joinToString("\n") { "  t$it: {command: 'kick {player}'}" }
        val actions = ActionsConfig.parse(yamlNode(yaml, sink, "actions.yml"))
        assertEquals(listOf("templates: at most 25 templates fit in Discord's menu, found 26"), sink.pathMessages())
        assertEquals(25, actions.templates.size)
        assertEquals(null, actions["t26"])
    }
}
