/*
 * Tests DiscordSettings.parse on the discord section of config.yml. The parse helper's lambda
 * answers every environment lookup with env, so a token from the environment can be supplied per
 * call. Malformed values are reported whether or not the bridge is enabled, but missing ones only
 * when it is.
 */
package dev.brimedor.koban.config

import dev.brimedor.koban.domain.permission.StaffAction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DiscordSettingsTest {
    private val sink = mutableListOf<ConfigError>()
    private val token = "abc.DEF-1.g_h"

    private fun parse(yaml: String, env: String? = null) = DiscordSettings.parse(yamlNode(yaml, sink)) { env }

    @Test
    fun `an enabled bridge needs a token, ids and roles`() {
        // A blank token on an enabled bridge draws the full list of missing-value messages.
        parse("discord: {enabled: true, token: '  '}")
        assertEquals(
            listOf(
                "discord.token: is empty. Paste the bot token from the Developer Portal (or set KOBAN_DISCORD_TOKEN)",
                "discord.guild-id: expected a Discord ID (turn on Developer Mode, then right-click it and Copy ID)",
                "discord.channel-id: expected a Discord ID (turn on Developer Mode, then right-click it and Copy ID)",
                "discord.roles: no roles are set, so nobody can use the buttons on Discord yet",
            ),
            sink.pathMessages(),
        )
        // The missing roles are reported last, and only as a warning.
        assertEquals(ConfigError.Severity.WARNING, sink.last().severity)
        sink.clear()
        // The config token 'bad' is overridden by the environment value, which is trimmed and
        // raises no error. The guild-id given as text '12' and the channel-id given as the number
        // 34 both parse.
        val env = parse("discord: {enabled: true, token: 'bad', guild-id: '12', channel-id: 34, roles: {claim: [5]}}", " $token ")
        assertEquals(emptyList<String>(), sink.pathMessages())
        assertEquals(listOf(token, 12L, 34L), listOf(env.token.reveal(), env.guildId, env.channelId))
    }

    @Test
    fun `a disabled bridge still reports malformed values`() {
        val settings = parse(
            """
            discord:
              token: not-a-token
              guild-id: "  "
              channel-id: -5
              avatar-url: "http://example.org/<uuid>.png"
              roles: {claim: [5, "x", "7"], Resolve: 9, bogus: [1], view: []}
            """,
        )
        assertEquals(
            listOf(
                "discord.token: doesn't look like a bot token (expected three parts separated by dots, 11 characters given)",
                "discord.channel-id: expected a Discord ID (turn on Developer Mode, then right-click it and Copy ID)",
                "discord.avatar-url: expected an https:// address containing <uuid>, <uuid-plain> or <name>",
                "discord.roles.claim: \"x\" isn't a role ID (right-click the role, then Copy Role ID)",
                "discord.roles.bogus: unknown action (expected one of: view, claim, resolve, punish, note, override, admin)",
            ),
            sink.pathMessages(),
        )
        // The blank guild-id goes unreported while the bridge is disabled, but the negative
        // channel-id does not. Both read as 0.
        assertEquals(listOf(0L, 0L), listOf(settings.guildId, settings.channelId))
        // Valid IDs survive next to the rejected "x", including "7" written as text.
        assertEquals(true, settings.roles.allows(listOf(7L), StaffAction.CLAIM))
        // The Resolve key matches regardless of case, and a single ID counts as a one-entry list.
        // The empty view list raises nothing.
        assertEquals(true, settings.roles.allows(listOf(9L), StaffAction.RESOLVE))
        sink.clear()
        parse("discord: {avatar-url: 'https://example.org/static.png'}")
        // An https address with none of the placeholders still draws one error.
        assertEquals(1, sink.size)
    }
}
