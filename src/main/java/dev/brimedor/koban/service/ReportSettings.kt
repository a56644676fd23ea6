/*
 * Groups the server name, anti-abuse settings and merge window into one configuration value.
 */
package dev.brimedor.koban.service

import dev.brimedor.koban.domain.abuse.AntiAbuseSettings
import java.time.Duration

public data class ReportSettings(
    val serverName: String,
    val antiAbuse: AntiAbuseSettings,
    val mergeWindow: Duration,
)
