/*
 * Checks how ThreadContent words a report for its forum thread: the title, the tags, the embed
 * fields with their escaping and timestamps, the colour and the status line. The text function
 * turns status tag keys into capitalised names and renders any other key as the key followed by
 * key=value pairs, so expected strings show exactly which values each piece passed. The report and
 * reporter helpers build fixed data around report 42, the player Ste_ve and instant 1000.
 */
package dev.brimedor.koban.discord

import dev.brimedor.koban.domain.actor.StaffRef
import dev.brimedor.koban.domain.evidence.ChatLine
import dev.brimedor.koban.domain.evidence.EvidenceSnapshot
import dev.brimedor.koban.domain.evidence.NearbyPlayer
import dev.brimedor.koban.domain.evidence.PlayerState
import dev.brimedor.koban.domain.report.BlockPosition
import dev.brimedor.koban.domain.report.Claim
import dev.brimedor.koban.domain.report.Closure
import dev.brimedor.koban.domain.report.FeedbackState
import dev.brimedor.koban.domain.report.Outcome
import dev.brimedor.koban.domain.report.PlayerRef
import dev.brimedor.koban.domain.report.PriorityScale
import dev.brimedor.koban.domain.report.Report
import dev.brimedor.koban.domain.report.ReportId
import dev.brimedor.koban.domain.report.ReportStatus
import dev.brimedor.koban.domain.report.Reporter
import java.time.Instant
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ThreadContentTest {
    private val steve = PlayerRef(UUID(0, 1), "Ste_ve")
    private val at = Instant.ofEpochSecond(1_000)
    /**
     * Maps discord.tag-open to Open, and likewise for each status.
     */
    private val tagNames = ReportStatus.entries.associate { "discord.tag-${it.name.lowercase()}" to it.name.lowercase().replaceFirstChar(Char::uppercaseChar) }
    private val content = ThreadContent(
        text = { key, values -> tagNames[key] ?: (key + values.entries.joinToString("") { " ${it.key}=${it.value}" }) },
        categoryName = { it.replaceFirstChar(Char::uppercaseChar) },
        priority = PriorityScale.DEFAULT,
        avatar = { "https://heads/${it.reported.uuid}" },
    )

    private fun report(
        status: ReportStatus = ReportStatus.OPEN,
        count: Int = 1,
        category: String = "cheating",
        name: String = steve.name,
    ): Report {
        val staff = StaffRef("Ad_min", discord = 5)
        return Report(ReportId(42), status, category, steve.copy(name = name), "survival", BlockPosition("world", 1, 64, -3),
            count, at, at, at, if (status == ReportStatus.CLAIMED) Claim(staff, at) else null,
            if (status.isClosed) Closure(Outcome.ACTION_TAKEN, staff, staff.name, at) else null, null, true, 1)
    }

    /**
     * Each reporter gets its own UUID from second and files second seconds after at, so second 1
     * renders as <t:1001:R>.
     */
    private fun reporter(name: String, category: String, second: Long, details: String? = null) =
        Reporter(ReportId(42), PlayerRef(UUID(1, second), name), category, details, at.plusSeconds(second), FeedbackState.NONE)

    @Test
    fun `title names id, category, extra reporters and player, within 100 characters`() {
        assertEquals("#42 · Cheating · Ste_ve", content.title(report()))
        // Count 3 means two reporters beyond the first, shown as +2.
        assertEquals("#42 · Cheating +2 · Ste_ve", content.title(report(count = 3)))
        // A 40-character name is shortened to 31 characters and an ellipsis.
        assertEquals("#42 · Cheating · ${"n".repeat(31)}…", content.title(report(name = "n".repeat(40))))
        // Here the category is cut instead, the name is kept whole, and the title still ends at
        // exactly 100 characters.
        val long = content.title(report(category = "c".repeat(150)))
        assertEquals(100, long.length)
        assertTrue(long.endsWith("c… · Ste_ve"), long)
    }

    @Test
    fun `tags put the status first, then the categories by count, only those Discord has, at most five`() {
        val reporters = listOf(reporter("A", "spam", 1), reporter("B", "cheating", 2), reporter("C", "cheating", 3))
        // Tags are matched to Discord's names without regard to case and returned in Discord's
        // spelling: the claimed status first, then cheating with two reporters ahead of spam with
        // one; Open is available but is not the status.
        assertEquals(listOf("claimed", "CHEATING", "Spam"),
            content.tags(report(ReportStatus.CLAIMED), reporters, setOf("claimed", "CHEATING", "Spam", "Open")))
        // The status tag Open is not in the available set, so only the category tag remains.
        assertEquals(listOf("CHEATING"), content.tags(report(), reporters, setOf("CHEATING")))
        val many = (1..7L).map { reporter("P$it", "c$it", it) }
        // Seven categories with one reporter each: the status tag and the first four categories
        // are kept, five tags in all.
        assertEquals(listOf("Open", "C1", "C2", "C3", "C4"),
            content.tags(report(), many, (1..7).map { "C$it" }.toSet() + "Open"))
    }

    @Test
    fun `embed shows status, priority, where, reporters and pooled chat, escaped, within Discord's limits`() {
        val reporters = listOf(reporter("Bob_1", "cheating", 1, "fly *hack*"), reporter("Eve", "spam", 2))
        // ChatLine time is in milliseconds, so second 3 renders as <t:3:T>.
        fun chat(second: Long, who: PlayerRef, text: String) = ChatLine(second * 1000, who.uuid.toString(), who.name, text)
        val first = EvidenceSnapshot(capturedAt = 1, server = "survival", reported = PlayerState(steve.uuid.toString(), steve.name, false),
            chat = listOf(chat(5, steve, "hi"), chat(3, reporters[0].player, "stop")))
        // The second snapshot repeats the hi line at second 5; the pooled chat shows it once,
        // sorted by time, with the reported player's name in bold.
        val second = first.copy(chat = listOf(chat(5, steve, "hi"), chat(7, steve, "no")), nearby = listOf(NearbyPlayer("Eve", 4.0)))
        val spec = content.embed(report(count = 2), reporters, listOf(first, second), noteCount = 3)

        val fields = spec.fields.associate { it.name to it.value }
        assertEquals("discord.status-open", fields["discord.field-status"])
        // The DEFAULT scale at count 2 gives the Raised level.
        assertEquals("Raised · 2", fields["discord.field-priority"])
        assertEquals("survival · world 1, 64, -3", fields["discord.field-where"])
        assertEquals("▪ Cheating ×1\n▪ Spam ×1", fields["discord.field-categories"])
        // Names and details are escaped for markdown; Eve has no details, so no dash follows.
        assertEquals("**Bob\\_1** (Cheating) <t:1001:R> — fly \\*hack\\*\n**Eve** (Spam) <t:1002:R>", fields["discord.field-reporters"])
        assertEquals("discord.state-offline", fields["discord.field-player"])
        assertEquals("<t:3:T> Bob\\_1: stop\n<t:5:T> **Ste\\_ve**: hi\n<t:7:T> **Ste\\_ve**: no", fields["discord.field-chat"])
        assertEquals(null, fields["discord.field-nearby"], "nearby comes from the first snapshot only")
        assertEquals(0xD9738C, spec.color)
        assertEquals("discord.embed-footer notes=3 uuid=${steve.uuid}", spec.footer)
        assertEquals("https://heads/${steve.uuid}", spec.thumbnail)

        assertEquals(0xA8C8A0, content.color(report(ReportStatus.RESOLVED, count = 5)))
        // A closed report's status line adds the outcome and the closing staff, escaped.
        assertEquals("discord.status-resolved outcome=discord.outcome-action staff=Ad\\_min", content.status(report(ReportStatus.RESOLVED)))

        // Six full fields pass Discord's 6000-character embed total and must be shrunk back under it.
        val crowd = (1..60L).map { reporter("Player$it", "category$it", it, "x".repeat(40)) }
        val big = EvidenceSnapshot(capturedAt = 1, server = "s", reported = PlayerState("u", "n", true, clientBrand = "b".repeat(2000)),
            nearby = (1..200).map { NearbyPlayer("Near$it", 1.0) },
            chat = (1..100L).map { chat(it, steve, "y".repeat(30)) }, commands = (1..100L).map { chat(it, steve, "/z".repeat(15)) })
        // 60 reporters, 200 nearby players and 100 chat and 100 command lines overfill the embed;
        // the result keeps 9 fields, each at most 1024 characters, within a 6000 total.
        val fitted = content.embed(report(count = 60), crowd, listOf(big), 0)
        assertTrue(fitted.length <= 6000, "${fitted.length}")
        assertEquals(9, fitted.fields.size)
        assertTrue(fitted.fields.all { it.value.length <= 1024 })
    }
}
