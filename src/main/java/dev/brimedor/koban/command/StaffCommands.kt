/*
 * Builds the staff `/reports` command tree and registers it, and no subcommand exists until
 * register runs. Each subcommand is gated by a permission, and report ids are parsed as longs with
 * a minimum of 1. Player senders usually get a menu. Other work runs inside registry.launch, which
 * receives the sender and a block. Claim, unclaim, resolve, dismiss, reopen and note pass straight
 * to the staff actions. Punish, history and the console summary send their own replies through the
 * messenger, and the helper that formats one report line is shared between history and summary.
 */
package dev.brimedor.koban.command

import dev.brimedor.koban.KobanCore
import dev.brimedor.koban.domain.report.Outcome
import dev.brimedor.koban.domain.report.PlayerRef
import dev.brimedor.koban.domain.report.Report
import dev.brimedor.koban.domain.report.ReportId
import dev.brimedor.koban.game.ActionRunner
import dev.brimedor.koban.libs.cloud.parser.standard.LongParser
import dev.brimedor.koban.libs.cloud.parser.standard.StringParser
import dev.brimedor.koban.libs.cloud.suggestion.Suggestion
import dev.brimedor.koban.libs.cloud.suggestion.SuggestionProvider
import dev.brimedor.koban.platform.Messenger.Companion.tag
import kotlinx.coroutines.future.future
import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/**
 * The `/reports` command tree for staff. Players get a menu where there is one; console gets
 * text output. Report decisions go through StaffActions.
 */
class StaffCommands(
    private val core: KobanCore,
    private val registry: CommandRegistry,
) {
    /**
     * Created once at construction. Every subcommand below starts its literal chain from this same
     * builder, so each one ends up under `reports`.
     */
    private val root = registry.manager.commandBuilder("reports")
    /**
     * Custom getter, so every use reads core's current messenger instead of one captured at
     * construction; the same holds for actions below.
     */
    private val messenger get() = core.messenger
    private val actions get() = core.staffActions

    fun register() {
        // Suggestions come from online players and the name directory; the directory is only
        // searched once something has been typed.
        val knownPlayers = SuggestionProvider<CommandSender> { _, input ->
            val typed = input.peekString()
            // The suggestion list is computed in a coroutine on core.scope and returned as a
            // future. Online names match when they start with the typed prefix, ignoring case.
            core.scope.future {
                val online = Bukkit.getOnlinePlayers().map { it.name }
                    .filter { it.startsWith(typed, ignoreCase = true) }
                // With empty input only online players are offered. Online names come first, then
                // directory hits. distinct removes only exact-case duplicates, so "Steve" and
                // "steve" can both appear. The merged list is capped at SUGGESTIONS, so typing
                // "st" with 25 matches shows 20.
                val stored = if (typed.isEmpty()) emptyList() else core.directory.search(typed, SUGGESTIONS)
                (online + stored).distinct().take(SUGGESTIONS).map(Suggestion::suggestion)
            }
        }

        // Suggests only the fixed OUTCOMES keys. The parser still accepts any single word, which
        // is why the resolve handler checks the value itself.
        val outcomes = SuggestionProvider.blocking<CommandSender> { _, _ ->
            OUTCOMES.keys.map(Suggestion::suggestion)
        }

        // /reports — the queue as a menu. Players only.
        registry.register(
            root.permission(Permissions.STAFF).senderType(Player::class.java).handler { ctx ->
                core.staffMenus.openList(ctx.sender())
            },
        )

        // /reports view <id> — opens the panel for the report, for players. From console it
        // prints a text summary.
        registry.register(
            root.literal("view").permission(Permissions.STAFF).required("id", LongParser.longParser(1))
                .handler { ctx ->
                    val id = ReportId(ctx.get<Long>("id"))
                    // Only the view handler branches on sender type: a Player gets the report
                    // panel, and any other sender gets the text summary.
                    val sender = ctx.sender()
                    if (sender is Player) core.staffMenus.openReport(sender, id) else summary(sender, id)
                },
        )

        // /reports history <player> — the reports made against a player.
        registry.register(
            root.literal("history").permission(Permissions.HISTORY).required("player", StringParser.stringParser(), knownPlayers)
                .handler { ctx -> history(ctx.sender(), ctx.get<String>("player")) },
        )

        // /reports claim <id> / unclaim <id>
        registry.register(
            root.literal("claim").permission(Permissions.CLAIM).required("id", LongParser.longParser(1))
                .handler { ctx -> registry.launch(ctx.sender()) { actions.claim(ctx.sender(), ReportId(ctx.get<Long>("id"))) } },
        )
        // Unclaim is gated by the same CLAIM permission as claim.
        registry.register(
            root.literal("unclaim").permission(Permissions.CLAIM).required("id", LongParser.longParser(1))
                .handler { ctx -> registry.launch(ctx.sender()) { actions.unclaim(ctx.sender(), ReportId(ctx.get<Long>("id"))) } },
        )

        // /reports resolve <id> <action|no-action> [note]
        registry.register(
            root.literal("resolve").permission(Permissions.RESOLVE).required("id", LongParser.longParser(1))
                .required("outcome", StringParser.stringParser(), outcomes)
                .optional("note", StringParser.greedyStringParser())
                .handler { ctx ->
                    val raw = ctx.get<String>("outcome")
                    // The input is lowercased before lookup, so "ACTION" and "No-Action" both
                    // match the lower-case keys.
                    val outcome = OUTCOMES[raw.lowercase()]
                    // An unknown outcome is answered at once with the raw text echoed back, and
                    // nothing is launched.
                    if (outcome == null) {
                        messenger.send(ctx.sender(), "staff.unknown-outcome", tag("outcome", raw))
                        return@handler
                    }
                    registry.launch(ctx.sender()) {
                        // An omitted note becomes null for actions.resolve.
                        actions.resolve(ctx.sender(), ReportId(ctx.get<Long>("id")), outcome, ctx.optional<String>("note").orElse(null))
                    }
                },
        )

        // /reports dismiss <id> [note]
        registry.register(
            root.literal("dismiss").permission(Permissions.RESOLVE).required("id", LongParser.longParser(1))
                .optional("note", StringParser.greedyStringParser())
                .handler { ctx ->
                    registry.launch(ctx.sender()) {
                        // Dismiss shares the RESOLVE permission with resolve and reopen. A missing
                        // note is passed as null.
                        actions.dismiss(ctx.sender(), ReportId(ctx.get<Long>("id")), ctx.optional<String>("note").orElse(null))
                    }
                },
        )

        // /reports reopen <id>
        registry.register(
            root.literal("reopen").permission(Permissions.RESOLVE).required("id", LongParser.longParser(1))
                .handler { ctx -> registry.launch(ctx.sender()) { actions.reopen(ctx.sender(), ReportId(ctx.get<Long>("id"))) } },
        )

        // /reports note <id> <text…>
        registry.register(
            root.literal("note").permission(Permissions.NOTE).required("id", LongParser.longParser(1))
                .required("text", StringParser.greedyStringParser())
                .handler { ctx -> registry.launch(ctx.sender()) { actions.note(ctx.sender(), ReportId(ctx.get<Long>("id")), ctx.get<String>("text")) } },
        )

        // The lambda reads core.config each time suggestions are requested, so it offers whatever
        // templates the config holds at that moment.
        val actionKeys = SuggestionProvider.blocking<CommandSender> { _, _ ->
            core.config.actions.templates.map { Suggestion.suggestion(it.key) }
        }

        // /reports punish <id> <action> — run a configured action for the report.
        registry.register(
            root.literal("punish").permission(Permissions.PUNISH).required("id", LongParser.longParser(1))
                .required("action", StringParser.stringParser(), actionKeys)
                .handler { ctx -> punish(ctx.sender(), ReportId(ctx.get<Long>("id")), ctx.get<String>("action")) },
        )

        // /reports tp <id> — teleport to the report. Players only.
        registry.register(
            root.literal("tp").permission(Permissions.TELEPORT).senderType(Player::class.java)
                .required("id", LongParser.longParser(1))
                .handler { ctx ->
                    registry.launch(ctx.sender()) {
                        val id = ReportId(ctx.get<Long>("id"))
                        // The lookup happens inside launch, after parsing, so a well-formed id may
                        // still find no report.
                        val report = core.reports.find(id)
                        // `senderType(Player)` on this command is what makes the sender a
                        // `Player`. A missing report goes through the same not-found reply as the
                        // other commands.
                        if (report == null) actions.notFound(ctx.sender(), id) else actions.teleport(ctx.sender(), report)
                    }
                },
        )
    }

    /** Runs the configured action [key] on report [id] and tells [sender] the result. */
    private fun punish(sender: CommandSender, id: ReportId, key: String) {
        // The whole run happens inside launch. actions.actor turns the sender into the actor
        // identity passed to the runner.
        registry.launch(sender) {
            val actor = actions.actor(sender)
            // Console always overrides; players need the `koban.override` permission.
            val override = sender !is Player || sender.hasPermission(Permissions.OVERRIDE)
            val idTag = tag("id", id)
            // The runner returns one of three result kinds. A NotRun whose preview is Ready sends
            // nothing to the sender.
            when (val result = core.actionRunner.run(id, key, actor, override)) {
                is ActionRunner.RunResult.Ran -> {
                    messenger.send(
                        sender,
                        "staff.punish-ran",
                        idTag,
                        tag("action", result.action.label),
                        tag("command", result.command),
                    )
                    // actions.tell is called only when the Ran result carries a resolved value,
                    // and it receives that value.
                    result.resolved?.let { actions.tell(sender, id, it) }
                }
                is ActionRunner.RunResult.Failed -> messenger.send(
                    sender,
                    "staff.punish-failed",
                    idTag,
                    tag("action", key),
                    tag("reason", result.reason),
                    tag("command", result.command),
                )
                is ActionRunner.RunResult.NotRun -> when (val preview = result.preview) {
                    // Replies with the configured keys joined by ", ", for example "ban, mute"
                    // with two templates.
                    ActionRunner.Preview.UnknownAction -> messenger.send(
                        sender,
                        "staff.punish-unknown",
                        tag("action", key),
                        tag("actions", core.config.actions.templates.joinToString(", ") { it.key }),
                    )
                    // Reuses the common not-found reply, matching the other commands.
                    ActionRunner.Preview.NotFound -> actions.notFound(sender, id)
                    ActionRunner.Preview.Closed -> messenger.send(sender, "staff.rejected.already-closed", idTag)
                    is ActionRunner.Preview.ClaimedByOther -> messenger.send(
                        sender,
                        "staff.rejected.claimed-by-other",
                        idTag,
                        tag("staff", preview.staff),
                    )
                    is ActionRunner.Preview.Refused -> messenger.send(sender, "staff.punish-refused", tag("reason", preview.reason))
                    is ActionRunner.Preview.Ready -> Unit
                }
            }
        }
    }

    private fun history(sender: CommandSender, name: String) {
        registry.launch(sender) {
            // An exact online name match is tried first and supplies the current name and uuid.
            // The directory lookup runs only when no one online has that exact name.
            val ref = Bukkit.getPlayerExact(name)?.let { PlayerRef(it.uniqueId, it.name) }
                ?: core.directory.byName(name)
            // Neither source knows the name, so the typed name is echoed back and no history is
            // shown.
            if (ref == null) {
                messenger.send(sender, "staff.unknown-player", tag("player", name))
                return@launch
            }
            // Players leave here, before any report query, so the limit below applies only to
            // other senders.
            if (sender is Player) {
                // Players get the history menu instead of text.
                core.staffMenus.openHistory(sender, ref)
                return@launch
            }
            // Fetches at most CONSOLE_LINES (15) reports. The header count comes from
            // countAgainst, so it can read 40 while only 15 lines follow.
            val reports = core.reports.history(ref.uuid, CONSOLE_LINES)
            // The empty check runs before the header, so an empty history sends one message and no
            // header.
            if (reports.isEmpty()) {
                messenger.send(sender, "staff.history-empty", tag("player", ref.name))
                return@launch
            }
            messenger.send(sender, "staff.history-header", tag("player", ref.name), tag("count", core.reports.countAgainst(ref.uuid)))
            reports.forEach { line(sender, it) }
        }
    }

    private fun summary(sender: CommandSender, id: ReportId) {
        registry.launch(sender) {
            // A null result means no report with that id, and it gets the shared not-found reply.
            val details = core.reports.details(id)
            if (details == null) {
                actions.notFound(sender, id)
                return@launch
            }
            // Prints the report line, then one line per reporter, then one per note, in that
            // order.
            line(sender, details.report)
            // Each reporter's category is shown by its configured display name, and a missing
            // details value prints as "-".
            details.reporters.forEach {
                messenger.send(
                    sender,
                    "staff.console-reporter",
                    tag("reporter", it.player.name),
                    tag("category", core.config.reasons.displayName(it.category)),
                    tag("details", it.details ?: "-"),
                )
            }
            details.notes.forEach {
                messenger.send(sender, "staff.console-note", tag("author", it.authorName), tag("body", it.body))
            }
        }
    }

    internal fun line(sender: CommandSender, report: Report) {
        // The presenter returns a list of tags that is spread into the vararg, so the message
        // template decides which of them are shown.
        messenger.send(sender, "staff.console-line", *core.presenter.summary(report).toTypedArray())
    }

    // Outcome names accepted by `/reports resolve`.
    private companion object {
        /**
         * Caps both the directory search and the merged suggestion list.
         */
        const val SUGGESTIONS = 20
        /**
         * Maximum number of reports printed for a console history request.
         */
        const val CONSOLE_LINES = 15

        /**
         * Keys must stay lower-case, because resolve lowercases the input before looking it up
         * here.
         */
        val OUTCOMES = mapOf(
            "action" to Outcome.ACTION_TAKEN,
            "no-action" to Outcome.NO_ACTION,
        )
    }
}
