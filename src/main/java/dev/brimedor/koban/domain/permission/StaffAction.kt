/*
 * Lists the actions a staff role can be granted, each paired with a lowercase key that can be
 * looked up regardless of case.
 */
package dev.brimedor.koban.domain.permission

/** Actions a role can be granted. */
enum class StaffAction(val key: String) {
    VIEW("view"),
    CLAIM("claim"),
    RESOLVE("resolve"),
    PUNISH("punish"),
    NOTE("note"),
    OVERRIDE("override"),
    ADMIN("admin");

    companion object {
        private val byKey: Map<String, StaffAction> = entries.associateBy { it.key }

        /**
         * An unknown key gives null, and "Punish" lowercases to "punish" and maps to PUNISH.
         */
        fun of(key: String): StaffAction? = byKey[key.lowercase()]
    }
}
