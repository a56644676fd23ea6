/*
 * One embed field: a name, a value, and whether it shows inline.
 */
package dev.brimedor.koban.discord

data class EmbedField(val name: String, val value: String, val inline: Boolean = false)
