package dev.brimedor.koban.game

import dev.brimedor.koban.KobanCore
import dev.brimedor.koban.config.ActionTemplate
import dev.brimedor.koban.domain.action.CommandTemplate
import dev.brimedor.koban.domain.action.TemplateValues
import dev.brimedor.koban.domain.actor.Actor
import dev.brimedor.koban.domain.actor.Source
import dev.brimedor.koban.domain.audit.AuditAction
import dev.brimedor.koban.domain.report.Outcome
import dev.brimedor.koban.domain.report.Report
import dev.brimedor.koban.domain.report.ReportId
import dev.brimedor.koban.service.TransitionResult
import java.util.concurrent.CancellationException

import kotlinx.coroutines.withContext

import org.bukkit.Bukkit

/**
 * Turns an action [template][ActionTemplate] into a rendered [CommandTemplate] for a specific
 * report and, if asked, runs it.
 *
 * ## Render and run are two steps
 *
 * [preview] shows exactly what will run — expanded arguments and all — without running it.
 * Only [run] executes.
 */
class ActionRunner(private val core: KobanCore) {

    /** Everything needed to show what an action consists of before anyone runs it. */
    sealed interface Preview {
        data class Ready(val report: Report, val action: ActionTemplate, val command: String) : Preview
        data class Refused(val reason: String) : Preview
        data object NotFound : Preview
        data object UnknownAction : Preview
        data object Closed : Preview
        data class ClaimedByOther(val staff: String) : Preview
    }

    /**
     * Render [key] against the report. Touches no server state, so it is safe to call freely
     * — use it to show staff what is about to happen.
     */
    suspend fun preview(id: ReportId, key: String, actor: Actor, mayOverride: Boolean): Preview {
        // The action key is checked before the report lookup, so an unknown key is reported as
        // UnknownAction even when the report does not exist either.
        val action = core.config.actions[key] ?: return Preview.UnknownAction
        val report = core.reports.find(id) ?: return Preview.NotFound

        // A closed case is not acted on.
        if (report.status.isClosed) return Preview.Closed

        // Taking action resolves the case, so the same claim rule applies.
        val claim = report.claim
        val staff = actor.staff
        // An actor with no staff identity counts as someone else, so any claim refuses it unless
        // mayOverride is set.
        if (claim != null && !mayOverride && (staff == null || !claim.by.sameAs(staff))) {
            return Preview.ClaimedByOther(claim.by.name)
        }

        val actions = core.config.actions
        val values = TemplateValues(
            player = report.reported.name,
            uuid = report.reported.uuid,
            reason = core.config.reasons.displayName(report.category),
            category = report.category,
            report = report.id.value,
            staff = actor.displayName,
            server = report.server,
        )

        return when (val rendered = action.template.render(values, actions.allowedNamePrefixes, actions.reasonFallback)) {
            is CommandTemplate.Rendered.Refused -> Preview.Refused(rendered.reason)
            is CommandTemplate.Rendered.Ok -> Preview.Ready(report, action, rendered.command)
        }
    }

    /**
     * Preview the action again and, if it is [Preview.Ready], run its command and, if the action
     * resolves the case, close it.
     *
     * Dispatched through the server's command dispatcher as the console.
     *
     * A command the server doesn't know is recorded as a failure rather than as done.
     */
    suspend fun run(id: ReportId, key: String, actor: Actor, mayOverride: Boolean): RunResult {
        // Preview is run again rather than trusting one shown earlier, so the report's status,
        // claim and the action config are read fresh at the moment of running.
        val preview = preview(id, key, actor, mayOverride)
        if (preview !is Preview.Ready) return RunResult.NotRun(preview)

        val command = preview.command
        // Both the failure and success audit entries share these keys; failures add an "error"
        // key. "via" holds the lowercased source name.
        val detail = mapOf(
            "action" to key,
            "command" to command,
            "via" to actor.source.name.lowercase(),
        )

        // Commands are dispatched on the server's main context.
        val dispatched = try {
            // Bukkit expects commands to be dispatched on the main thread. dispatchCommand returns
            // false when no command matches the name.
            withContext(core.main) { Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: RuntimeException) {
            // A command that throws is recorded as a failure instead of propagating.
            val error = e.message ?: e::class.java.simpleName
            // Exceptions with a null message still leave a readable error, such as the exception's
            // class name.
            core.audit.record(id, AuditAction.ACTION_FAILED, actor, detail + ("error" to error))
            core.logger.warning("Action '$key' on report #${id.value} failed: ${e.message}")
            return RunResult.Failed(command, error)
        }

        if (!dispatched) {
            core.audit.record(id, AuditAction.ACTION_FAILED, actor, detail + ("error" to "unknown command"))
            return RunResult.Failed(command, "the server doesn't know this command")
        }

        // The executed entry is written before the case is resolved, so the command is on record
        // even if resolving fails.
        core.audit.record(id, AuditAction.ACTION_EXECUTED, actor, detail)
        core.logger.info("Report #${id.value}: ${actor.displayName} (${actor.source.name.lowercase()}) ran action '$key': $command")

        // Actions that resolve the case close it once their command has run.
        val resolved = if (!preview.action.resolves) null else core.reports.resolve(
            id = id,
            actor = actor,
            outcome = Outcome.ACTION_TAKEN,
            note = "${preview.action.label}: $command",
            // The claim was already checked in preview(); the console may always override it.
            override = mayOverride || actor.source == Source.CONSOLE,
        )

        // resolved stays null when the action does not resolve the case.
        return RunResult.Ran(command, preview.action, resolved)
    }

    sealed interface RunResult {
        /** The command ran. [resolved] is non-null when the action closed the case. */
        data class Ran(val command: String, val action: ActionTemplate, val resolved: TransitionResult?) : RunResult

        /** The dispatcher refused or threw. The record stands; the case is **not** closed. */
        data class Failed(val command: String, val reason: String) : RunResult

        /** Nothing ran — see [preview]. */
        data class NotRun(val preview: Preview) : RunResult
    }
}
