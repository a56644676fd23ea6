package dev.brimedor.koban.config

/**
 * The report detail view: its menu layout and head text.
 */
data class ReportViewConfig(
    val layout: MenuLayout,
    val head: TextBlock,
)
