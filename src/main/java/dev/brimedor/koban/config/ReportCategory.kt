package dev.brimedor.koban.config

import org.bukkit.Material

/**
 * One selectable report reason, parsed from configuration.
 */
data class ReportCategory(
    val key: String,
    val name: String,
    /** The plain-text form of [name]. */
    val plainName: String,
    val icon: Material,
    val customModelData: Int?,
    val description: List<String>,
    val askDetails: Boolean,
)
