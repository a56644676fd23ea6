package dev.brimedor.koban.domain.report

import java.time.Duration
import java.time.Instant
import java.util.UUID

/**
 * Decides whether a new report opens fresh, folds into an existing open report, or is
 * a duplicate from the same reporter.
 */
class MergePolicy(val window: Duration) {
    sealed interface Decision {
        data object CreateNew : Decision
        data class MergeInto(val report: Report) : Decision
        data class AlreadyReported(val report: Report) : Decision
    }

    /**
     * Considers candidates whose status is active and whose [Report.lastReportedAt] lies
     * within [window] of [now]. Among matches, merge into the most-recently reported.
     * A reporter already in the target's reporter set gets AlreadyReported; with no
     * match a new report is created.
     */
    fun decide(candidates: List<Report>, reporter: UUID, now: Instant, reportersOf: (Report) -> Set<UUID>): Decision {
        // Expiry is inclusive: with a 10-minute window, a report last reported at 12:00 still
        // matches at 12:10 but not at 12:10:01. Empty candidates give CreateNew, and on equal
        // times the first candidate wins.
        val target = candidates
            .filter { it.status.isActive && !it.lastReportedAt.plus(window).isBefore(now) }
            .maxByOrNull { it.lastReportedAt } ?: return Decision.CreateNew
        // Only the chosen target's reporters are checked, so a reporter found on another matching
        // report still gets MergeInto.
        return if (reportersOf(target).contains(reporter)) Decision.AlreadyReported(target) else Decision.MergeInto(target)
    }
}

/**
 * The default order of reports: most reporters first, then oldest, then by id.
 */
val REPORT_PRIORITY: Comparator<Report> =
    compareByDescending<Report> { it.reporterCount }
        .thenBy { it.createdAt }
        .thenBy { it.id.value }
