package dev.brimedor.koban.config

import org.bukkit.Material

/** One clickable or display-only menu item. */
data class MenuItem(
    val material: Material,
    val name: String,
    val lore: List<String>,
    val customModelData: Int?,
    val glow: Boolean,
    val action: MenuAction,
)
