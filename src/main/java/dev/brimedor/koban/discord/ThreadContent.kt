package dev.brimedor.koban.discord

import dev.brimedor.koban.domain.evidence.EvidenceSnapshot
import dev.brimedor.koban.domain.report.Outcome
import dev.brimedor.koban.domain.report.PriorityScale
import dev.brimedor.koban.domain.report.Report
import dev.brimedor.koban.domain.report.ReportStatus
import dev.brimedor.koban.domain.report.Reporter
import dev.brimedor.koban.domain.report.categoryCounts

/**
 * Formats a report into the forum thread: tag set, title, and the embed.
 *
 * The embed carries **status**, priority, the who/where, the per-category
 * summary, **every** reporter's note, and the consolidated evidence. Tags mirror
 * the status plus one per report category. Player-supplied text is escaped before
 * it goes into the embed.
 */
class ThreadContent(
    private val text: (String, Map<String, String>) -> String,
    private val categoryName: (String) -> String,
    private val priority: PriorityScale,
    private val avatar: (Report) -> String,
) {
    /** `#<id> · <category> [+more] · <name>`, cut to 100 characters. */
    fun title(report: Report): String {
        val extra = if (report.reporterCount > 1) " +${report.reporterCount - 1}" else ""
        val prefix = "${report.id} · "
        // The category only gets the room left over by the id, the extra count and the name.
        val suffix = " · ${DiscordText.cut(report.reported.name, MAX_NAME)}"
        // Worked example: id 42 gives the prefix "#42 · " (6 characters), the name Steve gives " ·
        // Steve" (8), and three reporters give " +2" (3), which leaves 83 characters for the
        // category.
        val room = DiscordLimits.THREAD_NAME - prefix.length - suffix.length - extra.length
        // Keeps at least one character of the category when the id, count and name use up all the
        // room; the final cut still holds the title to 100.
        val category = DiscordText.cut(categoryName(report.category), room.coerceAtLeast(1))
        return DiscordText.cut("$prefix$category$extra$suffix", DiscordLimits.THREAD_NAME)
    }

    /** Only the tags Discord *already has* (matched case-insensitively), at most five. */
    fun tags(report: Report, reporters: List<Reporter>, available: Set<String>): List<String> {
        // Keys are lowercased for matching, but the values keep Discord's own spelling, so the
        // returned tags are exactly the names Discord already has.
        val known = available.associateBy { it.lowercase() }
        // The status tag goes first so it survives the cut to five. distinct() runs after name
        // matching because two categories can resolve to the same tag.
        return (listOf(statusTag(report.status)) + categoryCounts(reporters).map { categoryName(it.first) })
            .mapNotNull { known[it.lowercase()] }
            .distinct()
            .take(DiscordLimits.FORUM_TAGS)
    }

    /** The tag display name for a [status], shared by [tags] and [allTagNames]. */
    fun statusTag(status: ReportStatus): String = text("discord.tag-${status.name.lowercase()}", emptyMap())

    /** Every tag a session owns: one per [ReportStatus] plus the live categories. */
    fun allTagNames(categories: List<String>): List<String> =
        ReportStatus.entries.map(::statusTag) + categories.map(categoryName)

    /** Embed colour: priority while OPEN or CLAIMED, fixed muted colours once RESOLVED or DISMISSED. */
    fun color(report: Report): Int = when (report.status) {
        // Only open and claimed reports take the priority colour; closed reports ignore priority.
        ReportStatus.OPEN, ReportStatus.CLAIMED -> priority.of(report).color
        ReportStatus.RESOLVED -> CLOSED_ACTION
        ReportStatus.DISMISSED -> CLOSED_NONE
    }

    /** The status line (CLAIMED names the staff member; RESOLVED names the outcome + closer; DISMISSED the closer). */
    fun status(report: Report): String = when (report.status) {
        ReportStatus.OPEN -> text("discord.status-open", emptyMap())
        ReportStatus.CLAIMED -> text(
            "discord.status-claimed",
            mapOf("staff" to DiscordText.escape(report.claim?.by?.name ?: "?")),
        )
        ReportStatus.RESOLVED -> text(
            "discord.status-resolved",
            mapOf(
                "outcome" to outcome(report.closure?.outcome),
                "staff" to DiscordText.escape(report.closure?.byName ?: "?"),
            ),
        )
        ReportStatus.DISMISSED -> text(
            "discord.status-dismissed",
            mapOf("staff" to DiscordText.escape(report.closure?.byName ?: "?")),
        )
    }

    /** A closure [Outcome] as a label; no outcome reads the same as NO_ACTION. */
    fun outcome(outcome: Outcome?): String = when (outcome) {
        Outcome.ACTION_TAKEN -> text("discord.outcome-action", emptyMap())
        null, Outcome.NO_ACTION -> text("discord.outcome-none", emptyMap())
    }

    /**
     * [status], the who/where, the per-category breakdown, **every** reporter's
     * note, and all the consolidated evidence. [evidence] may be empty; the
     * summary shows regardless.
     */
    fun embed(
        report: Report,
        reporters: List<Reporter>,
        evidence: List<EvidenceSnapshot>,
        noteCount: Int,
    ): EmbedSpec {
        val fields = mutableListOf<EmbedField>()
        val first = evidence.firstOrNull()

        addField(fields, "discord.field-status", status(report), inline = true)
        // Shows the priority name next to the reporter count, for example "High · 3".
        addField(fields, "discord.field-priority", "${priority.of(report).name} · ${report.reporterCount}", inline = true)
        val where = listOfNotNull(
            DiscordText.escape(report.server),
            report.location?.let { "${DiscordText.escape(it.world)} ${it.x}, ${it.y}, ${it.z}" },
        ).joinToString(" · ")
        addField(fields, "discord.field-where", where, inline = true)

        addField(
            fields,
            "discord.field-categories",
            categoryCounts(reporters).joinToString("\n") { (key, count) ->
                "▪ ${DiscordText.escape(categoryName(key))} ×$count"
            },
        )

        addField(
            fields,
            "discord.field-reporters",
            DiscordText.lastLines(
                reporters.map { r ->
                    val details = r.details?.let { " — ${DiscordText.escape(it)}" }.orEmpty()
                    "**${DiscordText.escape(r.player.name)}** (${DiscordText.escape(categoryName(r.category))}) <t:${r.reportedAt.epochSecond}:R>$details"
                },
                DiscordLimits.FIELD_VALUE,
            ),
        )

        // Player state comes from the first snapshot only. An offline player shows just the
        // offline text, with no game mode, health or ping.
        first?.reported?.let { p ->
            val state = if (!p.online) {
                text("discord.state-offline", emptyMap())
            } else {
                listOfNotNull(
                    p.gameMode?.lowercase(),
                    p.health?.let { "$it ♥" },
                    p.ping?.let { "${it}ms" },
                    p.clientBrand?.let(DiscordText::escape),
                    first.tps?.let { "TPS $it" },
                ).joinToString(" · ")
            }
            addField(fields, "discord.field-player", state)
        }

        // Pool every snapshot's chat, drop the identical copies, and show them in time order.
        val chat = evidence.flatMap { it.chat }.distinctBy { Triple(it.at, it.uuid, it.text) }.sortedBy { it.at }
        if (chat.isNotEmpty()) {
            val reported = report.reported.uuid.toString()
            addField(
                fields,
                "discord.field-chat",
                DiscordText.lastLines(
                    chat.map { l ->
                        val who = DiscordText.escape(l.name)
                        // The reported player's own lines are bolded, matched by UUID string
                        // rather than by display name.
                        val name = if (l.uuid == reported) "**$who**" else who
                        "<t:${l.at / 1000}:T> $name: ${DiscordText.escape(l.text)}"
                    },
                    DiscordLimits.FIELD_VALUE,
                ),
            )
        }

        // Same pooling for commands.
        val commands = evidence.flatMap { it.commands }.distinctBy { it.at to it.text }.sortedBy { it.at }
        if (commands.isNotEmpty()) {
            addField(
                fields,
                "discord.field-commands",
                DiscordText.lastLines(
                    commands.map { "<t:${it.at / 1000}:T> ${DiscordText.escape(it.text)}" },
                    DiscordLimits.FIELD_VALUE,
                ),
            )
        }

        // Nearby players also come only from the first snapshot. An empty list adds no field.
        first?.nearby?.takeIf { it.isNotEmpty() }?.let { near ->
            addField(
                fields,
                "discord.field-nearby",
                near.joinToString(", ") { "${DiscordText.escape(it.name)} (${it.distance}m)" },
            )
        }

        return fit(
            EmbedSpec(
                author = DiscordText.cut(text("discord.embed-author", mapOf("id" to report.id.toString())), 256),
                title = DiscordText.cut(report.reported.name, DiscordLimits.EMBED_TITLE),
                description = null,
                color = color(report),
                thumbnail = avatar(report),
                fields = fields.take(DiscordLimits.FIELDS),
                // Full UUID of the reported player.
                footer = text(
                    "discord.embed-footer",
                    mapOf("notes" to noteCount.toString(), "uuid" to report.reported.uuid.toString()),
                ),
                timestamp = report.createdAt,
            ),
        )
    }

    /** Back under Discord's 6000-char embed cap: halve the biggest value until it fits. */
    private fun fit(spec: EmbedSpec): EmbedSpec {
        var s = spec
        while (s.length > DiscordLimits.EMBED_TOTAL && s.fields.isNotEmpty()) {
            // Each pass halves only the current longest field value (a 1024-character value
            // becomes 512), so short fields keep their text while long ones shrink first. The
            // field count never changes here.
            val biggest = s.fields.withIndex().maxBy { it.value.value.length }
            val shrunk = biggest.value.copy(
                value = DiscordText.cut(biggest.value.value, biggest.value.value.length / 2),
            )
            s = s.copy(fields = s.fields.toMutableList().also { it[biggest.index] = shrunk })
        }
        return s
    }

    private fun addField(fields: MutableList<EmbedField>, key: String, value: String, inline: Boolean = false) {
        // Blank values add no field, so an empty category list or an all-null player state leaves
        // its heading out entirely.
        if (value.isBlank()) return
        fields += EmbedField(
            name = DiscordText.cut(text(key, emptyMap()), DiscordLimits.FIELD_NAME),
            value = DiscordText.cut(value, DiscordLimits.FIELD_VALUE),
            inline = inline,
        )
    }

    private companion object {
        /** Longest reported-player name kept in a thread title. */
        const val MAX_NAME = 32

        // Fixed colours for closed reports.
        const val CLOSED_ACTION = 0xA8C8A0 // resolved
        const val CLOSED_NONE = 0x8A7A80 // dismissed
    }
}
