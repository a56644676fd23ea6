package dev.brimedor.koban.menu

import org.bukkit.event.inventory.ClickType
import org.bukkit.inventory.ItemStack

/** An icon in a menu slot and the action (with the click type) it runs. */
class MenuButton(val icon: ItemStack, val onClick: (ClickType) -> Unit = {})
