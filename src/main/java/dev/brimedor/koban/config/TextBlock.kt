/*
 * Pairs a name with a list of lore lines.
 */
package dev.brimedor.koban.config

data class TextBlock(val name: String, val lore: List<String>)
