package dev.brimedor.koban.domain.abuse

import java.time.Duration
import java.util.UUID

/**
 * Decides whether a report request should be accepted, or turned away for one of the anti-abuse reasons
 * in [GateResult]. [precheck] runs the in-memory checks (self-report and cooldown); the open-case limit
 * is checked separately through [limitApplies] and [checkOpenLimit].
 */
class ReportGate(private val cooldowns: CooldownTracker) {

    /**
     * Runs the self-report check first, then the cooldown. A non-zero cooldown that is still running
     * yields [GateResult.OnCooldown].
     */
    fun precheck(
        reporter: UUID,
        reported: UUID,
        settings: AntiAbuseSettings,
        bypassCooldown: Boolean,
    ): GateResult {
        // This is checked before any bypass flag, so no bypass permits reporting oneself.
        if (reporter == reported) return GateResult.SelfReport
        // A zero cooldown would give zero from remaining anyway, so this only skips the lookup.
        if (!bypassCooldown && !settings.cooldown.isZero) {
            val left = cooldowns.remaining(reporter, settings.cooldown)
            if (!left.isZero) return GateResult.OnCooldown(left)
        }
        return GateResult.Allowed
    }

    /**
     * Whether the open-case limit should be checked at all; it is skipped when [bypassLimit] is set
     * or the limit is disabled.
     */
    fun limitApplies(settings: AntiAbuseSettings, bypassLimit: Boolean): Boolean =
        !bypassLimit && settings.maxOpenPerReporter > 0

    /**
     * Checks a reporter's current [openCount] against the configured ceiling, returning
     * [GateResult.TooManyOpen] once it is reached.
     */
    fun checkOpenLimit(openCount: Int, settings: AntiAbuseSettings): GateResult =
        if (openCount >= settings.maxOpenPerReporter && settings.maxOpenPerReporter > 0) {
            // With limit 3, openCount 2 passes and leaves 3 open once accepted, while openCount 3
            // is refused. The > 0 guard keeps a disabled limit allowing even when limitApplies is
            // skipped.
            GateResult.TooManyOpen(settings.maxOpenPerReporter)
        } else {
            GateResult.Allowed
        }

    /** Starts [reporter]'s cooldown. */
    fun recordAccepted(reporter: UUID) = cooldowns.record(reporter)
}
