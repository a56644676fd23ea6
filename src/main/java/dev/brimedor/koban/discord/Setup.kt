/*
 * Runs a diagnostic of the Discord integration and returns it as an ordered list of levelled
 * lines, each holding a catalogue key and string values for later rendering. check reads the
 * discord settings and the bot's current state, and a disabled integration or a blank token ends
 * the list early. After that, the lines depend on the bot state, and only a Ready state leads to
 * the channel, permission, forum tag, role and note checks. An invite line is appended last
 * whenever an application id is known.
 */
package dev.brimedor.koban.discord

import dev.brimedor.koban.KobanCore
import dev.brimedor.koban.domain.permission.StaffAction
import net.dv8tion.jda.api.entities.channel.concrete.ForumChannel
import net.dv8tion.jda.api.requests.GatewayIntent

/**
 * A structural check of the Discord integration: the token, the bot's gateway state, the channel it
 * mirrors into, the permissions and forum tags it needs, the configured staff roles and note syncing.
 */
class Setup(private val core: KobanCore) {

    /**
     * Severity of a line: OK for a passed check, PROBLEM for something to act on, INFO for neutral
     * state.
     */
    enum class Level {
        OK,
        PROBLEM,
        INFO,
    }

    /** One line of the check, carried as a catalogue key with the values to fill into it. */
    data class Line(val level: Level, val key: String, val values: Map<String, String> = emptyMap())

    /** Builds the check, one line per catalogue key. */
    fun check(): List<Line> {
        val lines = mutableListOf<Line>()
        val settings = core.config.discord
        val bot = core.discord

        /**
         * A disabled integration yields a single INFO line and no invite line, because the return
         * comes before the application id is looked up.
         */
        if (!settings.enabled) {
            lines.info("setup.disabled")
            return lines
        }
        val token = settings.token
        /**
         * With no token nothing else can be checked, so the list ends with one PROBLEM line.
         */
        if (token.isBlank) {
            lines.problem("setup.token-missing")
            return lines
        }
        lines.ok("setup.token-present")
        /**
         * Prefers the id reported by a connected bot and otherwise derives it from the token; when
         * both give null, no invite line is added.
         */
        val appId = bot.ready?.jda?.selfUser?.applicationIdLong ?: DiscordBot.applicationIdFromToken(token.reveal())

        /**
         * Off and Failed reasons are shown with their first letter capitalised, so "not started"
         * becomes "Not started".
         */
        when (val state = bot.state) {
            is DiscordBot.State.Off -> lines.problem("setup.state-off", "reason" to state.reason.replaceFirstChar { it.uppercaseChar() })

            is DiscordBot.State.Failed -> lines.problem("setup.state-failed", "reason" to state.reason.replaceFirstChar { it.uppercaseChar() })

            DiscordBot.State.Connecting -> lines.info("setup.state-connecting")

            is DiscordBot.State.Ready -> {
                val jda = state.jda
                lines.ok("setup.connected", "bot" to jda.selfUser.name, "guild" to state.guild.name)

                val channel = state.channel
                // The key records whether the mirror channel is a forum or a plain text channel.
                lines.ok(if (channel is ForumChannel) "setup.channel-forum" else "setup.channel-text", "channel" to channel.name)

                val missing = bot.missingPermissions(state.guild, channel)
                if (missing.isEmpty()) {
                    lines.ok("setup.permissions-ok")
                } else {
                    lines.problem("setup.permissions-missing", "permissions" to missing.joinToString { it.getName() })
                }

                // Only forum channels have tags, so text channels skip this check.
                if (channel is ForumChannel) {
                    // Names are lowercased on both sides, so a wanted tag "Ban" matches an
                    // existing "ban".
                    val available = channel.availableTags.map { it.name.lowercase() }.toSet()
                    val missingTags = bot.content.allTagNames(core.config.reasons.keys).filter { it.lowercase() !in available }
                    if (missingTags.isEmpty()) {
                        lines.ok("setup.tags-ok")
                    } else {
                        lines.problem("setup.tags-missing", "tags" to missingTags.joinToString())
                    }
                }

                val roleIds = settings.roles.configuredRoles
                // Having no configured roles is reported as a problem, and the guild lookups are
                // skipped.
                if (roleIds.isEmpty()) {
                    lines.problem("setup.roles-none")
                } else {
                    // A role id counts as unknown when the guild has no role with that id.
                    val unknown = roleIds.filter { state.guild.getRoleById(it) == null }
                    if (unknown.isEmpty()) {
                        // One entry per StaffAction lists the names of the configured roles that
                        // allow it, joined by "/", or "-" when none do. For example, two roles A
                        // and B that both allow an action give "key: A/B".
                        val summary = StaffAction.entries.joinToString(", ") { action ->
                            val names = roleIds.filter { settings.roles.allows(listOf(it), action) }
                                .mapNotNull { state.guild.getRoleById(it)?.name }
                            val granted = names.joinToString("/").ifEmpty { "-" }
                            "${action.key}: $granted"
                        }
                        lines.ok("setup.roles-ok", "roles" to summary)
                    } else {
                        lines.problem("setup.roles-unknown", "roles" to unknown.joinToString())
                    }
                }

                if (settings.syncNotes) {
                    // Note syncing needs the MESSAGE_CONTENT gateway intent, so having it enabled
                    // without that intent is a problem.
                    if (GatewayIntent.MESSAGE_CONTENT in jda.gatewayIntents) {
                        lines.ok("setup.notes-on")
                    } else {
                        lines.problem("setup.notes-intent")
                    }
                } else {
                    lines.info("setup.notes-off")
                }
            }
        }

        /**
         * Runs after every state branch, including Off and Failed.
         */
        appId?.let { lines.info("setup.invite", "url" to DiscordBot.inviteUrl(it)) }
        return lines
    }

    /**
     * ok, problem and info differ only in level, and each converts its values with toString.
     */
    private fun MutableList<Line>.ok(key: String, vararg values: Pair<String, Any>) =
        add(Line(Level.OK, key, values.toMap().mapValues { it.value.toString() }))

    private fun MutableList<Line>.problem(key: String, vararg values: Pair<String, Any>) =
        add(Line(Level.PROBLEM, key, values.toMap().mapValues { it.value.toString() }))

    private fun MutableList<Line>.info(key: String, vararg values: Pair<String, Any>) =
        add(Line(Level.INFO, key, values.toMap().mapValues { it.value.toString() }))
}
