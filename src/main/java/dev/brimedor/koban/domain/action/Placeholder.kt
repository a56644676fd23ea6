/*
 * Lists the placeholders a command template may name, each with its key and a description; the
 * companion builds a key-to-entry map once, so a key resolves by exact, case-sensitive match.
 */
package dev.brimedor.koban.domain.action

/**
 * The placeholders a menu-action command template can reference.
 */
enum class Placeholder(val key: String, val description: String) {
    PLAYER("player", "the reported player's name (checked against Minecraft's name rules)"),
    UUID("uuid", "the reported player's UUID"),
    REASON("reason", "the reason staff entered (escaped)"),
    CATEGORY("category", "the report's category name (escaped)"),
    REPORT("report", "the report number"),
    STAFF("staff", "the staff member's name (escaped)"),
    SERVER("server", "this server's name from config.yml (escaped)"),
    ;

    companion object {
        private val byKey: Map<String, Placeholder> = entries.associateBy { it.key }

        /**
         * Returns null for an unknown key such as "Player" instead of throwing.
         */
        fun of(key: String): Placeholder? = byKey[key]
    }
}
