package dev.brimedor.koban.discord

import dev.brimedor.koban.KobanCore
import dev.brimedor.koban.config.DiscordSettings
import dev.brimedor.koban.platform.Messenger
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.dv8tion.jda.api.JDA
import net.dv8tion.jda.api.JDABuilder
import net.dv8tion.jda.api.OnlineStatus
import net.dv8tion.jda.api.Permission
import net.dv8tion.jda.api.entities.Guild
import net.dv8tion.jda.api.entities.channel.concrete.ForumChannel
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel
import net.dv8tion.jda.api.entities.channel.forums.ForumTagData
import net.dv8tion.jda.api.entities.channel.middleman.GuildChannel
import net.dv8tion.jda.api.events.session.ReadyEvent
import net.dv8tion.jda.api.events.session.ShutdownEvent
import net.dv8tion.jda.api.exceptions.InvalidTokenException
import net.dv8tion.jda.api.hooks.ListenerAdapter
import net.dv8tion.jda.api.requests.CloseCode
import net.dv8tion.jda.api.requests.GatewayIntent
import net.dv8tion.jda.api.utils.cache.CacheFlag

/**
 * Owns the JDA connection. Errors end in a [State.Failed] with a clear message rather
 * than blocking startup; reports keep working in game.
 */
class DiscordBot(internal val core: KobanCore) {

    sealed interface State {
        data class Off(val reason: String) : State
        data object Connecting : State
        data class Ready(val jda: JDA, val guild: Guild, val channel: GuildChannel) : State {
            val isForum: Boolean get() = channel is ForumChannel
        }
        data class Failed(val reason: String) : State
    }

    /**
     * Written from JDA and coroutine threads, and read from others.
     */
    @Volatile var state: State = State.Off("not started")
        private set

    /** The JDA instance this bot built; a shutdown event from any other instance is stale. */
    @Volatile private var jda: JDA? = null

    /** Current settings. */
    @Volatile var settings: DiscordSettings = core.config.discord
        private set

    val adapters = JdaAdapters(text = { key -> core.messenger.plain(key) })
    internal val sync: ThreadSync = ThreadSync(core, this)
    private val interactions = Interactions(core, this)

    /**
     * Built anew on each read, so the reason labels and priorities come from the config as it
     * stands then.
     */
    val content: ThreadContent get() = ThreadContent(
        text = { key, values ->
            core.messenger.plain(key, *values.map { (k, v) -> Messenger.tag(k, v) }.toTypedArray())
        },
        categoryName = core.config.reasons::displayName,
        priority = core.config.core.priority,
        avatar = { report -> settings.avatar(report.reported.uuid, report.reported.name) },
    )

    /** Starts the connection with [next], or records that the bot is off. */
    fun start(next: DiscordSettings) {
        settings = next
        if (!next.enabled) {
            state = State.Off("discord.enabled is false")
            core.logger.info("Discord bot is off (discord.enabled: false in config.yml). " +
                "Everything works in game.")
            return
        }
        state = State.Connecting

        val intents = buildList {
            add(GatewayIntent.GUILD_MESSAGES)
            // MESSAGE_CONTENT is a privileged intent. If the portal doesn't allow it, the gateway
            // closes with DISALLOWED_INTENTS, handled in onShutdown.
            if (next.syncNotes) add(GatewayIntent.MESSAGE_CONTENT)
        }
        val built = try {
            // createLight turns off most caches, and FORUM_TAGS is switched back on because
            // ensureTags reads availableTags.
            JDABuilder.createLight(next.token.reveal(), intents)
                .enableCache(CacheFlag.FORUM_TAGS)
                .setStatus(OnlineStatus.ONLINE)
                .addEventListeners(Lifecycle(), interactions)
                .build()
        } catch (e: InvalidTokenException) {
            fail("the bot token was rejected. Copy a fresh one from the Developer Portal " +
                "(Bot > Reset Token).")
            return
        } catch (e: IllegalArgumentException) {
            fail("the bot couldn't start: ${e.message}")
            return
        }
        jda = built
        core.logger.info("Discord: connecting...")
        core.scope.launch {
            delay(CONNECT_WARNING_MS)
            // The identity check keeps a connection that has since been stopped or replaced from
            // logging this warning.
            if (state == State.Connecting && jda === built) {
                core.logger.warning("Discord: still not connected after 30s. Is the internet " +
                    "reachable from this host? Retrying in the background.")
            }
        }
    }

    fun stop() {
        // Sync stops even when no connection exists, so a failed start leaves no worker running.
        sync.stop()
        val current = jda ?: return
        // Clearing jda before shutdown makes onShutdown ignore this instance's own event, so the
        // state ends as Off, not Failed.
        jda = null
        state = State.Off("stopped")
        current.shutdown()
        try {
            // Waits at most SHUTDOWN_SECONDS for a clean close, then forces it.
            if (!current.awaitShutdown(SHUTDOWN_SECONDS, TimeUnit.SECONDS)) current.shutdownNow()
        } catch (e: InterruptedException) {
            current.shutdownNow()
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Whether moving from the current settings to [next] needs a full disconnect (as
     * opposed to a settings swap the live sync picks up): any connection-level setting
     * changed, or the bot is otherwise not running and the new settings want it on.
     */
    fun needsReconnect(next: DiscordSettings): Boolean =
        next.connection != settings.connection ||
            (next.enabled && state !is State.Ready && state != State.Connecting)

    /**
     * Applies config (from reload): disconnects only if connection-level settings
     * changed or the bot is otherwise not running, then (re)connects.
     */
    suspend fun apply(next: DiscordSettings) {
        // Without a reconnect the new settings just replace the old ones, and the live connection
        // stays.
        if (!needsReconnect(next)) {
            settings = next
            // Refresh the live threads with the new settings.
            if (ready != null) sync.enqueueActive()
            return
        }
        // stop() can block for up to SHUTDOWN_SECONDS, so it runs off the caller's thread.
        withContext(Dispatchers.IO) { stop() }
        start(next)
    }

    /** The readiness snapshot, or null while not Ready. */
    val ready: State.Ready? get() = state as? State.Ready

    internal fun fail(reason: String) {
        state = State.Failed(reason)
        core.logger.warning("Discord bot disabled: $reason " +
            "Reports keep working in game; fix config.yml and run /koban reload.")
    }

    internal suspend fun becomeReady(api: JDA) {
        // One snapshot of the settings, so a concurrent apply can't mix old and new ids within
        // this check.
        val s = settings
        val guild = api.getGuildById(s.guildId) ?: run {
            fail("the bot isn't in the server with guild-id ${s.guildId}. " +
                "Invite it with: ${inviteUrl(api.selfUser.applicationIdLong)}")
            return
        }
        val channel = guild.getGuildChannelById(s.channelId) ?: run {
            fail("there's no channel ${s.channelId} in ${guild.name} the bot can see.")
            return
        }
        if (channel !is ForumChannel && channel !is TextChannel) {
            fail("channel ${s.channelId} is a ${channel.type.name.lowercase()}; " +
                "use a forum channel (best) or a text channel.")
            return
        }

        val missing = missingPermissions(guild, channel)
        // Missing permissions only warn; the bot still becomes Ready.
        if (missing.isNotEmpty()) {
            core.logger.warning("Discord: the bot is missing ${missing.joinToString { it.getName() }} " +
                "in #${channel.name}. Run /koban setup for an invite link with the right permissions.")
        }
        if (channel is ForumChannel && s.createTags) ensureTags(channel)

        // Commands are registered before the state turns Ready. A registration failure only warns.
        registerCommands(guild)
        // A stop or reload during the requests above retired this connection; it must not turn Ready.
        if (jda !== api) return
        state = State.Ready(api, guild, channel)
        core.logger.info("Discord: connected as ${api.selfUser.name} to ${guild.name} / " +
            "#${channel.name} (${if (channel is ForumChannel) "forum" else "text channel with threads"}).")
        // Sync starts only once the state is Ready, then picks up reports changed while
        // disconnected.
        sync.start()
        sync.enqueueDirty()
    }

    /** Required channel permissions the bot lacks on [channel]. */
    fun missingPermissions(guild: Guild, channel: GuildChannel): List<Permission> {
        val self = guild.selfMember
        // MANAGE_CHANNEL is needed only when tags will be created on a forum.
        val needed = REQUIRED + if (settings.createTags && channel is ForumChannel) {
            listOf(Permission.MANAGE_CHANNEL)
        } else {
            emptyList()
        }
        return needed.filterNot { self.hasPermission(channel, it) }
    }

    // --- forum tags ---

    /**
     * Adds the tag names from [ThreadContent.allTagNames] that the forum lacks (compared
     * case-insensitively). Existing tags are kept, and no more are added than the forum
     * has room for under [MAX_FORUM_TAGS]. Needs MANAGE_CHANNEL.
     */
    private suspend fun ensureTags(forum: ForumChannel) {
        val existing = forum.availableTags
        // Names are compared in lowercase, so an existing "spam" tag counts as "Spam".
        val have = existing.map { it.name.lowercase() }.toSet()
        val toAdd = content.allTagNames(core.config.reasons.keys)
            .distinct()
            .filter { it.lowercase() !in have }
        if (toAdd.isEmpty()) return

        // With 18 existing tags and 5 missing, room is 2 and only the first two are added.
        val room = MAX_FORUM_TAGS - existing.size
        if (room <= 0) {
            core.logger.warning("Discord: the forum already has ${existing.size} tags (the most " +
                "Discord allows); Koban's tags weren't added.")
            return
        }
        // setAvailableTags sets the whole list, so the existing tags are passed along with the new
        // ones.
        val tags = existing + toAdd.take(room).map { ForumTagData(it) }
        try {
            forum.manager.setAvailableTags(tags).submit().await()
            core.logger.info("Discord: added forum tags ${toAdd.take(room).joinToString()}.")
        } catch (e: Exception) {
            // Lists every missing tag, including any that didn't fit.
            core.logger.warning("Discord: couldn't add forum tags (${e.message}). Give the bot " +
                "Manage Channels, or create them yourself: ${toAdd.joinToString()}.")
        }
    }

    private suspend fun registerCommands(guild: Guild) {
        try {
            guild.updateCommands().addCommands(interactions.commandData()).submit().await()
        } catch (e: Exception) {
            core.logger.warning("Discord: couldn't register slash commands (${e.message}). " +
                "Re-invite the bot with the applications.commands scope (/koban setup).")
        }
    }

    // --- JDA lifecycle events ---

    private inner class Lifecycle : ListenerAdapter() {
        override fun onReady(event: ReadyEvent) {
            // becomeReady awaits REST calls, so it runs in a coroutine rather than on JDA's event
            // thread.
            core.scope.launch(Dispatchers.IO) { becomeReady(event.jda) }
        }

        override fun onShutdown(event: ShutdownEvent) {
            // Only the current session may tear state down.
            if (event.jda !== jda) return
            // A shutdown with no close code leaves the state as it is; only a gateway close marks
            // a failure.
            val code = event.closeCode ?: return
            val reason = when (code) {
                CloseCode.AUTHENTICATION_FAILED ->
                    "the bot token was rejected. Copy a fresh one from the Developer Portal " +
                        "(Bot > Reset Token)."
                CloseCode.DISALLOWED_INTENTS ->
                    "discord.sync-notes needs the Message Content intent. Turn it on in the " +
                        "Developer Portal (Bot > Privileged Gateway Intents) or set sync-notes: false."
                else -> "Discord closed the connection (${event.closeCode})."
            }
            // With jda cleared, a later stop() returns early and leaves the Failed reason in
            // place.
            jda = null
            fail(reason)
        }
    }

    companion object {
        /** Warn if the gateway hasn't come up by this point. */
        private const val CONNECT_WARNING_MS = 30_000L
        private const val SHUTDOWN_SECONDS = 5L

        /** Discord allows at most 20 tags per forum. */
        private const val MAX_FORUM_TAGS = 20

        /** The channel permissions the bot needs; [missingPermissions] warns about any it lacks. */
        val REQUIRED = listOf(
            Permission.VIEW_CHANNEL,
            Permission.MESSAGE_SEND,
            Permission.MESSAGE_SEND_IN_THREADS,
            Permission.CREATE_PUBLIC_THREADS,
            Permission.MANAGE_THREADS,
            Permission.MESSAGE_EMBED_LINKS,
            Permission.MESSAGE_HISTORY,
            Permission.MESSAGE_ADD_REACTION,
        )

        /** [REQUIRED] plus MANAGE_CHANNEL; the permissions [inviteUrl] asks for. */
        val INVITE = REQUIRED + Permission.MANAGE_CHANNEL

        /** Builds a full invite link for [applicationId] with the right scopes + permissions. */
        fun inviteUrl(applicationId: Long): String =
            "https://discord.com/oauth2/authorize?client_id=$applicationId" +
                "&scope=bot%20applications.commands&permissions=${Permission.getRaw(INVITE)}"

        /** The application id is the base64-decoded first segment of a bot token. */
        fun applicationIdFromToken(token: String): Long? = try {
            val first = token.substringBefore('.')
            // Rounds the segment length up to a multiple of four with '=' padding: an 18-character
            // segment becomes 20 characters, ending in two '='.
            val padded = first.padEnd((first.length + 3) / 4 * 4, '=')
            // Decoded text that isn't a plain number yields null. Malformed base64 throws
            // IllegalArgumentException, which also ends in null.
            String(Base64.getUrlDecoder().decode(padded), Charsets.US_ASCII).toLongOrNull()
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
