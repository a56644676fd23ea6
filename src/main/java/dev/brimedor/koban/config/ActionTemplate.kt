package dev.brimedor.koban.config

import dev.brimedor.koban.domain.action.CommandTemplate

/** One configured action: a validated command plus how to label it. */
data class ActionTemplate(
    val key: String,
    val label: String,
    val description: String,
    val emoji: String?,
    val template: CommandTemplate,
    /** Read from the `resolve` key; defaults to true. */
    val resolves: Boolean,
)
