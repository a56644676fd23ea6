package dev.brimedor.koban.domain.action

import java.util.UUID

/** The values available to substitute into a menu-action command. */
data class TemplateValues(
    val player: String,
    val uuid: UUID,
    val reason: String,
    val category: String,
    val report: Long,
    val staff: String,
    val server: String,
)
