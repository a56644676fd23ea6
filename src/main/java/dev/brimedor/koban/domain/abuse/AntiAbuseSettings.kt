package dev.brimedor.koban.domain.abuse

import java.time.Duration

/**
 * Resolved view of the anti-abuse limits, passed to [ReportGate]'s checks as a plain value object.
 */
data class AntiAbuseSettings(
    /** Minimum gap between two reports by the same reporter. Zero disables the cooldown. */
    val cooldown: Duration,
    /** Max open cases one reporter may have at once. 0 or less disables the limit. */
    val maxOpenPerReporter: Int,
)
