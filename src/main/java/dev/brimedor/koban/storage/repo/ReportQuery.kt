/*
 * Describes a report listing: the statuses to include, optional filters that stay null when
 * unused, a sort order, and paging of 45 rows from offset 0 by default.
 */
package dev.brimedor.koban.storage.repo

import dev.brimedor.koban.domain.report.ReportStatus
import java.util.UUID

/** Filters and paging for listing reports. */
data class ReportQuery(
    val statuses: Set<ReportStatus>,
    val category: String? = null,
    val reported: UUID? = null,
    val claimedBy: UUID? = null,
    val order: Order = Order.PRIORITY,
    val limit: Int = 45,
    val offset: Int = 0,
) {
    enum class Order { PRIORITY, RECENT }
}
