package dev.brimedor.koban.domain.report

import java.time.Instant

/**
 * One moderation case: reports against a player, worked by the team until
 * someone closes it.
 *
 * This type can only describe cases that make sense — a closed report always
 * carries a closure, an open one never does.
 */
data class Report(
    val id: ReportId,
    val status: ReportStatus,
    val category: String,
    val reported: PlayerRef,
    val server: String,
    val location: BlockPosition?,
    val reporterCount: Int,
    val createdAt: Instant,
    val lastReportedAt: Instant,
    val updatedAt: Instant,
    val claim: Claim?,
    val closure: Closure?,
    val discord: DiscordRef?,
    /** True when the Discord side needs a refresh. */
    val discordDirty: Boolean,
    val version: Int,
) {
    /**
     * These checks also run on copy(). A status change must set or clear claim and closure in the
     * same call, or it throws.
     */
    init {
        require(reporterCount >= 1) { "A report has at least one reporter" }
        // Fails both ways: CLAIMED without a claim, or a claim on any other status.
        require((status == ReportStatus.CLAIMED) == (claim != null)) {
            "Only claimed reports carry a claim ($status)"
        }
        require(status.isClosed == (closure != null)) {
            "Only closed reports carry a closure ($status)"
        }
    }
}

/**
 * Counts reporters per category, most frequent first; ties go to the category that was reported earliest.
 */
fun categoryCounts(reporters: List<Reporter>): List<Pair<String, Int>> {
    val firstSeen = hashMapOf<String, Instant>()
    val counts = LinkedHashMap<String, Int>()
    // Sorting by report time makes putIfAbsent keep each category's earliest time.
    for (reporter in reporters.sortedBy { it.reportedAt }) {
        firstSeen.putIfAbsent(reporter.category, reporter.reportedAt)
        counts.merge(reporter.category, 1, Int::plus)
    }
    // Higher count first; equal counts fall back to earliest report, e.g. A,B,A gives A=2, B=1.
    return counts.entries
        .sortedWith { a, b ->
            b.value.compareTo(a.value).takeIf { it != 0 }
                ?: compareValues(firstSeen.getValue(a.key), firstSeen.getValue(b.key))
        }
        .map { it.key to it.value }
}
