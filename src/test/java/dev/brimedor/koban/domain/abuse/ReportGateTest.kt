/*
 * Exercises ReportGate, built over a CooldownTracker with a mocked clock. precheck refuses self
 * reports and reports made inside the cooldown. limitApplies and checkOpenLimit decide whether,
 * and how, a reporter's count of open reports is capped. The last boolean passed to precheck and
 * limitApplies is the bypass.
 */
package dev.brimedor.koban.domain.abuse

import io.mockk.every
import io.mockk.mockk
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ReportGateTest {
    private var now = Instant.parse("2025-01-01T10:00:00Z")
    private val gate = ReportGate(CooldownTracker(mockk<Clock> { every { instant() } answers { now } }))
    private val reporter = UUID.randomUUID()
    private val target = UUID.randomUUID()

    @Test
    fun `precheck refuses self reports before the cooldown and honours the bypass`() {
        // A 60 second cooldown and at most three open reports per reporter.
        val settings = AntiAbuseSettings(Duration.ofSeconds(60), 3)
        assertEquals(GateResult.Allowed, gate.precheck(reporter, target, settings, false))
        // Recording an accepted report starts the reporter's cooldown.
        gate.recordAccepted(reporter)
        now = now.plusSeconds(20)
        // A self report is refused even with the bypass.
        assertEquals(GateResult.SelfReport, gate.precheck(reporter, reporter, settings, true))
        // 20 of 60 seconds have passed, so 40 remain.
        assertEquals(GateResult.OnCooldown(Duration.ofSeconds(40)), gate.precheck(reporter, target, settings, false))
        assertEquals(GateResult.Allowed, gate.precheck(reporter, target, settings, true))
        // A zero cooldown does not block.
        assertEquals(GateResult.Allowed, gate.precheck(reporter, target, settings.copy(cooldown = Duration.ZERO), false))
        now = now.plusSeconds(40)
        // At exactly 60 seconds the cooldown is over.
        assertEquals(GateResult.Allowed, gate.precheck(reporter, target, settings, false))
    }

    @Test
    fun `the open limit refuses at the ceiling and is off at zero or with the bypass`() {
        val three = AntiAbuseSettings(Duration.ZERO, 3)
        val off = AntiAbuseSettings(Duration.ZERO, 0)
        // The limit applies only with a positive ceiling and no bypass; zero and negative ceilings
        // turn it off.
        assertEquals(listOf(true, false, false, false), listOf(
            gate.limitApplies(three, false), gate.limitApplies(three, true),
            gate.limitApplies(off, false), gate.limitApplies(three.copy(maxOpenPerReporter = -1), false),
        ))
        assertEquals(GateResult.Allowed, gate.checkOpenLimit(2, three))
        // A count equal to the ceiling is already refused, and the result carries the ceiling, not
        // the count.
        assertEquals(GateResult.TooManyOpen(3), gate.checkOpenLimit(3, three))
        assertEquals(GateResult.TooManyOpen(3), gate.checkOpenLimit(7, three))
        assertEquals(GateResult.Allowed, gate.checkOpenLimit(7, off))
    }
}
