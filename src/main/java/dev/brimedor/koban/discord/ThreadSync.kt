package dev.brimedor.koban.discord

import dev.brimedor.koban.KobanCore
import dev.brimedor.koban.domain.actor.Source
import dev.brimedor.koban.domain.report.Change
import dev.brimedor.koban.domain.report.DiscordRef
import dev.brimedor.koban.domain.report.ReportId
import dev.brimedor.koban.domain.report.ReportStatus
import dev.brimedor.koban.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import dev.brimedor.koban.platform.Messenger
import dev.brimedor.koban.service.ReportChange
import dev.brimedor.koban.service.ReportListener
import dev.brimedor.koban.storage.repo.ReportQuery
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Level
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.dv8tion.jda.api.components.actionrow.ActionRow
import net.dv8tion.jda.api.entities.channel.attribute.IThreadContainer
import net.dv8tion.jda.api.entities.channel.concrete.ForumChannel
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel
import net.dv8tion.jda.api.entities.channel.concrete.ThreadChannel
import net.dv8tion.jda.api.entities.channel.forums.ForumTagSnowflake
import net.dv8tion.jda.api.entities.channel.middleman.GuildChannel
import net.dv8tion.jda.api.exceptions.ErrorResponseException
import net.dv8tion.jda.api.requests.ErrorResponse

/**
 * Mirrors reports into Discord and keeps them there. One task runs reports to Discord — strictly FIFO, one at a time, so two changes for one
 * report land in the order they happened. A thread update re-draws the *current* state of its report, so a burst of edits can collapse into a single
 * redraw; log messages are posted in order. A periodic sweep redraws reports that are not yet in sync.
 */
internal class ThreadSync(private val core: KobanCore, private val bot: DiscordBot) : ReportListener {

    /** Replaced on every [start], so each session drains a fresh channel — otherwise stopping the old worker could tear down the next one's. */
    @Volatile private var queue = Channel<Task>(Channel.UNLIMITED)

    /** Reports that already have a pending thread update, so a burst of changes enqueues one redraw rather than hundreds. */
    internal val queuedUpdates = ConcurrentHashMap.newKeySet<ReportId>()
    private var worker: Job? = null
    private var sweeper: Job? = null

    fun start() {
        // Stopping first ensures that only one worker and one sweeper run.
        stop()
        val fresh = Channel<Task>(Channel.UNLIMITED).also { queue = it }
        // Ids still pending from the closed queue would otherwise block their reports from ever
        // being queued again.
        queuedUpdates.clear()
        // Pass the new queue explicitly: reading the field here would race a late drain from the session that just stopped.
        worker = core.scope.launch(Dispatchers.IO) {
            // The id leaves the pending set before its redraw runs, so a change that lands
            // mid-redraw queues a fresh update instead of being folded into one that already read
            // the old state.
            fresh.consumeEach { task ->
                if (task is Task.Update) queuedUpdates.remove(task.id)
                process(task)
            }
        }
        sweeper = core.scope.launch(Dispatchers.IO) {
            while (isActive) {
                delay(SWEEP_MS)
                enqueueDirty()
            }
        }
    }

    fun stop() {
        worker?.cancel()
        sweeper?.cancel()
        worker = null
        sweeper = null
        queue.close()
    }

    private fun update(id: ReportId) {
        // trySend on an unlimited channel fails only once the channel is closed; after stop the
        // update is dropped and its id stays pending until the next start.
        if (queuedUpdates.add(id)) queue.trySend(Task.Update(id))
    }

    /** Queues a message for a report's thread. */
    private fun post(id: ReportId, text: String) {
        queue.trySend(Task.Post(id, text))
    }

    /** Every report that is not yet in sync with Discord. */
    suspend fun enqueueDirty() {
        if (bot.ready == null) return
        // At most 50 reports per sweep, so 120 unsynced reports need three sweeps, about three
        // minutes.
        core.reports.dirtyReports(SWEEP_BATCH).forEach { update(it.id) }
    }

    /** Every *active* report that has a thread. */
    suspend fun enqueueActive() {
        core.reports
            .list(ReportQuery(statuses = ReportStatus.ACTIVE, limit = SWEEP_BATCH))
            .filter { it.discord != null }
            .forEach { update(it.id) }
    }

    override suspend fun onChange(change: ReportChange) {
        if (bot.ready == null) return
        val content = bot.content
        val id = change.report.id
        when (change) {
            // The thread itself is redrawn by the update that follows; these put the event in its log.
            is ReportChange.Merged -> post(
                id,
                core.messenger.plain(
                    "discord.log-merged",
                    tag("reporter", DiscordText.escape(change.reporter.player.name)),
                    tag("category", DiscordText.escape(core.config.reasons.displayName(change.reporter.category))),
                    tag("details", change.reporter.details?.let { " — " + DiscordText.escape(it) } ?: ""),
                    tag("count", change.report.reporterCount),
                ),
            )
            // A note written in Discord is already in its thread.
            is ReportChange.NoteAdded -> {
                // Returning here also skips the redraw at the end.
                if (change.note.source == Source.DISCORD) return
                post(
                    id,
                    core.messenger.plain(
                        "discord.log-note",
                        tag("staff", DiscordText.escape(change.note.authorName)),
                        tag("source", source(change.note.source)),
                        tag("note", DiscordText.escape(change.note.body).replace("\n", "\n> ")),
                    ),
                )
                // A note only posts to the log; the thread is not redrawn for it.
                return
            }
            is ReportChange.Transitioned -> post(
                id,
                core.messenger.plain(
                    when (change.transition.change) {
                        Change.CLAIMED -> "discord.log-claimed"
                        Change.TAKEN_OVER -> "discord.log-taken-over"
                        Change.UNCLAIMED -> "discord.log-unclaimed"
                        Change.RESOLVED -> "discord.log-resolved"
                        Change.DISMISSED -> "discord.log-dismissed"
                        Change.REOPENED -> "discord.log-reopened"
                    },
                    tag("staff", DiscordText.escape(change.actor.displayName)),
                    tag("source", source(change.actor.source)),
                    tag("outcome", content.outcome(change.report.closure?.outcome)),
                    tag("note", change.note?.body?.let { "\n> " + DiscordText.escape(it).replace("\n", "\n> ") }.orEmpty()),
                ),
            )
            is ReportChange.Created -> { /* drawn by the update below */ }
        }
        update(id)
    }

    /**
     * The key comes from the enum name, e.g. DISCORD gives "discord.source-discord".
     */
    private fun source(source: Source) = core.messenger.plain("discord.source-${source.name.lowercase()}")

    private fun tag(name: String, value: Any): TagResolver = Messenger.tag(name, value)

    internal suspend fun process(task: Task) {
        // With no ready bot the task is dropped; the report stays unsynced and is picked up by a
        // later sweep.
        val ready = bot.ready ?: return
        try {
            when (task) {
                is Task.Update -> redraw(ready, task.id)
                is Task.Post -> {
                    // A report that no longer exists drops its message.
                    val report = core.reports.find(task.id) ?: return
                    // A report without a thread gets one first; if none can be made (closed and
                    // never threaded, or an unsupported channel), the message is dropped.
                    val discord = report.discord ?: redraw(ready, task.id) ?: return
                    findThread(ready, discord.threadId)?.sendMessage(bot.adapters.plain(task.text))?.submit()?.await()
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ErrorResponseException) {
            // Nothing was marked synced, so the sweep retries it.
            core.logger.warning("Discord: couldn't update report ${task.id} (${e.errorResponse.meaning}). It will be retried.")
        } catch (e: Exception) {
            core.logger.log(Level.WARNING, "Discord: couldn't update report ${task.id}; it will be retried", e)
        }
    }

    internal sealed interface Task {
        val id: ReportId

        data class Update(override val id: ReportId) : Task
        data class Post(override val id: ReportId, val text: String) : Task
    }

    private suspend fun redraw(ready: DiscordBot.State.Ready, id: ReportId): DiscordRef? {
        val details = core.reports.details(id) ?: return null
        val report = details.report
        val content = bot.content
        val embed = content.embed(report, details.reporters, details.evidence, details.notes.size)
        val components = bot.adapters.rows(report, core.config.actions.templates)
        val title = content.title(report)
        val channel = ready.channel

        val discord = report.discord
        // A thread that can't be found, even though one was recorded, is replaced by a new one,
        // and setDiscord then points the report at it.
        val existing = discord?.let { findThread(ready, it.threadId) }
        val (ref, thread) = if (discord == null || existing == null) {
            // A report that is already closed and never had a thread is marked synced without getting one.
            if (discord == null && report.status.isClosed) {
                core.reports.markDiscordSynced(id, report.version)
                return null
            }
            // The thread is recorded as soon as it exists, before any later call can fail, so a
            // retry edits this thread rather than creating a second one.
            create(channel, title, embed, components, content.tags(report, details.reporters, tagNames(channel)))
                ?.also { (created, _) -> core.reports.setDiscord(id, created) }
                ?: return null
        } else {
            val messageId = discord.messageId
            val thread = existing
            // Reopened first so the edits below go through; a closed report's thread is archived
            // again at the end.
            if (thread.isArchived) thread.manager.setArchived(false).submit().await()
            val edit = bot.adapters.edit(embed, components)
            if (channel is TextChannel && messageId != discord.threadId) {
                channel.editMessageById(messageId, edit).submit().await()
            } else {
                thread.editMessageById(messageId, edit).submit().await()
            }
            val manager = thread.manager
            // The name is only set when it differs, and name and tags go out in the single submit
            // below.
            if (thread.name != title) manager.setName(title)
            if (channel is ForumChannel) {
                manager.setAppliedTags(tags(channel, content.tags(report, details.reporters, tagNames(channel))))
            }
            manager.submit().await()
            discord to thread
        }

        // Closed reports' threads are archived.
        if (report.status.isClosed) thread.manager.setArchived(true).submit().await()
        // Only reached after every Discord call above succeeded; any exception leaves the report
        // unsynced for the sweep. The version is the one read at the start of the redraw.
        core.reports.markDiscordSynced(id, report.version)
        return ref
    }

    private suspend fun create(
        channel: GuildChannel,
        title: String,
        embed: EmbedSpec,
        components: List<ActionRow>,
        tags: List<String>,
    ): Pair<DiscordRef, ThreadChannel>? {
        val message = bot.adapters.create(embed, components)
        return when (channel) {
            is ForumChannel -> {
                val post = channel.createForumPost(title, message).setTags(tags(channel, tags)).submit().await()
                DiscordRef(post.threadChannel.idLong, post.message.idLong) to post.threadChannel
            }
            is TextChannel -> {
                val post = channel.sendMessage(message).submit().await()
                val thread = post.createThreadChannel(title).submit().await()
                DiscordRef(thread.idLong, post.idLong) to thread
            }
            // Only forum and text channels are handled.
            else -> null
        }
    }

    /** The names of the forum's tags, or none for any other channel. */
    private fun tagNames(channel: GuildChannel): Set<String> =
        (channel as? ForumChannel)?.availableTags?.map { it.name }?.toSet() ?: emptySet()

    /**
     * Tags are matched by name, ignoring case, against what the channel already has; a forum post takes at most five.
     */
    private fun tags(forum: ForumChannel, names: List<String>): List<ForumTagSnowflake> {
        val byName = forum.availableTags.associateBy { it.name.lowercase() }
        // Unknown names are dropped before the cap, so seven names with two unknown still yield
        // five tags.
        return names.mapNotNull { byName[it.lowercase()] }.take(DiscordLimits.FORUM_TAGS)
    }

    private suspend fun findThread(ready: DiscordBot.State.Ready, threadId: Long): ThreadChannel? {
        ready.guild.getThreadChannelById(threadId)?.let { return it }
        val container = ready.channel as? IThreadContainer ?: return null
        // A closed report's thread is archived, so look among the archived public threads.
        return try {
            // Only the most recent 500 archived threads are scanned, so an older one reads as
            // missing.
            container.retrieveArchivedPublicThreadChannels().takeAsync(ARCHIVE_SEARCH).await().find { it.idLong == threadId }
        } catch (e: ErrorResponseException) {
            // Lacking access counts as not found rather than as a failure, which leads redraw to
            // create a new thread.
            if (e.errorResponse == ErrorResponse.MISSING_PERMISSIONS || e.errorResponse == ErrorResponse.MISSING_ACCESS) null
            else throw e
        }
    }

    private companion object {
        const val SWEEP_MS = 60_000L
        const val SWEEP_BATCH = 50

        /** How many archived threads are searched for a report's thread. */
        const val ARCHIVE_SEARCH = 500
    }
}
