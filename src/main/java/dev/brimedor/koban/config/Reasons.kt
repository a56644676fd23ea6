/*
 * Turns the "categories" config section into ReportCategory objects and looks them up by key.
 * parse lowercases each key, checks it against KEY, and reports bad entries through the node's
 * error method. Rejected entries are skipped, and parsing goes on with the rest. get lowercases
 * its argument, so it matches the lowercased keys.
 */
package dev.brimedor.koban.config

import dev.brimedor.koban.platform.compat.Compat
import org.bukkit.Material

/**
 * The report-reason categories.
 */
class Reasons(val categories: List<ReportCategory>) {
    /**
     * If two raw keys lowercase to the same key, associateBy keeps the later entry.
     */
    private val byKey = categories.associateBy { it.key }

    operator fun get(key: String): ReportCategory? = byKey[key.lowercase()]

    val keys: List<String>
        get() = categories.map { it.key }

    /**
     * Renders a stored reason key: the category's plain display name if the category still exists,
     * otherwise the raw key.
     */
    fun displayName(key: String): String = byKey[key]?.plainName ?: key

    companion object {
        private val KEY = Regex("^[a-z0-9_-]{1,32}$")

        fun parse(
            root: ConfigNode,
            plain: (String) -> String,
        ): Reasons {
            // A missing section returns at once, so the "at least one category" error below is
            // never raised for it.
            val node = root.node("categories", true) ?: return Reasons(emptyList())
            val categories =
                node.keys().mapNotNull { rawKey ->
                    val key = rawKey.lowercase()
                    if (!KEY.matches(key)) {
                        node.error(rawKey, "category keys must be 1-32 lowercase letters, digits, - or _")
                        return@mapNotNull null
                    }
                    val entry = node.node(rawKey)
                    if (entry == null) {
                        node.error(rawKey, "expected a section")
                        return@mapNotNull null
                    }

                    val iconNames = entry.stringList("icon")
                    // This records the error but keeps parsing; the icon then falls back to PAPER.
                    if (iconNames.isEmpty()) entry.error("icon", "missing required item, e.g. icon: DIAMOND_SWORD")
                    val icon = Compat.material(iconNames, Material.AIR)
                    // AIR is the fallback passed to Compat.material, so getting it back means none
                    // of the listed names matched.
                    if (iconNames.isNotEmpty() && icon == Material.AIR) {
                        entry.error("icon", "none of ${iconNames.joinToString()} is an item on this server version")
                    }

                    val name = entry.string("name", key)
                    ReportCategory(
                        key = key,
                        name = name,
                        plainName = plain(name).ifBlank { key },
                        icon = if (icon == Material.AIR) Material.PAPER else icon,
                        customModelData =
                            if (entry.has("custom-model-data")) {
                                entry.int("custom-model-data", 0, 0..Int.MAX_VALUE)
                            } else {
                                null
                            },
                        description = entry.stringList("description"),
                        askDetails = entry.bool("ask-details", true),
                    )
                }

            if (categories.isEmpty()) node.error(null, "at least one category is needed")
            // Going over 45 is only reported; all parsed categories are still returned.
            if (categories.size > 45) node.error(null, "at most 45 categories fit in the reason menu (found ${categories.size})")
            return Reasons(categories)
        }
    }
}
