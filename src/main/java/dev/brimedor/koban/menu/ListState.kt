package dev.brimedor.koban.menu

import dev.brimedor.koban.domain.report.PlayerRef

/**
 * Where the report list is looking: which scope, which category, which subject, and which page.
 */
data class ListState(
    val view: ListView = ListView.OPEN,
    val category: String? = null,
    val player: PlayerRef? = null,
    val page: Int = 0,
)
