/*
 * Holds notification options: an optional alert sound, plus a join-summary flag and its delay.
 */
package dev.brimedor.koban.config

import java.time.Duration

data class NotificationSettings(
    val alertSound: String?,
    val joinSummary: Boolean,
    val joinSummaryDelay: Duration,
)
