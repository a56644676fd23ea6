/*
 * Tests CoreSettings.parse on config.yml. Each bad value is reported at its path and then replaced
 * by a default, clamped, or kept as written. A priority section without problems replaces the
 * default scale. The assertions pin down both the message text and the resulting setting.
 */
package dev.brimedor.koban.config

import dev.brimedor.koban.domain.report.PriorityScale
import java.time.Duration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CoreSettingsTest {
    private val sink = mutableListOf<ConfigError>()

    @Test
    fun `bad values are located, then replaced, clamped or kept as documented`() {
        val settings = CoreSettings.parse(
            yamlNode(
                """
                server-name: "bad/name"
                reports:
                  cooldown: 2d
                  max-open-per-reporter: -1
                evidence:
                  chat: {buffer-size: 5, lines: 8}
                  commands:
                    never-record: [vault, "my cmd", " "]
                notifications:
                  alert-sound: "Not A Sound!"
                priority:
                  low: {reporters: 1, color: "#zzzzzz"}
                  high: {reporters: 3, color: "#ff0000"}
                  odd: 5
                """, sink,
            ),
        )
        // The low tier is dropped for its colour, which leaves high at 3 as the lowest tier, so no
        // tier starts at 1. odd: 5 gets its own message because it isn't a section.
        assertEquals(
            listOf(
                "server-name: expected 1-32 letters, digits, spaces, dots, dashes or underscores, got \"bad/name\"",
                "reports.cooldown: must be between 0s and 1d, got 2d",
                "reports.max-open-per-reporter: expected a whole number between 0 and 1000, got -1",
                "evidence.chat.lines: can't be more than buffer-size (5): only 5 lines are kept",
                "evidence.commands.never-record: \"my cmd\" isn't a command label (expected e.g. vault or myplugin:secret)",
                "evidence.commands.never-record: \" \" isn't a command label (expected e.g. vault or myplugin:secret)",
                "notifications.alert-sound: expected a sound key such as block.note_block.chime, got \"Not A Sound!\"",
                "priority.low.color: expected a hex colour like #e8a5b4",
                "priority.odd: expected a section with reporters and color",
                "priority: one tier must start at reporters: 1",
            ),
            sink.pathMessages(),
        )
        // "bad/name" is rejected, so the name falls back to survival.
        assertEquals("survival", settings.serverName)
        // The 2d cooldown is over the 1d cap and reverts to 60 seconds, not to the cap.
        assertEquals(Duration.ofSeconds(60), settings.reports.antiAbuse.cooldown)
        // -1 is below 0..1000 and is raised to 0.
        assertEquals(0, settings.reports.antiAbuse.maxOpenPerReporter)
        assertEquals(8, settings.evidence.chatLines)
        // vault is still blocked even though its siblings were rejected, so never-record drops
        // invalid entries one at a time.
        assertEquals(false, settings.evidence.redactor.mayRecord("/vault"))
        // An unknown sound key is reported but kept as written.
        assertEquals("Not A Sound!", settings.notifications.alertSound)
        // Any problem in the priority section leaves the default scale in place.
        assertEquals(PriorityScale.DEFAULT, settings.priority)
    }

    @Test
    fun `server names are trimmed and held to 1-32 characters`() {
        // Trimming happens before the length check, so " Lobby 1 " passes. Thirty-three x's and a
        // blank name both fall back to survival and add one error each, which gives the two
        // counted below.
        val names = mapOf(" Lobby 1 " to "Lobby 1", "\u00dcber_2.a-b" to "\u00dcber_2.a-b", "x".repeat(32) to "x".repeat(32), "x".repeat(33) to "survival", "  " to "survival")
        for ((raw, expected) in names) assertEquals(expected, CoreSettings.parse(yamlNode("server-name: \"$raw\"", sink)).serverName, raw)
        assertEquals(2, sink.size)
    }

    @Test
    fun `a usable priority section replaces the default and a blank sound means none`() {
        val settings = CoreSettings.parse(
            yamlNode(
                """
                notifications: {alert-sound: " "}
                priority:
                  a: {name: Low, reporters: 1, color: "#000001"}
                  b: {reporters: 5, color: "ffffff"}
                """, sink,
            ),
        )
        assertEquals(emptyList<String>(), sink.pathMessages())
        // A blank sound becomes null, meaning no sound, and adds no message.
        assertEquals(null, settings.notifications.alertSound)
        // A tier without a name takes its key, and a colour parses as hex with or without #, so
        // ffffff is 0xffffff.
        assertEquals(listOf("Low" to 1, "b" to 0xffffff), settings.priority.tiers.map { it.name to it.color })
        // Five reporters reach tier b, whose threshold is 5.
        assertEquals("b", settings.priority.of(5).name)
    }
}
