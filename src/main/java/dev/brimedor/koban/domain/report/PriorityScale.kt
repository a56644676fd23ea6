package dev.brimedor.koban.domain.report

/**
 * The tiers a report climbs through as evidence mounts, sorted by
 * [PriorityTier.minReporters].
 */
class PriorityScale(tiers: List<PriorityTier>) {

    /**
     * Sorted so that last() in of() returns the highest tier reached. With DEFAULT, 3 reporters
     * gives Raised.
     */
    val tiers: List<PriorityTier> = tiers.sortedBy { it.minReporters }

    init {
        require(this.tiers.isNotEmpty()) { "At least one priority tier is needed" }
        // This guarantees that of() always finds a tier. It clamps the count to at least 1, and
        // last() would throw if no tier matched.
        require(this.tiers.first().minReporters <= 1) { "The lowest tier must start at 1 reporter" }
    }

    /** The tier a [report] currently sits at. */
    fun of(report: Report): PriorityTier = of(report.reporterCount)

    /** The tier [reporters] reporters deserve — the highest one reached. */
    fun of(reporters: Int): PriorityTier =
        tiers.last { it.minReporters <= reporters.coerceAtLeast(1) }

    companion object {
        /** Normal → Raised → Urgent. */
        val DEFAULT = PriorityScale(
            listOf(
                PriorityTier("Normal", 1, 0xE8A5B4),
                PriorityTier("Raised", 2, 0xD9738C),
                PriorityTier("Urgent", 4, 0xB33A55),
            )
        )
    }
}
