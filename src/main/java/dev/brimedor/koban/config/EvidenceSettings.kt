/*
 * Groups the evidence-capture limits, a command redactor and a post-quit retention duration into
 * one immutable value.
 */
package dev.brimedor.koban.config

import dev.brimedor.koban.domain.evidence.CommandRedactor
import java.time.Duration

data class EvidenceSettings(
    val bufferSize: Int,
    val chatLines: Int,
    val nearbyRadius: Double,
    val maxNearby: Int,
    val commandsEnabled: Boolean,
    val commandLines: Int,
    val redactor: CommandRedactor,
    val retainAfterQuit: Duration,
)
