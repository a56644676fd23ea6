package dev.brimedor.koban.domain.abuse

import java.time.Duration

/**
 * Outcome of the anti-abuse checks on a report request.
 */
sealed interface GateResult {
    /** Everything checked out; the report can be accepted. */
    data object Allowed : GateResult

    /** The reporter tried to report themselves. */
    data object SelfReport : GateResult

    /** Still within the per-reporter cooldown. Carries how much time is left. */
    data class OnCooldown(val remaining: Duration) : GateResult

    /** The reporter already has the maximum number of open cases. [limit] is the configured ceiling. */
    data class TooManyOpen(val limit: Int) : GateResult
}
