package dev.brimedor.koban.config

import java.time.Duration

/**
 * How the report flow behaves: whether to ask for free-text details, how long to wait for them, and
 * whether a target may be reported after already logging off.
 */
data class ReportFlowSettings(
    val askDetails: Boolean,
    val detailsTimeout: Duration,
    val allowRecentlyLeft: Boolean,
)
