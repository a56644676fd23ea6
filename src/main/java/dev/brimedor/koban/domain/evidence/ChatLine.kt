package dev.brimedor.koban.domain.evidence

import kotlinx.serialization.Serializable

/**
 * The UUID is held as a String, which serializes without a custom serializer.
 */
@Serializable
data class ChatLine(
    /** Epoch millis, so lines from two players can be merged into one conversation. */
    val at: Long,
    val uuid: String,
    val name: String,
    val text: String,
)
