/*
 * Tests how DiscordBot moves between Off, Failed and Ready, using DiscordFixture's mocked JDA,
 * guild and forum channel. Tests drive the bot through start, becomeReady and stop and check the
 * reason text of each state. The last test pins down which setting changes make needsReconnect ask
 * for a restart.
 */
package dev.brimedor.koban.discord

import dev.brimedor.koban.config.Secret
import io.mockk.every
import io.mockk.mockk
import kotlinx.coroutines.runBlocking
import net.dv8tion.jda.api.entities.channel.ChannelType
import net.dv8tion.jda.api.entities.channel.concrete.VoiceChannel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DiscordBotTest {

    @Test
    fun `a disabled bot is Off and a bad start or a wrong guild or channel ends Failed`() {
        val f = DiscordFixture()
        f.bot.start(discordSettings(enabled = false))
        assertEquals(DiscordBot.State.Off("discord.enabled is false"), f.bot.state)

        f.bot.start(discordSettings().copy(token = Secret("not a token")))
        // A token that can't be used leaves the bot Failed as soon as it starts.
        assertTrue((f.bot.state as DiscordBot.State.Failed).reason.startsWith("the bot couldn't start"), "${f.bot.state}")

        // The application id appears in the invite link of the missing-guild reason.
        every { f.jda.selfUser.applicationIdLong } returns 77L
        val voice = mockk<VoiceChannel>(relaxed = true) { every { type } returns ChannelType.VOICE }
        // Each case breaks one link: no guild, then no channel, then a voice channel in place of
        // the fixture's forum.
        for ((guild, channel, reason) in listOf(
            Triple(null, f.forum, "the bot isn't in the server with guild-id 1. Invite it with: https://discord.com/oauth2/authorize?client_id=77&"),
            Triple(f.guild, null, "there's no channel 2 "),
            Triple(f.guild, voice, "channel 2 is a voice;"),
        )) {
            every { f.jda.getGuildById(GUILD) } returns guild
            every { f.guild.getGuildChannelById(CHANNEL) } returns channel
            // becomeReady suspends, so runBlocking runs it to its end before the state is read.
            runBlocking { f.bot.becomeReady(f.jda) }
            val failed = assertInstanceOf(DiscordBot.State.Failed::class.java, f.bot.state).reason
            assertTrue(failed.startsWith(reason), failed)
        }
    }

    @Test
    fun `a stop while the commands register leaves the bot Off`() {
        val f = DiscordFixture()
        // stop runs inside command registration, which then throws, yet the state must read as
        // stopped rather than Failed.
        every { f.guild.updateCommands() } answers { f.bot.stop(); throw IllegalStateException("offline") }
        f.ready()
        assertEquals(DiscordBot.State.Off("stopped"), f.bot.state)
    }

    @Test
    fun `needsReconnect only for connection changes or a bot that is wanted on but not running`() {
        val f = DiscordFixture(discordSettings(enabled = false))
        // For a disabled bot, an avatar change alone doesn't call for a reconnect, but enabling
        // the bot does.
        assertEquals(false, f.bot.needsReconnect(discordSettings(enabled = false).copy(avatarUrl = "https://x/<name>")))
        assertEquals(true, f.bot.needsReconnect(discordSettings()))

        val ready = DiscordFixture().ready()
        assertInstanceOf(DiscordBot.State.Ready::class.java, ready.bot.state)
        val now = discordSettings()
        val next = listOf(now, now.copy(avatarUrl = "https://x/<name>", createTags = true), now.copy(syncNotes = false),
            now.copy(token = Secret("d.e.f")), now.copy(channelId = 3))
        // Avatar and tag changes apply without reconnecting, while sync-notes, token and channel
        // changes each require one.
        assertEquals(listOf(false, false, true, true, true), next.map(ready.bot::needsReconnect))
    }
}
