/*
 * Holds message texts read from a YAML section and looks them up by dotted key, with loaded
 * entries taking precedence over defaults. parse walks every leaf key, keeps strings, and joins
 * lists with newlines. It reports other value types through the ConfigNode and warns once about
 * default keys the section lacks. flatten builds a map the same way but without type checks.
 */
package dev.brimedor.koban.config

import org.bukkit.configuration.ConfigurationSection

/** Message texts by key, falling back to [defaults] for keys missing from [entries]. */
class Messages(
    private val entries: Map<String, String>,
    private val defaults: Map<String, String>,
) {
    val prefix: String get() = raw("prefix")

    /**
     * Never fails: a key found in neither map yields a red placeholder naming the key, so callers
     * that must know whether a key exists should use has.
     */
    fun raw(key: String): String = entries[key] ?: defaults[key] ?: "<red>Missing message: $key"

    fun has(key: String): Boolean = key in entries || key in defaults

    val keys: Set<String> get() = entries.keys + defaults.keys

    companion object {
        fun parse(root: ConfigNode, section: ConfigurationSection, defaults: Map<String, String>): Messages {
            val entries = HashMap<String, String>()
            for (key in section.getKeys(true)) {
                if (section.isConfigurationSection(key)) continue
                when (val value = section.get(key)) {
                    is String -> entries[key] = value
                    is List<*> -> entries[key] = value.joinToString("\n") { it.toString() }
                    else -> root.error(key, "expected MiniMessage text, got ${ConfigNode.describe(value)}")
                }
            }
            // A key whose value was rejected above never reached entries, so it is counted as
            // missing here too.
            val missing = defaults.keys.filterNot { it in entries }
            if (missing.isNotEmpty()) {
                root.warn(
                    null,
                    "${missing.size} message(s) missing, using defaults: ${
                        missing.take(5).joinToString()
                    }${if (missing.size > 5) ", …" else ""}",
                )
            }
            return Messages(entries, defaults)
        }

        /** Flattens a YAML section to dotted keys → raw MiniMessage strings. */
        fun flatten(section: ConfigurationSection): Map<String, String> = buildMap {
            for (key in section.getKeys(true)) {
                if (section.isConfigurationSection(key)) continue
                // Unlike parse, any non-list leaf, such as a number, is kept as its toString text.
                when (val value = section.get(key)) {
                    is List<*> -> put(key, value.joinToString("\n") { it.toString() })
                    else -> put(key, value.toString())
                }
            }
        }
    }
}
