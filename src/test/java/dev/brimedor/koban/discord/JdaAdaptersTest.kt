/*
 * Checks how JdaAdapters turns reports and embed specs into JDA components and messages. Rows hold
 * the buttons that suit the report's status plus a select of punish actions, while create, edit
 * and plain messages allow no mentions. The resolve and dismiss modals carry the report id in
 * their ids. The text function given to JdaAdapters strips discord., so labels and titles equal
 * their keys.
 */
package dev.brimedor.koban.discord

import dev.brimedor.koban.config.ActionTemplate
import dev.brimedor.koban.domain.action.CommandTemplate
import dev.brimedor.koban.domain.actor.StaffRef
import dev.brimedor.koban.domain.report.Claim
import dev.brimedor.koban.domain.report.Closure
import dev.brimedor.koban.domain.report.Outcome
import dev.brimedor.koban.domain.report.PlayerRef
import dev.brimedor.koban.domain.report.Report
import dev.brimedor.koban.domain.report.ReportId
import dev.brimedor.koban.domain.report.ReportStatus
import java.time.Instant
import java.util.UUID
import net.dv8tion.jda.api.components.actionrow.ActionRow
import net.dv8tion.jda.api.components.label.Label
import net.dv8tion.jda.api.components.selections.StringSelectMenu
import net.dv8tion.jda.api.components.textinput.TextInput
import net.dv8tion.jda.api.modals.Modal
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JdaAdaptersTest {
    private val adapters = JdaAdapters { key -> key.removePrefix("discord.") }
    private val at = Instant.ofEpochSecond(1_000)
    private val staff = StaffRef("Mod", discord = 5)

    /**
     * A claim is set only for CLAIMED, and a closure only for closed statuses.
     */
    private fun report(status: ReportStatus) = Report(ReportId(7), status, "spam", PlayerRef(UUID(0, 1), "Steve"), "s", null, 1,
        at, at, at, if (status == ReportStatus.CLAIMED) Claim(staff, at) else null,
        if (status.isClosed) Closure(Outcome.NO_ACTION, staff, "Mod", at) else null, null, false, 1)

    /**
     * The label is the key in upper case, and each action's command is key <player>.
     */
    private fun action(key: String, description: String, emoji: String?) =
        ActionTemplate(key, key.uppercase(), description, emoji, (CommandTemplate.parse("$key <player>") as CommandTemplate.Parsed.Ok).template, true)

    private fun List<ActionRow>.ids() = map { row -> row.actionComponents.map { it.customId } }

    @Test
    fun `buttons follow the report's state and the punish menu lists the configured actions`() {
        // ban has an empty description and an emoji text that does not parse, and both come back
        // as null; kick keeps its description and emoji.
        val actions = listOf(action("ban", "", "U+zz"), action("kick", "Kick them", "\uD83D\uDD28"))
        val open = adapters.rows(report(ReportStatus.OPEN), actions)
        // An open report gets the claim, resolve and dismiss buttons in one row and the punish
        // select in a second, every id ending in report id 7.
        assertEquals(listOf(listOf("koban:claim:7", "koban:resolve:7", "koban:dismiss:7"), listOf("koban:punish:7")), open.ids())
        assertEquals(listOf("button-claim", "button-resolve", "button-dismiss"), open[0].buttons.map { it.label })
        val options = (open[1].components.single() as StringSelectMenu).options
        assertEquals(listOf("ban", "kick"), options.map { it.value })
        assertEquals(listOf(null, "Kick them"), options.map { it.description })
        assertEquals(listOf(null, "\uD83D\uDD28"), options.map { it.emoji?.formatted })

        // A claimed report relabels the claim button as a toggle.
        assertEquals("button-claim-toggle", adapters.rows(report(ReportStatus.CLAIMED), actions)[0].buttons[0].label)
        // With no actions the punish row is left out.
        assertEquals(listOf(listOf("koban:claim:7", "koban:resolve:7", "koban:dismiss:7")), adapters.rows(report(ReportStatus.OPEN), emptyList()).ids())
        // Closed reports offer only reopen.
        for (closed in listOf(ReportStatus.RESOLVED, ReportStatus.DISMISSED)) {
            assertEquals(listOf(listOf("koban:reopen:7")), adapters.rows(report(closed), actions).ids())
        }
    }

    @Test
    fun `messages carry the embed and never mention anyone, plain lines cut to Discord's 2000`() {
        // Per the assertions below, the first text becomes the embed's author name and the second
        // its title.
        val spec = EmbedSpec("Report #7", "Steve", null, 0x123456, "https://heads/1", listOf(EmbedField("Status", "Open", true)), "footer", at)
        val created = adapters.create(spec, emptyList())
        val embed = created.embeds.single()
        assertEquals(listOf("Report #7", "Steve", "footer", "https://heads/1", "Status: Open"),
            listOf(embed.author?.name, embed.title, embed.footer?.text, embed.thumbnail?.url, embed.fields.single().let { "${it.name}: ${it.value}" }))
        assertEquals(listOf(0x123456, at), listOf(embed.colorRaw, embed.timestamp?.toInstant()))
        val plain = adapters.plain("x".repeat(2500))
        // 2500 characters are cut to Discord's 2000-character message limit.
        assertEquals(2000, plain.content.length)
        assertTrue(listOf(created, plain).all { it.allowedMentions.isEmpty() } && adapters.edit(spec, emptyList()).allowedMentions.isEmpty())
    }

    @Test
    fun `resolve and dismiss modals carry the report id, an outcome choice and an optional note`() {
        // After {id} is filled the title is 48 characters; it is cut to 44 plus the ellipsis, 45
        // in all.
        val long = JdaAdapters { key -> if (key.endsWith("title")) "A rather long title for report {id} that goes on" else key }
        val resolve = long.resolveModal(ReportId(1234))
        assertEquals("koban:m-resolve:1234", resolve.id)
        assertEquals("A rather long title for report 1234 that goe…", resolve.title)
        val (outcome, note) = resolve.components.map { it as Label }
        val select = outcome.child as StringSelectMenu
        assertEquals("outcome", select.customId)
        // action is preselected, and exactly one value must be chosen.
        assertEquals(listOf("action" to true, "none" to false), select.options.map { it.value to it.isDefault })
        assertEquals(1 to 1, select.minValues to select.maxValues)
        assertNote(note)

        val dismiss: Modal = adapters.dismissModal(ReportId(9))
        assertEquals("koban:m-dismiss:9", dismiss.id)
        assertEquals("modal-dismiss-title", dismiss.title)
        assertNote(dismiss.components.single() as Label)
    }

    /**
     * The note is optional and capped at 1000 characters.
     */
    private fun assertNote(label: Label) {
        val input = label.child as TextInput
        assertEquals(listOf("note", "false", "1000"), listOf(input.customId, input.isRequired.toString(), input.maxLength.toString()))
    }
}
