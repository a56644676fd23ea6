package dev.brimedor.koban.discord

import dev.brimedor.koban.domain.report.ReportId

/**
 * Builds and parses the `customId`s Koban stamps on report buttons and modals.
 *
 * Every id has the form `koban:<kind>:<reportId>[:extra...]`: the prefix
 * `koban`, a `kind` naming the action, the report's id and any trailing parts.
 */
object Ids {
    const val PREFIX = "koban"
    const val CLAIM = "claim"
    const val RESOLVE = "resolve"
    const val DISMISS = "dismiss"
    const val REOPEN = "reopen"

    /** A button carrying a report's id; acting on it opens the punish picker. */
    const val PUNISH = "punish"

    /** The "yes, punish" button under the punish picker's reply. */
    const val PUNISH_CONFIRM = "punish-yes"

    /** The "cancel" button under the punish picker's reply. */
    const val PUNISH_CANCEL = "punish-no"

    const val MODAL_RESOLVE = "m-resolve"
    const val MODAL_DISMISS = "m-dismiss"

    const val FIELD_OUTCOME = "outcome"
    const val FIELD_NOTE = "note"

    /** Composes a stateless customId: `koban:<kind>:<reportId>[:extra...]`. */
    fun of(kind: String, id: ReportId, vararg extra: String): String =
        (listOf(PREFIX, kind, id.value.toString()) + extra).joinToString(":")

    /** A parsed click: the `kind`, the report id, and any trailing parts. */
    data class Parsed(val kind: String, val id: ReportId, val extra: List<String>)

    /**
     * Parses [raw] into a [Parsed], or `null` when it is not one of Koban's (wrong
     * prefix, too few parts, or an unparseable or non-positive id).
     */
    fun parse(raw: String): Parsed? {
        // Splits on every colon, so an extra part containing ':' comes back as several parts.
        val parts = raw.split(':')
        if (parts.size < 3 || parts[0] != PREFIX) return null
        // Zero, negative or non-numeric ids are rejected: "koban:claim:0" yields null.
        val id = parts[2].toLongOrNull()?.takeIf { it > 0 } ?: return null
        // "koban:punish-yes:42:ban" gives kind punish-yes, id 42, extra [ban]; with no trailing
        // parts extra is empty.
        return Parsed(parts[1], ReportId(id), parts.drop(3))
    }
}
