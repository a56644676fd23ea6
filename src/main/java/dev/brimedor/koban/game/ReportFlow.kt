package dev.brimedor.koban.game

import dev.brimedor.koban.KobanCore
import dev.brimedor.koban.command.Permissions
import dev.brimedor.koban.config.ReportCategory
import dev.brimedor.koban.domain.abuse.GateResult
import dev.brimedor.koban.domain.report.PlayerRef
import dev.brimedor.koban.domain.time.DurationText
import dev.brimedor.koban.hook.VanishHook
import dev.brimedor.koban.menu.ChatPrompts
import dev.brimedor.koban.menu.ReasonMenu
import dev.brimedor.koban.platform.Messenger
import dev.brimedor.koban.platform.evidence.CapturedEvidence
import dev.brimedor.koban.platform.evidence.ReportTarget
import dev.brimedor.koban.service.CreateResult
import dev.brimedor.koban.service.ReportDraft
import java.util.concurrent.CancellationException
import java.util.logging.Level
import kotlinx.coroutines.launch
import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/**
 * Drives a report from start to submission: resolve the target, check anti-abuse, ask for a
 * category and the optional details text, then hand off to ReportService.
 */
class ReportFlow(private val core: KobanCore) {

    private val messenger get() = core.messenger

    /** Names the reporter is allowed to report — online (by vanish visibility) plus recently-left. */
    fun suggestions(viewer: CommandSender): List<String> {
        // For the console this is null, so no online player is filtered out as "self".
        val self = (viewer as? Player)?.uniqueId
        val online = Bukkit.getOnlinePlayers()
            .filter { it.uniqueId != self && VanishHook.isVisibleTo(it, viewer as? Player) }
            .map { it.name }
        val left = if (core.config.core.flow.allowRecentlyLeft) {
            core.history.recentlyLeft().map { it.second }
        } else {
            emptyList()
        }
        // A name can appear both online and in the recently-left history, for example after a
        // rejoin, so duplicates are dropped.
        return (online + left).distinct()
    }

    /** Category keys for tab-completion. */
    fun categoryKeys(): List<String> = core.config.reasons.keys

    /**
     * Begin a report: [name] identifies the target, [reasonKey] pre-selects a category when given
     * (letting a fully-specified command skip the menu), and [details] pre-fills the details text.
     * Anything left unspecified is asked for interactively; with everything supplied and allowed,
     * the whole flow completes in a single report.
     */
    fun start(reporter: Player, name: String, reasonKey: String?, details: String?) = launch(reporter) {
        val target = resolve(reporter, name)
        if (target == null) {
            messenger.send(reporter, "report.not-found", Messenger.tag("player", name))
            return@launch
        }

        val reported = target.ref
        if (reported.uuid == reporter.uniqueId) {
            messenger.send(reporter, "report.self")
            return@launch
        }
        if (target is ReportTarget.Online && target.player.hasPermission(Permissions.EXEMPT)) {
            messenger.send(reporter, "report.exempt", Messenger.tag("player", reported.name))
            return@launch
        }

        // A pre-supplied reason must exist — fail before doing anything else, naming what is valid.
        val preset: ReportCategory? = if (reasonKey != null) {
            // The key is lowercased before lookup, so the case the reporter typed does not change
            // which entry is looked up.
            core.config.reasons[reasonKey.lowercase()] ?: run {
                messenger.send(
                    reporter, "report.unknown-reason",
                    Messenger.tag("reason", reasonKey),
                    Messenger.tag("reasons", core.config.reasons.keys.joinToString(", ")),
                )
                return@launch
            }
        } else {
            null
        }

        // Run anti-abuse gates early so the reporter is not made to pick a category (or type
        // details) for something that would be refused at the end anyway.
        val gate = core.reports.precheck(
            reporter.uniqueId,
            reported.uuid,
            reporter.hasPermission(Permissions.BYPASS_COOLDOWN),
            reporter.hasPermission(Permissions.BYPASS_LIMIT),
        )
        if (gate != GateResult.Allowed) {
            denied(reporter, reported, gate)
            return@launch
        }

        // The precheck suspends, so the reporter may have logged out meanwhile; stopping here
        // leaves no menu, prompt or evidence capture for someone who has gone.
        if (!reporter.isOnline) return@launch

        // Capture evidence while we are still here on the main thread.
        val evidence = core.evidence.capture(reporter, target)

        if (preset != null) {
            askDetails(reporter, reported, preset, evidence, details)
        } else {
            ReasonMenu(reporter, core.menuUi, reported, core.config.reasons.categories) { category ->
                askDetails(reporter, reported, category, evidence, null)
            }.open()
        }
    }

    /**
     * Ask for details by chat unless a [given] value was supplied or the flow/category opts out,
     * then submit.
     */
    private fun askDetails(
        reporter: Player,
        reported: PlayerRef,
        category: ReportCategory,
        evidence: CapturedEvidence,
        given: String?,
    ) {
        val flow = core.config.core.flow
        // A supplied details value, even an empty one, always skips the prompt, whatever the flow
        // and category settings say.
        if (given == null && flow.askDetails && category.askDetails) {
            core.prompts.ask(
                reporter,
                "report.ask-details",
                Messenger.tag("player", reported.name),
                timeout = flow.detailsTimeout,
                optional = true,
            ) { answer ->
                when (answer) {
                    is ChatPrompts.Answer.Text -> submit(reporter, reported, category, evidence, answer.value)
                    ChatPrompts.Answer.Skipped -> submit(reporter, reported, category, evidence, null)
                    // A cancelled prompt submits nothing and sends no message from here.
                    ChatPrompts.Answer.Cancelled -> Unit
                }
            }
        } else {
            submit(reporter, reported, category, evidence, given)
        }
    }

    /**
     * Submission runs in its own coroutine because it is reached from menu and prompt callbacks,
     * which are not suspend functions.
     */
    private fun submit(
        reporter: Player,
        reported: PlayerRef,
        category: ReportCategory,
        evidence: CapturedEvidence,
        details: String?,
    ) = launch(reporter) {
        // The bypass permissions are read again at submit time. They may have changed while the
        // menu or prompt was open, and create can still answer Denied.
        val draft = ReportDraft(
            reporter = PlayerRef(reporter.uniqueId, reporter.name),
            reported = reported,
            category = category.key,
            details = details,
            location = evidence.location,
            evidence = evidence.snapshot,
            bypassCooldown = reporter.hasPermission(Permissions.BYPASS_COOLDOWN),
            bypassLimit = reporter.hasPermission(Permissions.BYPASS_LIMIT),
        )
        // A failure while saving is caught here so the log names the reported player. The launch
        // wrapper's handler only names the reporter.
        val result = try {
            core.reports.create(draft)
        } catch (e: CancellationException) {
            // Let cancellation propagate rather than being reported to the reporter as an
            // unexpected error.
            throw e
        } catch (e: Exception) {
            core.logger.log(Level.SEVERE, "Could not save a report on ${reported.name}", e)
            messenger.send(reporter, "report.error")
            return@launch
        }

        when (result) {
            is CreateResult.Created -> messenger.send(
                reporter, "report.sent",
                Messenger.tag("player", reported.name),
                Messenger.tag("id", result.report.id),
            )
            is CreateResult.Merged -> messenger.send(
                reporter, "report.sent-merged",
                Messenger.tag("player", reported.name),
                Messenger.tag("id", result.report.id),
                Messenger.tag("count", result.report.reporterCount),
            )
            is CreateResult.AlreadyReported -> messenger.send(
                reporter, "report.already-reported",
                Messenger.tag("player", reported.name),
            )
            is CreateResult.Denied -> denied(reporter, reported, result.reason)
            CreateResult.Cancelled -> messenger.send(reporter, "report.cancelled")
        }
    }

    private fun denied(reporter: Player, reported: PlayerRef, reason: GateResult) {
        when (reason) {
            is GateResult.OnCooldown -> messenger.send(
                reporter, "report.cooldown",
                Messenger.tag("time", DurationText.short(reason.remaining)),
            )
            is GateResult.TooManyOpen -> messenger.send(
                reporter, "report.too-many-open",
                Messenger.tag("limit", reason.limit),
                Messenger.tag("player", reported.name),
            )
            GateResult.SelfReport -> messenger.send(reporter, "report.self")
            // The precheck path never passes Allowed here, so it produces no message.
            GateResult.Allowed -> Unit
        }
    }

    /** Resolve a name to a filable target, hiding vanished players and offline players with no record. */
    fun resolve(reporter: Player, name: String): ReportTarget? {
        // A vanished online player falls through to the recently-left lookup. That lookup only
        // matches players who are not online, so a vanished player always resolves to null and
        // gets the same "not found" reply as an unknown name.
        Bukkit.getPlayerExact(name)?.let { online ->
            // A vanished player is invisible to the reporter, so the flow must not betray their
            // presence by accepting them as a target.
            if (VanishHook.isVisibleTo(online, reporter)) return ReportTarget.Online(online)
        }
        if (!core.config.core.flow.allowRecentlyLeft) return null
        // A player who left and has since rejoined is skipped here. If they are online and
        // visible, they were already returned above as an online target.
        val match = core.history.recentlyLeft().firstOrNull { (uuid, known) ->
            known.equals(name, ignoreCase = true) && Bukkit.getPlayer(uuid) == null
        } ?: return null
        return ReportTarget.RecentlyLeft(PlayerRef(match.first, match.second))
    }

    /** Run a flow step as a coroutine, reporting any unexpected failure to the reporter. */
    private fun launch(reporter: Player, block: suspend () -> Unit) {
        // Steps run on the main dispatcher, so Bukkit calls such as permission checks, player
        // lookups and evidence capture happen on the server thread.
        core.scope.launch(core.main) {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                core.logger.log(Level.SEVERE, "Error while handling a report from ${reporter.name}", e)
                // The reporter may have left while the step ran, so the error message is only sent
                // if they are still online.
                if (reporter.isOnline) messenger.send(reporter, "report.error")
            }
        }
    }
}
