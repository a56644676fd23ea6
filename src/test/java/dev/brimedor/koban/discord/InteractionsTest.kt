/*
 * Drives Interactions with mocked JDA events against the fixture's real report store, then checks
 * both the stored state and what the bot said back. Every event is a relaxed mock whose replies,
 * hook messages and edits append to said, and whose follow-up components land in rows. Each
 * handler call is followed by settle, so launched work finishes before the asserts. said() strips
 * unfilled value slots and empties the list, so each assertion sees only the lines since the last
 * one. Each test gets a fresh fixture, so the first filed report has id 1.
 */
package dev.brimedor.koban.discord

import dev.brimedor.koban.domain.actor.Actor
import dev.brimedor.koban.domain.actor.Source
import dev.brimedor.koban.domain.report.DiscordRef
import dev.brimedor.koban.domain.report.Outcome
import dev.brimedor.koban.domain.report.ReportId
import dev.brimedor.koban.domain.report.ReportStatus
import dev.brimedor.koban.game.ActionRunner
import io.mockk.coEvery
import io.mockk.coVerify
import io.mockk.every
import io.mockk.mockk
import io.mockk.verify
import kotlinx.coroutines.runBlocking
import net.dv8tion.jda.api.components.MessageTopLevelComponent
import net.dv8tion.jda.api.components.actionrow.ActionRow
import net.dv8tion.jda.api.entities.Member
import net.dv8tion.jda.api.entities.Message
import net.dv8tion.jda.api.entities.channel.ChannelType
import net.dv8tion.jda.api.entities.emoji.Emoji
import net.dv8tion.jda.api.events.interaction.ModalInteractionEvent
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent
import net.dv8tion.jda.api.events.interaction.component.StringSelectInteractionEvent
import net.dv8tion.jda.api.events.message.MessageReceivedEvent
import net.dv8tion.jda.api.interactions.InteractionHook
import net.dv8tion.jda.api.interactions.callbacks.IReplyCallback
import net.dv8tion.jda.api.modals.Modal
import net.dv8tion.jda.api.requests.restaction.WebhookMessageCreateAction
import net.dv8tion.jda.api.requests.restaction.WebhookMessageEditAction
import net.dv8tion.jda.api.utils.messages.MessageCreateData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class InteractionsTest {
    private val f = DiscordFixture().ready()
    private val interactions = Interactions(f.core, f.bot)
    /**
     * Holds MOD_ROLE, granted ADMIN in the fixture; member 12 with CLAIM_ROLE and member 13 with
     * no role are the contrast cases.
     */
    private val mod = staffMember(11, MOD_ROLE)

    /** Everything the bot said back, in order, without the message values left unfilled. */
    private val said = mutableListOf<String>()
    private val rows = mutableListOf<ActionRow>()
    private val send = mockk<WebhookMessageCreateAction<Message>>(relaxed = true).also { a ->
        every { a.setEphemeral(any()) } returns a
        // The vararg arrives as one array argument, so each argument is flattened before the
        // ActionRows are kept.
        every { a.setComponents(*anyVararg<MessageTopLevelComponent>()) } answers { rows += args.flatMap { (it as? Array<*>)?.toList() ?: listOf(it) }.filterIsInstance<ActionRow>(); a }
        a.submits()
    }
    private val edit = mockk<WebhookMessageEditAction<Message>>(relaxed = true).also { a ->
        every { a.setComponents(*anyVararg<MessageTopLevelComponent>()) } answers { said += "(components cleared)"; a }
        a.submits()
    }
    private val hook = mockk<InteractionHook>(relaxed = true).also { h ->
        every { h.setEphemeral(any()) } returns h
        // Follow-up messages and original edits are recorded like direct replies, so said keeps
        // them in the order they were made.
        every { h.sendMessage(any<String>()) } answers { said += firstArg<String>(); send }
        every { h.editOriginal(any<String>()) } answers { said += firstArg<String>(); edit }
    }

    private fun said() = said.map(::shown).also { said.clear() }

    /**
     * Every event type is mocked the same way: the guild answers only its id and the user id
     * repeats the member's id, while more adds the stubs a given event type needs.
     */
    private inline fun <reified E : IReplyCallback> event(member: Member = mod, guild: Long = GUILD, crossinline more: E.() -> Unit): E =
        mockk<E>(relaxed = true) {
            every { this@mockk.guild } returns mockk { every { idLong } returns guild }
            every { this@mockk.member } returns member
            every { user } returns mockk { every { id } returns member.id }
            every { hook } returns this@InteractionsTest.hook
            every { reply(any<String>()) } answers { said += firstArg<String>(); mockk(relaxed = true) }
            more()
        }

    /**
     * The bot's edits of the clicked message count as replies too, and the edit's setComponents
     * returns itself so chaining keeps working.
     */
    private fun click(id: String, member: Member = mod, guild: Long = GUILD) = event<ButtonInteractionEvent>(member, guild) {
        every { componentId } returns id
        every { editMessage(any<String>()) } answers {
            said += firstArg<String>()
            mockk(relaxed = true) { every { setComponents(*anyVararg<MessageTopLevelComponent>()) } returns this@mockk }
        }
    }.also { interactions.onButtonInteraction(it); f.settle() }

    private fun report(id: ReportId) = runBlocking { f.reports.find(id)!! }

    @Test
    fun `the claim button claims, releases and is refused for another's claim, outside the server or without a role`() {
        val id = f.file("Alice").id
        // Order matters: 11 claims, 12 is refused while 11 holds it, then 11's second click
        // releases it, leaving the report OPEN.
        click("koban:claim:1")
        assertEquals(11L, report(id).claim?.by?.discord)
        click("koban:claim:1", staffMember(12, CLAIM_ROLE))
        click("koban:claim:1")
        assertEquals(ReportStatus.OPEN, report(id).status)
        // Each of these is refused on its own ground: an unknown id, guild 3 and a member with no
        // roles; the foreign other: id gets no reply at all, so seven clicks give six lines.
        click("koban:claim:99")
        click("koban:claim:1", guild = 3)
        click("koban:claim:1", staffMember(13))
        click("other:claim:1")
        assertEquals(listOf("reply-claimed id=1", "reply-rejected-claimed-by-other id=1 staff=Mod11",
            "reply-unclaimed id=1", "reply-not-found id=99", "reply-wrong-server",
            "reply-no-permission action=claim"), said())
    }

    @Test
    fun `resolve and dismiss open their modals, whose submissions close the report with outcome and note`() {
        val modals = mutableListOf<Modal>()
        // No report exists yet; the modal opens from the id in the button alone.
        for (kind in listOf("resolve", "dismiss")) click("koban:$kind:1").let { e -> verify { e.replyModal(capture(modals)) } }
        assertEquals(listOf("koban:m-resolve:1", "koban:m-dismiss:1"), modals.map { it.id })

        fun submit(modal: String, outcome: List<String>?, note: String?) = interactions.onModalInteraction(event<ModalInteractionEvent> {
            every { modalId } returns modal
            every { getValue("outcome") } returns outcome?.let { o -> mockk { every { asStringList } returns o } }
            every { getValue("note") } returns note?.let { n -> mockk { every { asString } returns n } }
        }).also { f.settle() }
        // Three different reported players, so none merge and the ids are 1, 2 and 3.
        val (a, b, c) = listOf("A", "B", "C").map { f.file("Alice", reported = it).id }
        // Outcome none gives NO_ACTION, and the note is trimmed to seen it.
        submit("koban:m-resolve:1", listOf("none"), "  seen it \n")
        // Without an outcome the resolution is ACTION_TAKEN, and a blank note saves no note.
        submit("koban:m-resolve:2", null, "   ")
        submit("koban:m-dismiss:3", null, "false alarm")
        // Report 3 is already dismissed, so this second submission is refused.
        submit("koban:m-dismiss:3", null, null)
        assertEquals(listOf(Outcome.NO_ACTION, Outcome.ACTION_TAKEN), listOf(a, b).map { report(it).closure?.outcome })
        assertEquals(listOf(listOf("seen it"), emptyList(), listOf("false alarm")),
            listOf(a, b, c).map { id -> runBlocking { f.reports.details(id)!!.notes.map { it.body } } })
        assertEquals(listOf("reply-resolved id=1 outcome=outcome-none", "reply-resolved id=2 outcome=outcome-action",
            "reply-dismissed id=3", "reply-rejected-already-closed id=3"), said())
    }

    @Test
    fun `the punish select previews the action, and only its picker may confirm or cancel it`() {
        val id = f.file("Alice").id
        // run resolves the report for real with the actor the bot passes as third argument, so the
        // status and log assertions below see a true resolution.
        coEvery { f.runner.preview(id, "ban", any(), true) } answers { ActionRunner.Preview.Ready(report(id), f.ban, "ban Griefer") }
        coEvery { f.runner.preview(id, "gone", any(), true) } returns ActionRunner.Preview.UnknownAction
        coEvery { f.runner.run(id, "ban", any(), true) } answers {
            ActionRunner.RunResult.Ran("ban Griefer", f.ban, runBlocking { f.reports.resolve(id, thirdArg(), Outcome.ACTION_TAKEN) })
        }
        fun pick(key: String) = interactions.onStringSelectInteraction(event<StringSelectInteractionEvent> {
            every { componentId } returns "koban:punish:1"
            every { values } returns listOf(key)
        }).also { f.settle() }
        // gone previews as UnknownAction and sends no buttons, so the only rows come from the ban
        // preview, whose ids end in the picker's id 11.
        pick("gone")
        pick("ban")
        assertEquals(listOf("koban:punish-yes:1:ban:11", "koban:punish-no:1:11"), rows.single().actionComponents.map { it.customId })

        val logged = mutableListOf<MessageCreateData>()
        // Thread 900 is linked to the report just below, so the action log sent to it is captured.
        every { f.guild.getThreadChannelById(900L)!!.sendMessage(capture(logged)) } returns mockk(relaxed = true)
        runBlocking { f.reports.setDiscord(id, DiscordRef(900, 901)) }
        // Member 12 holds MOD_ROLE but is not the picker whose id 11 the buttons carry, and the
        // runner runs exactly once, as checked at the end.
        click("koban:punish-yes:1:ban:11", staffMember(12, MOD_ROLE))
        click("koban:punish-no:1:11", staffMember(12, MOD_ROLE))
        click("koban:punish-no:1:11")
        click("koban:punish-yes:1:ban:11")
        assertEquals(ReportStatus.RESOLVED, report(id).status)
        assertEquals("log-action staff=Mod11 action=Ban command=ban Griefer", shown(logged.single().content))
        assertEquals(listOf("punish-unknown", "punish-preview action=Ban player=Griefer command=ban Griefer",
            "punish-not-yours", "punish-cancelled", "punish-ran command=ban Griefer\nreply-resolved id=1 outcome=outcome-action",
            "(components cleared)"), said())
        coVerify(exactly = 1) { f.runner.run(any(), any(), any(), any()) }
    }

    @Test
    fun `reports open lists the active reports and lookup a player's, for any staff role`() {
        // The default member holds only CLAIM_ROLE, which is enough for viewing; member 13 without
        // roles is refused with action=view.
        fun slash(sub: String, player: String? = null, member: Member = staffMember(12, CLAIM_ROLE)) =
            interactions.onSlashCommandInteraction(event<SlashCommandInteractionEvent>(member) {
                every { name } returns "reports"
                every { subcommandName } returns sub
                every { getOption("player") } returns player?.let { p -> mockk { every { asString } returns p } }
            }).also { f.settle() }
        // Runs before any report exists, giving open-empty.
        slash("open")
        val first = f.file("Alice").id
        // Bob files against the same Griefer, merging into report 1 so its count becomes 2; the
        // third report is dismissed and so leaves the open list.
        f.file("Bob")
        f.file("Alice", reported = "Other_1").also { runBlocking { f.reports.dismiss(it.id, Actor.CONSOLE) } }
        runBlocking {
            f.reports.setDiscord(first, DiscordRef(900, 901))
            // Griefer and Quiet become known players; No_body is never seen, and its underscore
            // comes back escaped.
            listOf("Griefer", "Quiet").forEach { f.directory.seen(playerRef(it)) }
        }
        slash("open")
        // The padded name is trimmed before lookup.
        slash("lookup", " Griefer ")
        slash("lookup", "Quiet")
        slash("lookup", "No_body")
        slash("open", member = staffMember(13))
        val lines = said()
        assertEquals("open-empty", lines[0])
        assertEquals(listOf("open-title count=1", "open-line id=1 count=2 thread=<#900> category=Cheating status=status-open"),
            lines[1].split("\n"))
        assertEquals(listOf("lookup-title player=Griefer count=1", "lookup-line id=1 count=2 thread=<#900> category=Cheating status=status-open"),
            lines[2].split("\n"))
        assertEquals(listOf("lookup-empty player=Quiet", "lookup-unknown player=No\\_body", "reply-no-permission action=view"), lines.drop(3))
    }

    @Test
    fun `a staff message in a report's thread is saved once as a note and marked, anything else is ignored`() {
        val id = f.file("Alice").id
        runBlocking { f.reports.setDiscord(id, DiscordRef(900, 901)) }
        // The defaults post as mod, a human, in thread 900, which is linked to the report; each
        // later call changes one of these to show that it is ignored.
        fun post(text: String, messageId: Long = 1, thread: Long = 900, member: Member = mod, bot: Boolean = false): Message {
            val msg = mockk<Message>(relaxed = true) { every { contentDisplay } returns text }
            interactions.onMessageReceived(mockk<MessageReceivedEvent>(relaxed = true) {
                every { isFromGuild } returns true
                every { channelType } returns ChannelType.GUILD_PUBLIC_THREAD
                every { author.isBot } returns bot
                every { isWebhookMessage } returns false
                every { this@mockk.member } returns member
                every { guild.idLong } returns GUILD
                every { message } returns msg
                every { messageIdLong } returns messageId
                every { channel.idLong } returns thread
            })
            f.settle()
            return msg
        }
        val saved = post("  watch him  ")
        // Same message id as the saved note, so it is neither stored again nor marked.
        val again = post("watch him", messageId = 1)
        post("bot line", messageId = 2, bot = true)
        post("elsewhere", messageId = 3, thread = 901)
        // CLAIM_ROLE alone does not make a message a note.
        post("no role", messageId = 4, member = staffMember(12, CLAIM_ROLE))
        // A blank message is ignored, and the saved note above is trimmed.
        post("   ", messageId = 5)
        val notes = runBlocking { f.reports.details(id)!!.notes }
        assertEquals(listOf(Triple("watch him", 1L, Source.DISCORD)), notes.map { Triple(it.body, it.discordMessageId, it.source) })
        assertEquals("Mod11", notes.single().authorName)
        // Only the first post is marked with the reaction.
        verify(exactly = 1) { saved.addReaction(Emoji.fromUnicode("\uD83D\uDCDD")) }
        verify(exactly = 0) { again.addReaction(any()) }
    }
}
