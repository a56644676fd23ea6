package dev.brimedor.koban.discord

import java.time.Instant

/**
 * An embed, held as data.
 */
data class EmbedSpec(
    val author: String,
    val title: String,
    val description: String?,
    val color: Int,
    val thumbnail: String?,
    val fields: List<EmbedField>,
    val footer: String,
    val timestamp: Instant,
) {
    /** Characters in the author, title, description, footer and field names and values. */
    val length: Int
        get() = author.length + title.length + (description?.length ?: 0) + footer.length +
            fields.sumOf { it.name.length + it.value.length }
}
