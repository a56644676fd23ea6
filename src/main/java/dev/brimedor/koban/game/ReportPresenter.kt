/*
 * Turns a report and its collected evidence into named placeholder bindings for the messenger's
 * templates. `summary` builds the flat columns for one report. `details` returns those columns
 * followed by multi-line blocks for categories, reporters, chat, commands, nearby players, notes
 * and the reported player's state. Most blocks are built one message line at a time and then
 * merged by `lines`. Freeform text is split by `Wrap.lines` using a fixed width and line cap. Ages
 * are measured against the core clock, and clock times are formatted in the system zone.
 */
package dev.brimedor.koban.game

import dev.brimedor.koban.KobanCore
import dev.brimedor.koban.domain.evidence.ChatLine
import dev.brimedor.koban.domain.evidence.PlayerState
import dev.brimedor.koban.domain.report.Outcome
import dev.brimedor.koban.domain.report.Report
import dev.brimedor.koban.domain.report.ReportStatus
import dev.brimedor.koban.domain.report.Wrap
import dev.brimedor.koban.domain.report.categoryCounts
import dev.brimedor.koban.domain.time.DurationText
import dev.brimedor.koban.libs.kyori.adventure.text.Component
import dev.brimedor.koban.libs.kyori.adventure.text.JoinConfiguration
import dev.brimedor.koban.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import dev.brimedor.koban.platform.Messenger
import dev.brimedor.koban.service.ReportDetails
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Builds the placeholder bindings for report-facing messages: the summary columns and
 * the detailed view blocks. It assembles data and hands it to [Messenger].
 */
class ReportPresenter(private val core: KobanCore) {

    /**
     * A getter, so `core.messenger` is read again on every access rather than captured once at
     * construction.
     */
    private val messenger get() = core.messenger
    // Freeform text is wrapped at this width, to at most this many lines.
    private companion object {
        const val WRAP = 40
        const val MAX_WRAPPED = 4
        /**
         * Number of newest notes rendered in the detailed view.
         */
        const val MAX_NOTES = 5
        /**
         * The zone is required because formatting a bare `Instant` with a pattern has no fields to
         * read without one; the system default is fixed when the companion initialises.
         */
        val TIME: DateTimeFormatter =
            DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault())
    }
    /** The status as a rich component; a claimed report names the claiming staff member. */
    fun status(report: Report): Component = when (report.status) {
        ReportStatus.OPEN -> messenger.component("status.open")
        // A claimed report whose claim or claimer name is missing shows "?".
        ReportStatus.CLAIMED -> messenger.component(
            "status.claimed", Messenger.tag("staff", report.claim?.by?.name ?: "?"),
        )
        // The outcome text is empty when the report has no closure.
        ReportStatus.RESOLVED -> messenger.component(
            "status.resolved", Messenger.tag("outcome", outcome(report)),
        )
        ReportStatus.DISMISSED -> messenger.component("status.dismissed")
    }

    /** A closed report's outcome as plain text, or an empty string when there is none. */
    fun outcome(report: Report): String = when (report.closure?.outcome) {
        // Null here when the report has no closure.
        null -> ""
        Outcome.ACTION_TAKEN -> messenger.plain("outcome.action-taken")
        Outcome.NO_ACTION -> messenger.plain("outcome.no-action")
    }

    /** Time elapsed since a moment, in short form. */
    fun age(at: Instant): String = DurationText.short(Duration.between(at, core.clock.instant()))

    /** A moment as local 24-hour "14:32:07". */
    fun time(at: Instant): String = TIME.format(at)

    /** The summary columns of a report. */
    fun summary(report: Report): List<TagResolver> {
        // The priority tier comes from configuration for this report; only its name is shown.
        val tier = core.config.core.priority.of(report)
        // `extra` counts reporters beyond the first, so 3 reporters give "+2" and a single
        // reporter gives an empty string. Location, claimed-by and closed-by fall back to message
        // text when absent.
        return listOf(
            Messenger.tag("id", report.id),
            Messenger.tag("player", report.reported.name),
            Messenger.component("status", status(report)),
            Messenger.tag("category", core.config.reasons.displayName(report.category)),
            Messenger.tag("reporters", report.reporterCount),
            Messenger.tag("extra", if (report.reporterCount > 1) "+${report.reporterCount - 1}" else ""),
            Messenger.tag("priority", tier.name),
            Messenger.tag("age", age(report.createdAt)),
            Messenger.tag("last", age(report.lastReportedAt)),
            Messenger.tag("created", time(report.createdAt)),
            Messenger.tag("server", report.server),
            Messenger.tag("location", report.location?.toString() ?: messenger.plain("view.unknown")),
            Messenger.tag("claimed-by", report.claim?.by?.name ?: messenger.plain("view.nobody")),
            Messenger.tag("outcome", outcome(report)),
            Messenger.tag("closed-by", report.closure?.byName ?: messenger.plain("view.nobody")),
        )
    }

    /** The detailed view columns: the summary plus each block. */
    fun details(details: ReportDetails): List<TagResolver> {
        val reason = core.config.reasons
        // Each category and count pair from `categoryCounts` becomes one rendered line.
        val categories = categoryCounts(details.reporters).map { (category, count) ->
            messenger.component(
                "view.category-line",
                Messenger.tag("category", reason.displayName(category)),
                Messenger.tag("count", count),
            )
        }
        // Each reporter gives a header line followed by its wrapped details text, up to
        // `MAX_WRAPPED` lines; a reporter without details gives only the header.
        val reporters = details.reporters.flatMap { reporter ->
            listOf(
                messenger.component(
                    "view.reporter-line",
                    Messenger.tag("reporter", reporter.player.name),
                    Messenger.tag("category", reason.displayName(reporter.category)),
                    Messenger.tag("age", age(reporter.reportedAt)),
                ),
            ) + (reporter.details?.let { wrapped("view.details-line", it) }.orEmpty())
        }
        // Chat and commands draw on every snapshot, but nearby, state and tps read only the first
        // one. Chat keeps the newest `chatLines * 2` entries after sorting, so a setting of 20
        // keeps 40 messages. Each message may then expand into several wrapped lines.
        val snapshots = details.evidence
        // Several snapshots can hold the same lines, so duplicates are dropped.
        val chat =
            snapshots.flatMap { it.chat }
                .distinctBy { Triple(it.at, it.uuid, it.text) }
                .sortedBy { it.at }
                .takeLast(core.config.core.evidence.chatLines * 2)
                .flatMap { chatLine(it, details.report.reported.uuid.toString()) }
        // Commands are de-duplicated on time and text only, with no sender in the key, and are not
        // capped. `at` is epoch milliseconds.
        val commands =
            snapshots.flatMap { it.commands }
                .distinctBy { it.at to it.text }
                .sortedBy { it.at }
                .map {
                    messenger.component(
                        "view.command-line",
                        Messenger.tag("time", time(Instant.ofEpochMilli(it.at))),
                        Messenger.tag("text", it.text),
                    )
                }
        // With no snapshots the list is empty, and `lines` then renders "view.none".
        val nearby =
            snapshots.firstOrNull()?.nearby.orEmpty().map {
                messenger.component(
                    "view.nearby-line", Messenger.tag("name", it.name), Messenger.tag("distance", it.distance),
                )
            }
        // Only the newest notes are shown; `note-count` carries the full count.
        val notes =
            details.notes.takeLast(MAX_NOTES).flatMap {
                // Each note renders a header with author, age and lowercased source name, followed
                // by its body wrapped like reporter details.
                listOf(
                    messenger.component(
                        "view.note-line",
                        Messenger.tag("author", it.authorName),
                        Messenger.tag("age", age(it.createdAt)),
                        Messenger.tag("source", it.source.name.lowercase()),
                    ),
                ) + wrapped("view.details-line", it.body)
            }
        // Null when there are no snapshots; the "state" placeholder then falls back to
        // "view.none".
        val state = snapshots.firstOrNull()?.reported
        // The detail blocks come after the summary columns, so the detailed view also carries
        // every summary placeholder. tps shows "?" without a snapshot, and note-count is the full
        // note total before the `MAX_NOTES` cut.
        return summary(details.report) +
            listOf(
                Messenger.component("categories", lines(categories)),
                Messenger.component("reporter-list", lines(reporters)),
                Messenger.component("chat", lines(chat)),
                Messenger.component("commands", lines(commands)),
                Messenger.component("nearby", lines(nearby)),
                Messenger.component("notes", lines(notes)),
                Messenger.component(
                    "state", state?.let(::state) ?: messenger.component("view.none"),
                ),
                Messenger.tag("tps", snapshots.firstOrNull()?.tps?.toString() ?: "?"),
                Messenger.tag("note-count", details.notes.size),
            )
    }

    // The reported player's state at snapshot time, or a short line when offline.
    private fun state(p: PlayerState): Component? =
        if (!p.online) {
            // An offline player gets a fixed line without any of the state fields.
            messenger.component("view.state-offline")
        } else {
            // Each field missing from the snapshot is shown as "?"; the game mode is lowercased.
            messenger.component(
                "view.state",
                Messenger.tag("gamemode", p.gameMode?.lowercase() ?: "?"),
                Messenger.tag("health", p.health ?: "?"),
                Messenger.tag("ping", p.ping ?: "?"),
                Messenger.tag("brand", p.clientBrand ?: "?"),
                Messenger.tag("world", p.world ?: "?"),
            )
        }

    /**
     * One chat line as a component, plus wrapped continuation lines when the message is
     * long. Lines from the reported player use their own message key.
     */
    private fun chatLine(line: ChatLine, reportedUuid: String): List<Component> {
        // The sender's uuid is compared as a string against the reported player's uuid, which
        // `details` passes in already converted to a string.
        val key =
            if (line.uuid == reportedUuid) "view.chat-line-reported" else "view.chat-line"
        // `parts` holds at most `MAX_WRAPPED` lines of about `WRAP` characters each.
        val parts = Wrap.lines(line.text, WRAP, MAX_WRAPPED)
        // The head carries the first part; if wrapping yields no parts, the text is an empty
        // string rather than an error.
        val head =
            messenger.component(
                key,
                Messenger.tag("time", time(Instant.ofEpochMilli(line.at))),
                Messenger.tag("name", line.name),
                Messenger.tag("text", parts.firstOrNull().orEmpty()),
            )
        // The remaining parts become continuation lines, so one message yields at most
        // `MAX_WRAPPED` components in total.
        return listOf(head) +
            parts.drop(1).map { messenger.component("view.wrap-line", Messenger.tag("text", it)) }
    }

    /** Freeform text as wrapped component lines. */
    private fun wrapped(key: String, text: String): List<Component> =
        Wrap.lines(text, WRAP, MAX_WRAPPED)
            .map { messenger.component(key, Messenger.tag("text", it)) }

    /**
     * Joins the lines with newlines into one component; an empty block renders "view.none" so the
     * placeholder never comes out blank.
     */
    private fun lines(items: List<Component>): Component =
        if (items.isEmpty()) {
            messenger.component("view.none")
        } else {
            Component.join(JoinConfiguration.newlines(), items)
        }
}
