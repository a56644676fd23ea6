package dev.brimedor.koban.config

/** Layout of the reason menu together with its target text and reason lore lines. */
data class ReasonMenuConfig(
    val layout: MenuLayout,
    val target: TextBlock,
    val reasonLore: List<String>,
)
