package dev.brimedor.koban.menu

import org.bukkit.Material
import org.bukkit.OfflinePlayer
import org.bukkit.inventory.ItemFlag
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.SkullMeta

class ItemBuilder(material: Material) {

    private val item = ItemStack(material)

    private var name: String? = null

    private val lore = ArrayList<String>()

    private var glow = false

    private var model: Int? = null

    private var owner: OfflinePlayer? = null

    /** Display name in legacy text. */
    fun name(legacy: String): ItemBuilder { name = legacy; return this }

    fun lore(lines: Collection<String>): ItemBuilder { lore += lines; return this }

    /**
     * Once enabled, glow(false) does not turn it off.
     */
    fun glow(enabled: Boolean = true): ItemBuilder { glow = glow || enabled; return this }

    /** Null leaves the custom model data unchanged. */
    fun customModelData(value: Int?): ItemBuilder { if (value != null) model = value; return this }

    /** Only has an effect when the material is a player head. */
    fun head(player: OfflinePlayer): ItemBuilder { owner = player; return this }

    fun build(): ItemStack {
        // A material with no meta gets nothing applied.
        val meta = item.itemMeta ?: return item

        name?.let(meta::setDisplayName)
        // Lines from every lore call accumulate; an empty list leaves the stack's lore unchanged.
        if (lore.isNotEmpty()) meta.lore = lore

        model?.let { meta.setCustomModelData(it) }

        if (glow) meta.setEnchantmentGlintOverride(true)

        owner?.let { (meta as? SkullMeta)?.setOwningPlayer(it) }

        // Hide attribute and enchantment lines from the tooltip.
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS)
        // build changes and returns the same ItemStack each call.
        item.itemMeta = meta
        return item
    }
}
