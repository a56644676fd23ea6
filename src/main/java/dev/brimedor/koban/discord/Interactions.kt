/*
 * Routes Discord interactions into the core. Slash commands, buttons, select menus, modals and
 * thread messages each arrive through a ListenerAdapter override, pass the guild and role checks
 * in permitted, and are acknowledged before any slow work. The remaining work runs on the core's
 * coroutine scope: it builds an Actor from the member and its link, calls the report service,
 * action runner or link service, and words the result through text and describe. Punishing takes
 * two steps: the select menu shows a preview with confirm and cancel buttons whose ids carry the
 * chosen key and the opener's user id, and only the confirm button runs the action.
 */
package dev.brimedor.koban.discord

import dev.brimedor.koban.KobanCore
import dev.brimedor.koban.config.DiscordSettings
import dev.brimedor.koban.domain.actor.Actor
import dev.brimedor.koban.domain.permission.StaffAction
import dev.brimedor.koban.domain.report.Change
import dev.brimedor.koban.domain.report.Outcome
import dev.brimedor.koban.domain.report.Rejection
import dev.brimedor.koban.domain.report.ReportId
import dev.brimedor.koban.domain.report.ReportStatus
import dev.brimedor.koban.game.ActionRunner
import dev.brimedor.koban.platform.Messenger
import dev.brimedor.koban.service.LinkResult
import dev.brimedor.koban.service.NoteResult
import dev.brimedor.koban.service.TransitionResult
import dev.brimedor.koban.storage.repo.ReportQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.future.await
import net.dv8tion.jda.api.components.actionrow.ActionRow
import net.dv8tion.jda.api.components.buttons.Button
import net.dv8tion.jda.api.entities.Member
import net.dv8tion.jda.api.entities.emoji.Emoji
import net.dv8tion.jda.api.events.interaction.ModalInteractionEvent
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent
import net.dv8tion.jda.api.events.interaction.component.StringSelectInteractionEvent
import net.dv8tion.jda.api.events.message.MessageReceivedEvent
import net.dv8tion.jda.api.hooks.ListenerAdapter
import net.dv8tion.jda.api.interactions.InteractionHook
import net.dv8tion.jda.api.interactions.callbacks.IReplyCallback
import net.dv8tion.jda.api.interactions.commands.OptionType
import net.dv8tion.jda.api.interactions.commands.build.CommandData
import net.dv8tion.jda.api.interactions.commands.build.Commands
import net.dv8tion.jda.api.interactions.commands.build.SubcommandData
import java.util.concurrent.CancellationException
import java.util.logging.Level

/**
 * Routes Discord interactions: slash commands, modals, buttons, and notes saved from a report's
 * thread. It names the world, then hands it to [KobanCore] to act.
 */
class Interactions internal constructor(
    internal val core: KobanCore,
    private val bot: DiscordBot,
) : ListenerAdapter() {

    /**
     * Turns each name and value pair into a messenger tag and looks up the plain string for key,
     * so placeholders are filled by Messenger and not here.
     */
    internal fun text(key: String, vararg values: Pair<String, Any>): String =
        core.messenger.plain(key, *values.map { (k, v) -> Messenger.tag(k, v) }.toTypedArray())

    /**
     * Both are getters that read on every access, so they return what the core and bot hold at
     * call time rather than a value captured at construction.
     */
    private val runner: ActionRunner get() = core.actionRunner
    private val settings: DiscordSettings get() = bot.settings

    /** The ids of the roles the member holds (empty if there is no member). */
    private fun roles(member: Member?): List<Long> = member?.roles?.map { it.idLong }.orEmpty()

    /** Whether the member clears a coarse ceiling for [action]. */
    private fun allows(member: Member?, action: StaffAction): Boolean =
        settings.roles.allows(roles(member), action)

    /** Builds the [Actor] for a moderating member. */
    private suspend fun actor(member: Member): Actor {
        // Looks the link up by the member's Discord id; with no link, the uuid and name passed to
        // Actor.discord are null.
        val link = core.links.byDiscord(member.idLong)
        return Actor.discord(
            member.idLong,
            member.effectiveName,
            link?.minecraft?.uuid,
            link?.minecraft?.name,
        )
    }

    // ---- registration --------------------------------------------------------------------------

    /** Builds the application commands for [DiscordBot] to register. */
    fun commandData(): List<CommandData> = listOf(
        Commands.slash("reports", text("discord.cmd-reports"))
            .addSubcommands(
                SubcommandData("open", text("discord.cmd-open")),
                SubcommandData("lookup", text("discord.cmd-lookup"))
                    .addOption(OptionType.STRING, "player", text("discord.cmd-lookup-player"), true),
            ),
        Commands.slash("link", text("discord.cmd-link"))
            .addOption(OptionType.STRING, "code", text("discord.cmd-link-code"), true),
    )

    // ---- shared checks and replies -------------------------------------------------------------

    /**
     * Whether a moderating interaction may proceed: it comes from the one server, and the member
     * clears a coarse ceiling for [action]. Says no itself ([callback] is any [IReplyCallback]).
     */
    private fun permitted(callback: IReplyCallback, action: StaffAction): Boolean {
        // A direct message has no guild, so the null id never equals the configured one and is
        // refused here too.
        if (callback.guild?.idLong != settings.guildId) {
            callback.reply(text("discord.reply-wrong-server")).setEphemeral(true).queue()
            return false
        }
        // This is only the role ceiling; rejections such as ClaimedByOther, which describe words,
        // come back later from the service calls.
        if (!allows(callback.member, action)) {
            callback.reply(text("discord.reply-no-permission", "action" to action.key))
                .setEphemeral(true).queue()
            return false
        }
        return true
    }

    /**
     * Defers the reply (ephemeral) then runs [block] with the member, replying with whatever it
     * returns. Does nothing without a member.
     */
    private fun deferred(
        event: IReplyCallback,
        block: suspend (InteractionHook, Member) -> String,
    ) {
        // With no member nothing is sent, not even a deferral.
        val member = event.member ?: return
        // The ephemeral deferral is queued before any slow work because Discord expects an
        // acknowledgement within three seconds; the answer is sent later through the hook as a
        // follow-up.
        event.deferReply(true).queue()
        // Whatever block returns becomes the follow-up text; if block throws, launch logs it and
        // sends the generic failure line instead.
        launch(event.hook) { hook ->
            hook.setEphemeral(true).sendMessage(block(hook, member)).queue()
        }
    }

    /**
     * Runs [block] on the core's scope, logging and sending a generic reply if it throws.
     * A [CancellationException] is re-thrown.
     */
    private fun launch(hook: InteractionHook, block: suspend (InteractionHook) -> Unit) {
        // Runs on the core's scope so the coroutine's lifetime follows the core, and
        // Dispatchers.IO keeps the work off the JDA event thread.
        core.scope.launch(Dispatchers.IO) {
            try {
                block(hook)
            } catch (e: CancellationException) {
                // Rethrown so a cancelled scope stops the coroutine instead of being logged and
                // answered as a failed interaction.
                throw e
            } catch (e: Exception) {
                core.logger.log(Level.WARNING, "Discord: interaction failed", e)
                // runCatching keeps an exception thrown while building or queuing the failure
                // reply from escaping the coroutine.
                runCatching {
                    hook.setEphemeral(true)
                        .sendMessage(text("discord.reply-failed"))
                        .queue()
                }
            }
        }
    }

    // ---- buttons -------------------------------------------------------------------------------

    override fun onButtonInteraction(event: ButtonInteractionEvent) {
        // Component ids carry a kind, a report id and any extras; when parse gives null the click
        // is ignored, as it is for kinds not listed below.
        val parsed = Ids.parse(event.componentId) ?: return
        when (parsed.kind) {
            Ids.CLAIM -> {
                if (!permitted(event, StaffAction.CLAIM)) return
                deferred(event) { _, member ->
                    val actor = actor(member)
                    // The report is read inside the coroutine, so the toggle decision uses the
                    // claim as it stands at click time; a missing report ends with the not-found
                    // line.
                    val current = core.reports.find(parsed.id)
                        ?: return@deferred text("discord.reply-not-found", "id" to parsed.id.value)
                    // staff is null when the actor carries no staff identity, and then mine is
                    // false, so the click is treated as a claim.
                    val staff = actor.staff
                    // Clicking claim on a report the member already holds releases it.
                    val mine = staff != null && current.claim?.by?.sameAs(staff) == true
                    // The OVERRIDE flag comes from roles, separately from CLAIM, and is passed to
                    // whichever of unclaim or claim runs.
                    val override = allows(member, StaffAction.OVERRIDE)
                    if (mine) describe(parsed.id, core.reports.unclaim(parsed.id, actor, override))
                    else describe(parsed.id, core.reports.claim(parsed.id, actor, override))
                }
            }
            Ids.RESOLVE -> {
                if (!permitted(event, StaffAction.RESOLVE)) return
                // A modal has to be the first response to the click, so resolve and dismiss reply
                // with one instead of deferring; the work continues in onModalInteraction.
                event.replyModal(bot.adapters.resolveModal(parsed.id)).queue()
            }
            Ids.DISMISS -> {
                // Dismiss is gated by the RESOLVE permission, the same as resolve and reopen.
                if (!permitted(event, StaffAction.RESOLVE)) return
                event.replyModal(bot.adapters.dismissModal(parsed.id)).queue()
            }
            Ids.REOPEN -> {
                if (!permitted(event, StaffAction.RESOLVE)) return
                // Reopen asks for no note, so it skips the modal and defers directly.
                deferred(event) { _, member -> describe(parsed.id, core.reports.reopen(parsed.id, actor(member))) }
            }
            // Confirm does its own checks in confirmPunish: ownership first, then permitted.
            Ids.PUNISH_CONFIRM -> confirmPunish(event, parsed.id, parsed.extra)
            Ids.PUNISH_CANCEL -> {
                // Only the member who opened the menu can dismiss it.
                if (parsed.extra.firstOrNull() != event.user.id) return
                // setComponents with no arguments strips the buttons, so the preview can no longer
                // be confirmed after a cancel.
                event.editMessage(text("discord.punish-cancelled")).setComponents().queue()
            }
        }
    }

    /** Acknowledges the confirm click, then runs the chosen action through [ActionRunner.run]. */
    private fun confirmPunish(event: ButtonInteractionEvent, reportId: ReportId, extra: List<String>) {
        // extra holds the action key and then the opener's user id, in the order the confirm id
        // was built in onStringSelectInteraction; a missing key returns with no response.
        val key = extra.getOrNull(0) ?: return
        // Only the member who opened the menu may confirm it.
        if (extra.getOrNull(1) != event.user.id) {
            event.reply(text("discord.punish-not-yours")).setEphemeral(true).queue()
            return
        }
        // Permission is checked again on confirm because roles can change between the preview and
        // the click.
        if (!permitted(event, StaffAction.PUNISH)) return
        val member = event.member ?: return
        // deferEdit acknowledges the click as an update to the preview message, so the result
        // replaces it through editOriginal instead of arriving as a new message.
        event.deferEdit().queue()
        launch(event.hook) { hook ->
            val staff = actor(member)
            // run returns Ran, Failed or NotRun; NotRun carries a preview, which previewProblem
            // words the same way as in the select handler.
            val result = runner.run(reportId, key, staff, allows(member, StaffAction.OVERRIDE))
            val message = when (result) {
                is ActionRunner.RunResult.Ran -> {
                    // Log the action in the report's thread, if it has one.
                    val thread = core.reports.find(reportId)?.discord?.threadId
                    // The log line is queued without waiting; if the bot is not ready, the guild
                    // is absent or the thread is gone, the chain yields null and nothing is sent.
                    if (thread != null) {
                        bot.ready?.guild?.getThreadChannelById(thread)
                            ?.sendMessage(bot.adapters.plain(text("discord.log-action",
                                "staff" to DiscordText.escape(staff.displayName),
                                "action" to DiscordText.escape(result.action.label),
                                "command" to result.command)))?.queue()
                    }
                    // When result.resolved is present its transition sentence is appended on a new
                    // line; otherwise the message is just the ran line.
                    text("discord.punish-ran", "command" to result.command) +
                        (result.resolved?.let { "\n" + describe(reportId, it) } ?: "")
                }
                is ActionRunner.RunResult.Failed -> text("discord.punish-failed",
                    "command" to result.command, "reason" to result.reason)
                is ActionRunner.RunResult.NotRun ->
                    previewProblem(reportId, result.preview)
            }
            // Removing the components stops a second confirm, and await makes a failed edit throw
            // so launch logs it and sends the failure line.
            hook.editOriginal(message).setComponents().submit().await()
        }
    }

    // ---- select menus --------------------------------------------------------------------------

    override fun onStringSelectInteraction(event: StringSelectInteractionEvent) {
        val parsed = Ids.parse(event.componentId) ?: return
        // Only the punish menu is handled; other select menus, or members failing permitted,
        // return here.
        if (parsed.kind != Ids.PUNISH || !permitted(event, StaffAction.PUNISH)) return
        // Only the first chosen value is used; an empty selection returns without acknowledging.
        val key = event.values.firstOrNull() ?: return
        val member = event.member ?: return
        event.deferReply(true).queue()
        launch(event.hook) { hook ->
            val preview = runner.preview(parsed.id, key, actor(member), allows(member, StaffAction.OVERRIDE))
            if (preview !is ActionRunner.Preview.Ready) {
                hook.sendMessage(previewProblem(parsed.id, preview)).setEphemeral(true).submit().await()
                return@launch
            }
            // Both button ids embed the opener's user id, which confirmPunish and the cancel
            // branch compare with the clicker, and the confirm id also embeds the action key so
            // the choice survives until the click.
            hook.sendMessage(
                text("discord.punish-preview",
                    "action" to DiscordText.escape(preview.action.label),
                    "player" to DiscordText.escape(preview.report.reported.name),
                    "command" to preview.command),
            ).setEphemeral(true).setComponents(ActionRow.of(
                Button.danger(
                    Ids.of(Ids.PUNISH_CONFIRM, parsed.id, key, event.user.id),
                    text("discord.button-run"),
                ),
                Button.secondary(Ids.of(Ids.PUNISH_CANCEL, parsed.id, event.user.id), text("discord.button-cancel")),
            )).submit().await()
        }
    }

    /** The friendly line for why a punishment can't run. */
    private fun previewProblem(reportId: ReportId, preview: ActionRunner.Preview): String = when (preview) {
        is ActionRunner.Preview.Ready -> ""
        is ActionRunner.Preview.Refused -> text("discord.punish-refused", "reason" to preview.reason)
        // Report-level problems reuse the reply keys describe uses, so staff see the same wording
        // for a missing, closed or otherwise claimed report.
        ActionRunner.Preview.NotFound -> text("discord.reply-not-found", "id" to reportId.value)
        ActionRunner.Preview.UnknownAction -> text("discord.punish-unknown")
        ActionRunner.Preview.Closed -> text("discord.reply-rejected-already-closed", "id" to reportId.value)
        is ActionRunner.Preview.ClaimedByOther ->
            text("discord.reply-rejected-claimed-by-other", "id" to reportId.value, "staff" to DiscordText.escape(preview.staff))
    }

    // ---- modals --------------------------------------------------------------------------------

    override fun onModalInteraction(event: ModalInteractionEvent) {
        val parsed = Ids.parse(event.modalId) ?: return
        // A blank or whitespace-only note becomes null, so the service gets either real text or no
        // note; the same value serves both resolve and dismiss.
        val note = event.getValue(Ids.FIELD_NOTE)?.asString?.trim()?.takeIf { it.isNotEmpty() }
        when (parsed.kind) {
            Ids.MODAL_RESOLVE -> {
                if (!permitted(event, StaffAction.RESOLVE)) return
                // Only the select value "none" means no action; any other value, or a missing
                // field, counts as action taken.
                val outcome = when (event.getValue(Ids.FIELD_OUTCOME)?.asStringList?.firstOrNull()) {
                    "none" -> Outcome.NO_ACTION
                    else -> Outcome.ACTION_TAKEN
                }
                // A modal submission is a new interaction, so it is deferred again before the
                // service call.
                deferred(event) { _, member ->
                    describe(parsed.id, core.reports.resolve(parsed.id, actor(member), outcome, note,
                        allows(member, StaffAction.OVERRIDE)))
                }
            }
            Ids.MODAL_DISMISS -> {
                if (!permitted(event, StaffAction.RESOLVE)) return
                deferred(event) { _, member ->
                    describe(parsed.id, core.reports.dismiss(parsed.id, actor(member), note,
                        allows(member, StaffAction.OVERRIDE)))
                }
            }
        }
    }

    // ---- slash commands ------------------------------------------------------------------------

    override fun onSlashCommandInteraction(event: SlashCommandInteractionEvent) {
        when (event.name) {
            "link" -> {
                // An absent code becomes the empty string and is handed to redeem as it is.
                val code = event.getOption("code")?.asString.orEmpty()
                // link has no guild or role check, so any user can run it, in any server or a
                // direct message.
                event.deferReply(true).queue()
                val user = event.user
                launch(event.hook) { hook ->
                    val reply = when (
                        val r = core.links.redeem(code, user.idLong, user.name)
                    ) {
                        is LinkResult.Linked ->
                            text("discord.link-ok", "player" to DiscordText.escape(r.link.minecraft.name))
                        // With Linked and InvalidCode as the branches, the when is exhaustive
                        // without an else.
                        LinkResult.InvalidCode -> text("discord.link-invalid")
                    }
                    hook.sendMessage(reply).setEphemeral(true).submit().await()
                }
            }
            "reports" -> {
                // Both subcommands need only VIEW; the check runs before the subcommand is read.
                if (!permitted(event, StaffAction.VIEW)) return
                when (event.subcommandName) {
                    "open" -> deferred(event) { _, _ -> openList() }
                    "lookup" -> {
                        // The player name is trimmed, so an absent option reaches lookup as the
                        // empty string.
                        val player = event.getOption("player")?.asString.orEmpty().trim()
                        deferred(event) { _, _ -> lookup(player) }
                    }
                }
            }
        }
    }

    private suspend fun openList(): String {
        // The list is capped at LIST_LIMIT, so a separate count gives the real total for the
        // heading: with 20 active reports the heading says 20 while 15 lines follow.
        val open = core.reports.list(ReportQuery(statuses = ReportStatus.ACTIVE, limit = LIST_LIMIT))
        // Returning on an empty list skips the count query entirely.
        if (open.isEmpty()) return text("discord.open-empty")
        val total = core.reports.count(ReportQuery(statuses = ReportStatus.ACTIVE))
        // Each line mentions the report's thread as a channel when one exists, otherwise the
        // reported player's escaped name, and since is a Discord relative timestamp built from the
        // creation time in epoch seconds.
        val lines = open.joinToString("\n") { report ->
            text("discord.open-line",
                "id" to report.id.value,
                "thread" to (report.discord?.let { "<#${it.threadId}>" } ?: DiscordText.escape(report.reported.name)),
                "category" to DiscordText.escape(core.config.reasons.displayName(report.category)),
                "count" to report.reporterCount,
                "since" to "<t:${report.createdAt.epochSecond}:R>",
                "status" to bot.content.status(report))
        }
        val heading = text("discord.open-title", "count" to total)
        // cut is applied to the heading and lines together against DiscordLimits.MESSAGE, the
        // bound a single reply has to respect.
        return DiscordText.cut("$heading\n$lines", DiscordLimits.MESSAGE)
    }

    private suspend fun lookup(name: String): String {
        // The name is resolved through the directory first, so an unknown player returns before
        // any report query.
        val snapshot = core.directory.byName(name)
            ?: return text("discord.lookup-unknown", "player" to DiscordText.escape(name))
        // history is capped at LIST_LIMIT while countAgainst gives the full total shown in the
        // heading, the same pattern as openList.
        val reports = core.reports.history(snapshot.uuid, LIST_LIMIT)
        if (reports.isEmpty()) {
            return text("discord.lookup-empty", "player" to DiscordText.escape(snapshot.name))
        }
        val total = core.reports.countAgainst(snapshot.uuid)
        // Without a thread the line falls back to the report id, not to the player's name as
        // openList does.
        val lines = reports.joinToString("\n") { r ->
            text("discord.lookup-line",
                "id" to r.id.value,
                "thread" to (r.discord?.let { "<#${it.threadId}>" } ?: "#${r.id.value}"),
                "category" to DiscordText.escape(core.config.reasons.displayName(r.category)),
                "count" to r.reporterCount,
                "since" to "<t:${r.createdAt.epochSecond}:R>",
                "status" to bot.content.status(r))
        }
        val heading = text("discord.lookup-title", "player" to DiscordText.escape(snapshot.name), "count" to total)
        return DiscordText.cut("$heading\n$lines", DiscordLimits.MESSAGE)
    }

    // ---- notes from threads --------------------------------------------------------------------

    /**
     * Saves a staff member's message posted in a report's thread as a note on that report, and
     * reacts with [NOTE_EMOJI] once the note is added. Silent on anything else.
     */
    override fun onMessageReceived(event: MessageReceivedEvent) {
        // The cheap flag and channel checks come first, so ordinary channel messages cost nothing
        // further.
        if (!settings.syncNotes || !event.isFromGuild || !event.channelType.isThread) return
        // Bot and webhook posts are skipped, which includes this bot's own action log lines in
        // report threads.
        if (event.author.isBot || event.isWebhookMessage) return
        val member = event.member ?: return
        // Only messages from the configured server, by members whose roles allow NOTE, are saved.
        if (event.guild.idLong != settings.guildId ||
            !allows(member, StaffAction.NOTE)
        ) return
        // contentDisplay shows mentions as readable names; a message with no text, such as one
        // with only an attachment, is skipped.
        val body = event.message.contentDisplay.trim()
        if (body.isEmpty()) return
        // The message and thread ids are read before the coroutine starts, and the message id goes
        // to addNote with the text.
        val messageId = event.messageIdLong
        val threadId = event.channel.idLong
        core.scope.launch(Dispatchers.IO) {
            try {
                // Threads that no report points at are ignored without a trace.
                val report = core.reports.findByThread(threadId) ?: return@launch
                val staff = actor(member)
                if (core.reports.addNote(report.id, staff, body, messageId) is NoteResult.Added)
                    // The reaction is added only for an Added result, and both queue callbacks are
                    // empty, so a failed reaction is neither logged nor retried.
                    event.message.addReaction(Emoji.fromUnicode(NOTE_EMOJI)).queue({}, {})
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // There is no interaction hook for a plain message, so a failure is only logged
                // and the author gets no reply.
                core.logger.log(Level.WARNING, "Discord: couldn't save a note from a thread", e)
            }
        }
    }

    // ---- replies -------------------------------------------------------------------------------

    /** Turns a [TransitionResult] into a short sentence for the staff member. */
    private fun describe(reportId: ReportId, result: TransitionResult): String = when (result) {
        is TransitionResult.Done -> when (result.change) {
            // Every change is worded with the report id alone, except RESOLVED, which also reads
            // the outcome from the returned report's closure.
            Change.CLAIMED -> text("discord.reply-claimed", "id" to reportId.value)
            Change.TAKEN_OVER -> text("discord.reply-taken-over", "id" to reportId.value)
            Change.UNCLAIMED -> text("discord.reply-unclaimed", "id" to reportId.value)
            Change.RESOLVED -> text("discord.reply-resolved",
                "id" to reportId.value, "outcome" to bot.content.outcome(result.report.closure?.outcome))
            Change.DISMISSED -> text("discord.reply-dismissed", "id" to reportId.value)
            Change.REOPENED -> text("discord.reply-reopened", "id" to reportId.value)
        }
        is TransitionResult.Rejected -> when (val reason = result.reason) {
            // Each rejection has its own key; only ClaimedByOther adds the holder's name, escaped
            // like other user-supplied text.
            Rejection.NeedsIdentity -> text("discord.reply-rejected-needs-identity", "id" to reportId.value)
            Rejection.AlreadyYours -> text("discord.reply-rejected-already-yours", "id" to reportId.value)
            is Rejection.ClaimedByOther -> text("discord.reply-rejected-claimed-by-other",
                "id" to reportId.value, "staff" to DiscordText.escape(reason.name))
            Rejection.NotClaimed -> text("discord.reply-rejected-not-claimed", "id" to reportId.value)
            Rejection.AlreadyClosed -> text("discord.reply-rejected-already-closed", "id" to reportId.value)
            Rejection.NotClosed -> text("discord.reply-rejected-not-closed", "id" to reportId.value)
        }
        // These results come from neither a completed nor a rejected transition and are worded
        // with just the report id.
        TransitionResult.NotFound -> text("discord.reply-not-found", "id" to reportId.value)
        TransitionResult.Cancelled -> text("discord.reply-cancelled", "id" to reportId.value)
        TransitionResult.Busy -> text("discord.reply-busy", "id" to reportId.value)
    }

    /**
     * Shared by the list commands and the note sync: LIST_LIMIT caps both openList and lookup, and
     * NOTE_EMOJI is the reaction onMessageReceived adds.
     */
    private companion object {
        /** The longest list the commands return. */
        const val LIST_LIMIT = 15

        /** The reaction added to a message that was saved as a note. */
        const val NOTE_EMOJI = "\uD83D\uDCDD"
    }
}
