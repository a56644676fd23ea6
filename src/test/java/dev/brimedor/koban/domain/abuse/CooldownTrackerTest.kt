/*
 * Checks the per-player cooldown timer against a mocked Clock whose instant is the mutable now
 * field, so each test moves time by assignment. remaining reports how much of a given cooldown is
 * left since the player's latest record, and prune forgets timers older than a cooldown.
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

class CooldownTrackerTest {
    private var now = Instant.parse("2025-01-01T10:00:00Z")
    private val tracker = CooldownTracker(mockk<Clock> { every { instant() } answers { now } })
    private val five = Duration.ofMinutes(5)
    private val ten = Duration.ofMinutes(10)

    @Test
    fun `remaining counts down from the latest report and stops at zero`() {
        val who = UUID.randomUUID()
        assertEquals(Duration.ZERO, tracker.remaining(who, five))
        tracker.record(who)
        now = now.plusSeconds(180)
        // Recorded at 10:00 and read at 10:03: five minutes less three leaves two.
        assertEquals(Duration.ofMinutes(2), tracker.remaining(who, five))
        tracker.record(who)
        // A new record restarts the timer from 10:03.
        assertEquals(five, tracker.remaining(who, five))
        now = now.plus(five)
        // Exactly five minutes after the record, nothing is left.
        assertEquals(Duration.ZERO, tracker.remaining(who, five))
        now = now.plusSeconds(1)
        assertEquals(Duration.ZERO, tracker.remaining(who, five))
        // A player never recorded has no time left.
        assertEquals(Duration.ZERO, tracker.remaining(UUID.randomUUID(), five))
    }

    @Test
    fun `prune drops only timers older than the cooldown`() {
        val edge = UUID.randomUUID()
        val old = UUID.randomUUID()
        tracker.record(old)
        now = now.plusMillis(1)
        tracker.record(edge)
        // old is now five minutes and one millisecond old, edge exactly five minutes.
        now = now.plus(five)
        tracker.prune(five)
        // read back under a longer cooldown, so a kept timer still shows time left
        assertEquals(five, tracker.remaining(edge, ten))
        // old was dropped, so it reads as never recorded instead of having about five minutes
        // left.
        assertEquals(Duration.ZERO, tracker.remaining(old, ten))
    }
}
