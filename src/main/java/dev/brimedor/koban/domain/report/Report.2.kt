package dev.brimedor.koban.domain.report

/**
 * Counts reporters per category, most frequent first; ties go to the category that was reported earliest.
 */
fun categoryCounts(reporters: List<Reporter>): List<Pair<String, Int>> {
    val firstSeen = hashMapOf<String, Comparable<*>>()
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
