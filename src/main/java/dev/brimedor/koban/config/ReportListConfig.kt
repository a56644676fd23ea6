package dev.brimedor.koban.config

/**
 * The report list: its menu layout and the text of each entry.
 */
data class ReportListConfig(
    val layout: MenuLayout,
    val entry: TextBlock,
)
