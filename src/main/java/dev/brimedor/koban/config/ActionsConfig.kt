/*
 * Builds the actions settings from a config node: allowed name prefixes, the command templates and
 * a fallback reason. Bad entries are reported through the node's error method and skipped rather
 * than stopping the parse. Callers then look templates up by key through get.
 */
package dev.brimedor.koban.config

import dev.brimedor.koban.domain.action.CommandTemplate
import dev.brimedor.koban.domain.action.MinecraftName

/** @property allowedNamePrefixes single-symbol name prefixes such as `.` or `*`. */
data class ActionsConfig(
    val templates: List<ActionTemplate>,
    val reasonFallback: String,
    val allowedNamePrefixes: Set<Char>,
) {
    /**
     * Linear scan that returns the first template whose key matches, or null when none does.
     */
    operator fun get(key: String): ActionTemplate? = templates.firstOrNull { it.key == key }

    companion object {
        /**
         * Allows 1 to 32 characters of lowercase letters, digits, underscore or hyphen, so
         * "temp_ban" passes and "Ban" fails.
         */
        private val KEY = Regex("^[a-z0-9_-]{1,32}$")
        const val MAX_TEMPLATES = 25 // most templates that fit in Discord's menu

        fun parse(root: ConfigNode): ActionsConfig {
            // An entry must be exactly one character: "ab" or "" gives null from singleOrNull and
            // is reported and skipped, and duplicates collapse in the set.
            val prefixes = root.stringList("allowed-name-prefixes").mapNotNull {
                val c = it.singleOrNull()
                if (c != null && MinecraftName.isAllowablePrefix(c)) c else {
                    root.error("allowed-name-prefixes", "\"$it\" can't be a name prefix (one symbol such as . or *, not - / @ or a letter)"); null
                }
            }.toSet()
            val tpl = root.nodeOrEmpty("templates")
            val templates = tpl.keys().mapNotNull { key ->
                if (!KEY.matches(key)) {
                    tpl.error(key, "template keys may only use a-z, 0-9, _ and - (up to 32)"); return@mapNotNull null
                }
                // A key whose value is not a section is reported and skipped.
                val node = tpl.node(key) ?: run { tpl.error(key, "expected a section"); return@mapNotNull null }
                val source = node.requireString("command") ?: return@mapNotNull null
                when (val p = CommandTemplate.parse(source)) {
                    is CommandTemplate.Parsed.Invalid -> { p.problems.forEach { node.error("command", it) }; null }
                    is CommandTemplate.Parsed.Ok -> ActionTemplate(
                        key = key,
                        label = node.string("label", key).trim().take(100).ifEmpty { key },
                        description = node.string("description", "").trim().take(100),
                        emoji = node.string("emoji")?.trim()?.ifEmpty { null },
                        template = p.template,
                        resolves = node.bool("resolve", true),
                    )
                }
            }
            // Too many templates is reported but not fatal; the next line keeps only the first 25.
            if (templates.size > MAX_TEMPLATES) tpl.error(null, "at most $MAX_TEMPLATES templates fit in Discord's menu, found ${templates.size}")
            return ActionsConfig(templates.take(MAX_TEMPLATES), root.string("reason-fallback", "Breaking the server rules"), prefixes)
        }
    }
}
