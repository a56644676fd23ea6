/*
 * Checks how a new report by one player is matched to existing reports, and the ordering used to
 * rank reports. decide keeps candidates that are active and last reported within the window, and
 * picks the one reported most recently. It answers AlreadyReported when the player is among that
 * report's reporters. REPORT_PRIORITY sorts by reporter count, age and id.
 */
package dev.brimedor.koban.domain.report

import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MergePolicyTest {
    private val now = Instant.parse("2025-01-01T12:10:00Z")
    private val reporter = UUID.randomUUID()
    private val other = UUID.randomUUID()

    /**
     * Builds a report with a fixed target; only a closed status gets a closure.
     */
    private fun report(id: Long, lastReported: Instant, status: ReportStatus = ReportStatus.OPEN, reporters: Int = 1, created: Instant = lastReported) =
        Report(
            ReportId(id), status, "spam", PlayerRef(UUID(0, 1), "Target"), "survival", null, reporters, created, lastReported, lastReported,
            null, if (status.isClosed) Closure(Outcome.NO_ACTION, null, "Console", lastReported) else null, null, false, 0,
        )

    @Test
    fun `decide merges into the latest active report inside the inclusive window`() {
        val policy = MergePolicy(Duration.ofMinutes(10))
        // Last reported exactly ten minutes ago, on the edge of the window; expired lies one
        // millisecond further out.
        val edge = report(1, now.minus(Duration.ofMinutes(10)))
        val expired = report(2, now.minus(Duration.ofMinutes(10)).minusMillis(1))
        val newer = report(3, now.minusSeconds(60))
        val closed = report(4, now, ReportStatus.DISMISSED)
        val twin = report(5, now.minusSeconds(60))
        // Reporter sets per report id; only twin was already reported by this reporter.
        val reporters = mapOf(1L to setOf(other), 3L to setOf(other), 5L to setOf(reporter))
        fun decide(vararg candidates: Report) =
            policy.decide(candidates.toList(), reporter, now) { reporters[it.id.value].orEmpty() }

        assertEquals(MergePolicy.Decision.CreateNew, decide())
        assertEquals(MergePolicy.Decision.MergeInto(edge), decide(edge))
        // Neither an expired nor a closed report can take the merge.
        assertEquals(MergePolicy.Decision.CreateNew, decide(expired, closed))
        // newer, reported 60 s ago, beats edge whatever the order.
        assertEquals(MergePolicy.Decision.MergeInto(newer), decide(edge, closed, newer, expired))
        // equal times: the first candidate wins, and only its reporters are checked
        assertEquals(MergePolicy.Decision.MergeInto(newer), decide(newer, twin))
        // With twin first it is picked, and its reporters include this reporter.
        assertEquals(MergePolicy.Decision.AlreadyReported(twin), decide(twin, newer))
    }

    @Test
    fun `report priority orders by reporters, then oldest, then id`() {
        val a = report(3, now, reporters = 2, created = now)
        val b = report(2, now, reporters = 2, created = now.minusSeconds(5))
        val c = report(1, now, reporters = 2, created = now)
        val d = report(0, now, reporters = 1, created = now.minusSeconds(50))
        // d has one reporter and goes last; among the three with two, b was created five seconds
        // earlier, then c beats a on the lower id.
        assertEquals(listOf(b, c, a, d), listOf(d, a, c, b).sortedWith(REPORT_PRIORITY))
    }
}
