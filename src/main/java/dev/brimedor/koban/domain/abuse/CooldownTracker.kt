package dev.brimedor.koban.domain.abuse

import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Remembers when each reporter last filed a report, so we can tell how long they still have to wait.
 *
 * Held in memory only, so a restart resets every timer.
 */
class CooldownTracker(private val clock: Clock) {

    private val lastReport = ConcurrentHashMap<UUID, Instant>()

    /** Marks that [reporter] just filed a report at the current time, which starts their cooldown. */
    fun record(reporter: UUID) {
        // Overwrites any earlier time, so the cooldown runs from the latest report.
        lastReport[reporter] = clock.instant()
    }

    /**
     * How long [reporter] must still wait under [cooldown], or [Duration.ZERO] when they can report
     * now (either they never have, or the cooldown has passed).
     */
    fun remaining(reporter: UUID, cooldown: Duration): Duration {
        val last = lastReport[reporter] ?: return Duration.ZERO
        // E.g. last report 10:00, cooldown 5 min, now 10:03 gives 2 min; once expired, the
        // negative difference becomes zero.
        return Duration.between(clock.instant(), last.plus(cooldown))
            .takeIf { !it.isNegative } ?: Duration.ZERO
    }

    /**
     * Drops timers older than [cooldown], which bounds the memory that many one-time reporters could hold.
     */
    fun prune(cooldown: Duration) {
        val cutoff = clock.instant().minus(cooldown)
        // Such entries already yield zero from remaining under the same cooldown.
        lastReport.entries.removeIf { it.value.isBefore(cutoff) }
    }
}
