/*
 * Defines the three list presets, each pairing a set of report statuses with a sort order and a
 * message key, and cycles through them in declaration order.
 */
package dev.brimedor.koban.menu

import dev.brimedor.koban.domain.report.ReportStatus
import dev.brimedor.koban.storage.repo.ReportQuery

/** The built-in list presets, cycled through with [next]. */
enum class ListView(
    val statuses: Set<ReportStatus>,
    val order: ReportQuery.Order,
    val messageKey: String,
) {
    OPEN(setOf(ReportStatus.OPEN), ReportQuery.Order.PRIORITY, "view.list-open"),
    CLAIMED(setOf(ReportStatus.CLAIMED), ReportQuery.Order.PRIORITY, "view.list-claimed"),
    CLOSED(ReportStatus.CLOSED, ReportQuery.Order.RECENT, "view.list-closed"),
    ;

    /**
     * Wraps around at the end: from CLOSED, ordinal 2, (2 + 1) % 3 gives 0, so the next preset is
     * OPEN again.
     */
    fun next(): ListView = entries[(ordinal + 1) % entries.size]
}
