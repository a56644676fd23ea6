/*
 * Serializable record of a reported player's state, plus an optional reporter, nearby players,
 * chat and command lines, and an optional tps value.
 */
package dev.brimedor.koban.domain.evidence

import kotlinx.serialization.Serializable

/**
 * Everything captured at report time.
 */
@Serializable
data class EvidenceSnapshot(
    val format: Int = FORMAT,
    val capturedAt: Long,
    val server: String,
    val tps: Double? = null,
    val reported: PlayerState,
    val reporter: PlayerState? = null,
    val nearby: List<NearbyPlayer> = emptyList(),
    val chat: List<ChatLine> = emptyList(),
    val commands: List<ChatLine> = emptyList(),
) {
    companion object {
        /**
         * Default for format, so each snapshot records this number unless the caller passes
         * another.
         */
        const val FORMAT = 1
    }
}
