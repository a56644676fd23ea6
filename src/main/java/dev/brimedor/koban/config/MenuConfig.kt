/*
 * Builds the menu settings from a config node: parse reads the filler item, an optional click
 * sound and four menu sections. Each section goes through parseLayout, which checks a grid of 1 to
 * 6 rows of 9 characters, the content and dynamic marker characters and the items map. parseItem
 * turns each item entry into a MenuItem. Problems are reported through the node's error and warn
 * calls, and the parsers still go on to build a value, with defaults standing in for missing or
 * bad entries.
 */
package dev.brimedor.koban.config

import dev.brimedor.koban.platform.compat.Compat
import org.bukkit.Material

/** GUIs. Every menu is laid out on a 9-wide grid. */
data class MenuConfig(
    val filler: MenuItem,
    val clickSound: String?,
    val reasons: ReasonMenuConfig,
    val reports: ReportListConfig,
    val view: ReportViewConfig,
    val history: ReportListConfig,
) {
    companion object {
        /**
         * The history section reuses ReportListConfig with the same default entry text as
         * report-list; only report-view requires a dynamic character instead of a content
         * character.
         */
        fun parse(root: ConfigNode): MenuConfig = MenuConfig(
            filler = root.node("filler", true)?.parseItem(false) ?: MenuItem(Material.BLACK_STAINED_GLASS_PANE, " ", emptyList(), null, false, MenuAction.NONE),
            clickSound = root.string("click-sound")?.trim()?.takeIf { it.isNotEmpty() }?.also { sound ->
                if (!Compat.isSoundKey(sound)) root.error("click-sound", "expected a sound key such as ui.button.click, got \"$sound\"")
            },
            reasons = ReasonMenuConfig(
                layout = root.parseLayout("report-reasons", contentRequired = true, dynamicRequired = false),
                target = root.nodeOrEmpty("report-reasons").nodeOrEmpty("target").textBlock("<player>"),
                reasonLore = root.nodeOrEmpty("report-reasons").stringList("reason-lore"),
            ),
            reports = ReportListConfig(
                layout = root.parseLayout("report-list", contentRequired = true, dynamicRequired = false),
                entry = root.nodeOrEmpty("report-list").nodeOrEmpty("entry").textBlock("<id> <player>"),
            ),
            view = ReportViewConfig(
                layout = root.parseLayout("report-view", contentRequired = false, dynamicRequired = true),
                head = root.nodeOrEmpty("report-view").nodeOrEmpty("head").textBlock("<player>"),
            ),
            history = ReportListConfig(
                layout = root.parseLayout("report-history", contentRequired = true, dynamicRequired = false),
                entry = root.nodeOrEmpty("report-history").nodeOrEmpty("entry").textBlock("<id> <player>"),
            ),
        )

        /**
         * The name falls back to the given default, while the lore is whatever stringList gives
         * for the key.
         */
        fun ConfigNode.textBlock(defaultName: String): TextBlock = TextBlock(string("name", defaultName), stringList("lore"))

        private fun ConfigNode.parseLayout(key: String, contentRequired: Boolean, dynamicRequired: Boolean): MenuLayout {
            // A missing section gives a single blank 9-space row titled with the section key, and
            // no error is reported.
            val node = this.node(key, true)
                ?: return MenuLayout(title = key, rows = listOf("         "), items = emptyMap(), contentChar = null, dynamicChar = null)

            val rows = node.stringList("layout")
            // For example, seven rows are reported here and later cut to the first six.
            if (rows.isEmpty() || rows.size > 6)
                node.error("layout", "expected between 1 and 6 rows, got ${rows.size}")
            rows.forEachIndexed { index, row ->
                if (row.length != 9) node.error("layout[$index]", "each row must be exactly 9 characters, \"$row\" has ${row.length}")
            }

            // singleOrNull turns an empty value or one like "ab" into null, so it counts as unset.
            val contentChar = node.string("content-char")?.singleOrNull()
            if (contentRequired && contentChar == null)
                node.error("content-char", "expected a single character marking content slots")
            val dynamicChar = node.string("dynamic-char")?.singleOrNull()
            if (dynamicRequired && dynamicChar == null)
                node.error("dynamic-char", "expected a single character")

            // Every character used in the grid must be resolvable.
            val itemsNode = node.node("items")
            val itemKeys = itemsNode?.keys() ?: emptySet()
            // Keys longer than one character are reported and dropped; each remaining key maps its
            // character to an item parsed with an action required.
            val items = itemKeys.mapNotNull { key ->
                val char = key.singleOrNull()
                if (char == null) {
                    itemsNode?.error(key, "item keys must be a single character")
                    return@mapNotNull null
                }
                itemsNode?.node(key)?.parseItem(true)?.let { char to it }
            }.toMap()

            // For example, with items {a}, content 'c' and row "aaxcccaaa", 'x' is reported
            // because it is neither an item key, the filler or empty character, nor a marker.
            val used = rows.joinToString("").toSet()
            val known = items.keys + MenuLayout.FILLER_CHAR + MenuLayout.EMPTY_CHAR + listOfNotNull(contentChar, dynamicChar)
            for (char in used - known) {
                node.error("layout", "character '$char' is used but has no entry under items")
            }
            // A content character that is defined but placed in no slot would leave the menu
            // nowhere to show content.
            if (contentRequired && contentChar != null && contentChar !in used)
                node.error("layout", "no slot uses the content character '$contentChar'")

            // Rows are normalised even after errors: only the first six are kept, and each is
            // padded with spaces or cut to 9, so "abc" becomes "abc" plus six spaces.
            return MenuLayout(
                title = node.string("title", key),
                rows = rows.take(6).map { it.padEnd(9).take(9) }.ifEmpty { listOf("         ") },
                items = items,
                contentChar = contentChar,
                dynamicChar = dynamicChar,
            )
        }

        /**
         * The filler is parsed with requireAction false, and grid items with true.
         */
        private fun ConfigNode.parseItem(requireAction: Boolean): MenuItem {
            val candidates = stringList("material")
            if (candidates.isEmpty()) error("material", "missing required item")
            // Compat.material is given AIR as its fallback, and an AIR result is treated as no
            // usable candidate.
            val material = Compat.material(candidates, Material.AIR).takeIf { it != Material.AIR }
                ?: run {
                    // An empty list was already reported above, so only a list with no match
                    // reports here; PAPER is used in both cases.
                    if (candidates.isNotEmpty())
                        error("material", "none of ${candidates.joinToString()} is an item on this server version")
                    Material.PAPER
                }
            // An absent action gives NONE, and an unknown one is reported and also becomes NONE.
            val action = string("action")?.let { raw ->
                MenuAction.parse(raw) ?: run {
                    error("action", "unknown action \"$raw\" (expected one of: ${MenuAction.entries.joinToString { it.id }})")
                    MenuAction.NONE
                }
            } ?: MenuAction.NONE
            // This warns only when the key is absent, so an explicit none keeps it quiet.
            if (requireAction && !has("action")) warn("action", "no action set; the item will do nothing (set `action: none` to silence this)")
            // custom-model-data is read only when the key exists and is limited to zero or more;
            // otherwise it is null.
            return MenuItem(
                material = material,
                name = string("name", " "),
                lore = stringList("lore"),
                customModelData = if (has("custom-model-data"))
                    int("custom-model-data", 0, 0..Int.MAX_VALUE) else null,
                glow = bool("glow", false),
                action = action,
            )
        }
    }
}
