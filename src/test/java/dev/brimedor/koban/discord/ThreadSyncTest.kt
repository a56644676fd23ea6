/*
 * Drives the forum thread sync against mocked Discord objects, while the real report store in the
 * fixture changes state. Created posts, applied tag ids, sent log lines and archive calls are
 * captured in lists. The first test registers the sync as a store listener, starts it, and polls
 * the store until the report's discordDirty flag clears. The second calls process directly with an
 * Update task, so each step finishes before the next assertion. Every mocked thread shares one
 * manager, so a verify on the manager covers whichever thread the sync touched.
 */
package dev.brimedor.koban.discord

import dev.brimedor.koban.domain.actor.Actor
import dev.brimedor.koban.domain.report.DiscordRef
import dev.brimedor.koban.domain.report.Outcome
import dev.brimedor.koban.domain.report.ReportId
import io.mockk.every
import io.mockk.mockk
import io.mockk.verify
import io.mockk.verifyOrder
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import net.dv8tion.jda.api.entities.channel.concrete.ThreadChannel
import net.dv8tion.jda.api.entities.channel.forums.ForumPost
import net.dv8tion.jda.api.entities.channel.forums.ForumTagSnowflake
import net.dv8tion.jda.api.managers.channel.concrete.ThreadChannelManager
import net.dv8tion.jda.api.requests.restaction.ForumPostAction
import net.dv8tion.jda.api.utils.messages.MessageCreateData
import net.dv8tion.jda.api.utils.messages.MessageEditData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ThreadSyncTest {
    private val f = DiscordFixture().ready()
    private val mod = Actor.discord(11, "Mod")
    /**
     * Tag ids from each setAppliedTags call, in call order, so the first and last edits can be
     * compared.
     */
    private val applied = mutableListOf<List<Long>>()
    /**
     * Relaxed, so calls without a stub, such as submit, still succeed; the setters return the
     * manager itself so the sync can chain them.
     */
    private val manager = mockk<ThreadChannelManager>(relaxed = true).also { m ->
        every { m.setName(any()) } returns m
        every { m.setAppliedTags(any<Collection<ForumTagSnowflake>>()) } answers {
            applied += firstArg<Collection<ForumTagSnowflake>>().map { it.idLong }
            m
        }
        every { m.setArchived(any()) } returns m
        m.submits()
    }

    /** Threads Discord can find by id, threads in the archive, and the posts made: title and tag ids. */
    private val threads = mutableMapOf<Long, ThreadChannel>()
    /**
     * What the archived-thread lookup returns; a thread listed here but missing from threads is
     * reachable only through the archive.
     */
    private val archived = mutableListOf<ThreadChannel>()
    private val created = mutableListOf<Pair<String, List<Long>>>()
    private val logged = mutableListOf<String>()
    /**
     * Id for the next created post; the post's first message gets this id plus one.
     */
    private var nextThread = 900L

    /**
     * Builds a thread whose message edits succeed and whose sent messages are recorded in logged
     * in their shown form.
     */
    private fun thread(id: Long, title: String) = mockk<ThreadChannel>(relaxed = true) {
        every { idLong } returns id
        every { name } returns title
        every { manager } returns this@ThreadSyncTest.manager
        every { editMessageById(any<Long>(), any<MessageEditData>()) } returns mockk { submits() }
        every { sendMessage(any<MessageCreateData>()) } answers {
            logged += shown(firstArg<MessageCreateData>().content)
            mockk { submits() }
        }
    }

    init {
        // An unknown id gives null, which is how a thread missing from the map looks lost to the
        // sync.
        every { f.guild.getThreadChannelById(any<Long>()) } answers { threads[firstArg()] }
        // Answers a take of 500 archived threads with a snapshot of archived as it is at call
        // time.
        every { f.forum.retrieveArchivedPublicThreadChannels().takeAsync(500) } answers { CompletableFuture.completedFuture(archived.toList()) }
        every { f.forum.createForumPost(any(), any()) } answers {
            val title = firstArg<String>()
            // Registers the new thread and steps the id by two, so thread 900 has message 901 and
            // the next post gets 902 and 903 without overlap.
            val t = thread(nextThread, title).also { threads[nextThread] = it; nextThread += 2 }
            mockk<ForumPostAction> {
                every { setTags(any<Collection<ForumTagSnowflake>>()) } answers {
                    created += title to firstArg<Collection<ForumTagSnowflake>>().map { it.idLong }
                    self as ForumPostAction
                }
                submits(mockk<ForumPost> { every { threadChannel } returns t; every { message.idLong } returns t.idLong + 1 })
            }
        }
    }

    private fun report(id: ReportId) = runBlocking { f.reports.find(id)!! }

    /**
     * Polls every 20 ms until the stored report is no longer dirty, and fails after ten seconds so
     * a stalled sync cannot hang the test.
     */
    private fun synced(id: ReportId) {
        val end = System.nanoTime() + 10_000_000_000
        while (report(id).discordDirty) {
            check(System.nanoTime() < end) { "report $id never synced" }
            Thread.sleep(20)
        }
    }

    @Test
    fun `the sync posts a report to the forum, logs and redraws each change, and archives it once closed`() {
        // The sync hears store changes through this listener; without it nothing would reach the
        // sync.
        f.reports.addListener(f.bot.sync)
        f.bot.sync.start()
        try {
            val id = f.file("Alice").id
            synced(id)
            // One post, created with two tag ids; its title carries the report number, category
            // and reported name.
            assertEquals(listOf("#1 · Cheating · Griefer" to listOf(10L, 13L)), created)
            // Thread 900 and its first message 901, from nextThread and that id plus one.
            assertEquals(DiscordRef(900, 901), report(id).discord)

            runBlocking { f.reports.claim(id, mod) }
            synced(id)
            // A second report by Bob in another category merges into the first, which the renamed
            // title shows as +1.
            f.file("Bob", category = "spam")
            synced(id)
            verify { manager.setName("#1 · Cheating +1 · Griefer") }
            // No archive call while the report is still open.
            verify(exactly = 0) { manager.setArchived(any()) }

            runBlocking { f.reports.resolve(id, mod, Outcome.ACTION_TAKEN, "done") }
            synced(id)
            // The claim edit applied 11 and 13, the resolve edit 12 and 13, so only the first tag
            // id changed.
            assertEquals(listOf(11L, 13L), applied.first())
            assertEquals(listOf(12L, 13L), applied.last())
            verify(exactly = 1) { manager.setArchived(true) }
            // One log message per change, in order: claim, merge, then the resolution with its
            // note quoted.
            assertEquals(listOf("log-claimed staff=Mod outcome=outcome-none source=source-discord note=",
                "log-merged count=2 category=Spam reporter=Bob details= — flying",
                "log-resolved staff=Mod outcome=outcome-action source=source-discord note=\n> done"), logged)
            // Every change edited the same thread instead of posting again.
            assertEquals(1, created.size)
        } finally {
            f.bot.sync.stop()
        }
    }

    @Test
    fun `a closed report gets no new thread, an archived one is reopened to edit, a lost one replaced, a failed edit retried`() {
        val quiet = f.file("Alice", reported = "Quiet").id
        runBlocking { f.reports.dismiss(quiet, mod) }
        // A dismissed report that never had a thread is marked synced without any post.
        runBlocking { f.bot.sync.process(ThreadSync.Task.Update(quiet)) }
        assertEquals(null to false, report(quiet).let { it.discord to it.discordDirty })
        assertEquals(emptyList<Any>(), created)

        val id = f.file("Alice").id
        // Points the report at thread 700, which exists only in the archive.
        runBlocking { f.reports.setDiscord(id, DiscordRef(700, 701)) }
        val old = thread(700, "#2 · Cheating · Griefer").also { archived += it }
        every { old.isArchived } returns true
        runBlocking { f.bot.sync.process(ThreadSync.Task.Update(id)) }
        // The thread is unarchived before its message is edited, and the manager changes are
        // submitted after.
        verifyOrder {
            manager.setArchived(false)
            old.editMessageById(701L, any<MessageEditData>())
            manager.submit()
        }
        assertEquals(false, report(id).discordDirty)

        // With the archive empty and 700 absent from threads, the thread is lost, so the next
        // update posts a new one.
        archived.clear()
        runBlocking { f.reports.claim(id, mod) }
        runBlocking { f.bot.sync.process(ThreadSync.Task.Update(id)) }
        assertEquals(listOf("#2 · Cheating · Griefer" to listOf(11L, 13L)), created)
        assertEquals(DiscordRef(900, 901), report(id).discord)

        every { threads.getValue(900).editMessageById(901L, any<MessageEditData>()) } throws IllegalStateException("Discord is down")
        runBlocking { f.reports.unclaim(id, mod) }
        runBlocking { f.bot.sync.process(ThreadSync.Task.Update(id)) }
        // A failed edit leaves the report dirty for a later retry and posts no other thread.
        assertEquals(true, report(id).discordDirty)
        assertEquals(1, created.size)
    }
}
