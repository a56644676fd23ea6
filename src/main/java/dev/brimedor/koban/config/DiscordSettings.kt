/*
 * Reads and validates the `discord` config section into a DiscordSettings, taking the bot token
 * from the environment before the file and reporting each bad value through the node's error and
 * warn calls. Role grants are read per StaffAction into a map, which feeds both the RoleGate and
 * the grants field. Equality compares every field except token-free extras like roles, while
 * hashCode uses only the connection values. The avatar template is checked here and only filled in
 * later by avatar.
 */
package dev.brimedor.koban.config

import dev.brimedor.koban.domain.permission.RoleGate
import dev.brimedor.koban.domain.permission.StaffAction
import java.util.UUID

/**
 * Settings for the Discord bridge, read from the `discord` section of the
 * config.
 */
data class DiscordSettings(
    val enabled: Boolean,
    val token: Secret,
    val guildId: Long,
    val channelId: Long,
    val avatarUrl: String,
    val syncNotes: Boolean,
    val createTags: Boolean,
    val roles: RoleGate,
    /** Compared in [equals], but left out of [connection] and [hashCode]. */
    private val grants: Map<StaffAction, Set<Long>>,
) {
    /** The connection-related settings; [hashCode] is built from these alone. */
    val connection: List<Any> get() = listOf(enabled, token, guildId, channelId, syncNotes)

    /**
     * Equal objects always have equal connection lists, so hashing on connection alone stays
     * consistent with this equals even though avatarUrl, createTags and grants are ignored by
     * hashCode.
     */
    override fun equals(other: Any?) =
        other is DiscordSettings && connection == other.connection &&
            avatarUrl == other.avatarUrl && createTags == other.createTags &&
            grants == other.grants

    override fun hashCode() = connection.hashCode()

    /**
     * The token, avatar URL and role grants are left out of this text.
     */
    override fun toString() =
        "DiscordSettings(enabled=$enabled, guild=$guildId, channel=$channelId, syncNotes=$syncNotes)"

    /** Fill [avatarUrl]'s placeholders. */
    fun avatar(uuid: UUID, name: String): String = avatarUrl
        .replace("<uuid>", uuid.toString())
        .replace("<uuid-plain>", uuid.toString().replace("-", ""))
        .replace("<name>", name)

    companion object {
        /** Environment variable checked before the file. */
        const val TOKEN_ENV = "KOBAN_DISCORD_TOKEN"

        /**
         * Three dot-separated segments of letters, digits, `_` and `-`.
         * Only a shape check, not authentication.
         */
        private val TOKEN_SHAPE = Regex("""^[A-Za-z0-9_\-]+\.[A-Za-z0-9_\-]+\.[A-Za-z0-9_\-]+$""")

        /**
         * Read and validate the `discord` section. The checks run even when
         * [enabled] is false.
         */
        fun parse(root: ConfigNode, env: (String) -> String? = System::getenv): DiscordSettings {
            val node = root.nodeOrEmpty("discord")
            val enabled = node.bool("enabled", false)

            // A blank or whitespace-only variable counts as unset, so the file's token is used
            // instead.
            val fromEnv = env(TOKEN_ENV)?.trim()?.takeIf { it.isNotEmpty() }
            // A token that isn't a string in the file, such as a number, reads as empty.
            val raw = fromEnv ?: (node.raw("token") as? String)?.trim() ?: ""
            // At most one token problem is reported: emptiness only matters when enabled, but a
            // non-empty token is shape-checked even when disabled.
            when {
                enabled && raw.isEmpty() -> node.error(
                    "token",
                    "is empty. Paste the bot token from the Developer Portal (or set $TOKEN_ENV)",
                )
                raw.isNotEmpty() && !TOKEN_SHAPE.matches(raw) -> node.error(
                    "token",
                    "doesn't look like a bot token (expected three parts separated by dots, ${raw.length} characters given)",
                )
            }

            // Both IDs are required only when enabled; otherwise an absent ID yields 0.
            val guild = snowflake(node, "guild-id", required = enabled)
            val channel = snowflake(node, "channel-id", required = enabled)

            val avatar = node.string("avatar-url", "https://mc-heads.net/avatar/<uuid>/64").trim()
            if (!avatar.startsWith("https://") ||
                ("<uuid>" !in avatar && "<uuid-plain>" !in avatar && "<name>" !in avatar)
            ) {
                node.error(
                    "avatar-url",
                    "expected an https:// address containing <uuid>, <uuid-plain> or <name>",
                )
            }

            val rolesNode = node.nodeOrEmpty("roles")
            // Unknown action keys are reported and dropped from the map rather than kept.
            val grants = rolesNode.keys().mapNotNull { key ->
                val action = StaffAction.of(key)
                if (action == null) {
                    rolesNode.error(
                        key,
                        "unknown action (expected one of: ${StaffAction.entries.joinToString { it.key }})",
                    )
                    return@mapNotNull null
                }
                // Accepts either a list or a single value, so `ban: 123` becomes a one-element
                // list and an absent value becomes an empty one.
                val ids = rolesNode.rawList(key) ?: listOfNotNull(rolesNode.raw(key))
                // Invalid IDs are reported and dropped, and duplicate IDs collapse into the set.
                action to ids.mapNotNull { rawId ->
                    toSnowflake(rawId).also { id ->
                        if (id == null) {
                            rolesNode.error(
                                key,
                                "\"$rawId\" isn't a role ID (right-click the role, then Copy Role ID)",
                            )
                        }
                    }
                }.toSet()
            }.toMap()

            // Also fires when `roles` has no keys at all, since all over an empty collection is
            // true.
            if (enabled && grants.values.all { it.isEmpty() }) {
                rolesNode.warn(
                    null,
                    "no roles are set, so nobody can use the buttons on Discord yet",
                )
            }

            return DiscordSettings(
                enabled,
                Secret(raw),
                guild,
                channel,
                avatar,
                node.bool("sync-notes", false),
                node.bool("create-tags", true),
                RoleGate(grants),
                grants,
            )
        }

        /**
         * An absent ID while not required is fine and reads as 0; a present
         * but invalid one is reported either way.
         */
        private fun snowflake(root: ConfigNode, path: String, required: Boolean): Long {
            // With required false, a blank string like "  " returns 0 without an error, while
            // "abc" is reported and still returns 0.
            val raw = root.raw(path)
            val value = toSnowflake(raw)
            when {
                value != null -> Unit
                required || (raw != null && raw.toString().isNotBlank()) ->
                    root.error(path, "expected a Discord ID (turn on Developer Mode, then right-click it and Copy ID)")
            }
            return value ?: 0L
        }

        /** A usable snowflake, or null. */
        internal fun toSnowflake(value: Any?): Long? = when (value) {
            is Number -> value.toLong().takeIf { it > 0L }
            is String -> value.trim().toLongOrNull()?.takeIf { it > 0L }
            else -> null
        }
    }
}
