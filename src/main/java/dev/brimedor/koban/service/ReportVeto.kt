package dev.brimedor.koban.service

import dev.brimedor.koban.domain.actor.Actor
import dev.brimedor.koban.domain.report.Report
import dev.brimedor.koban.domain.report.Transition

/**
 * A veto point for report operations: when a method returns `false` the operation does not
 * happen.
 */
public interface ReportVeto {
    /**
     * Whether [draft] may be recorded. [mergeInto] is the report the draft would be merged into,
     * or `null` for a fresh report.
     */
    public suspend fun allowCreate(draft: ReportDraft, mergeInto: Report?): Boolean

    /**
     * Whether [transition], requested by [actor], may be applied.
     */
    public suspend fun allowTransition(transition: Transition.Applied, actor: Actor): Boolean

    /** A veto that allows everything. */
    public object AllowAll : ReportVeto {
        /**
         * Returns true without inspecting the draft or merge target, so fresh and merged reports
         * both pass.
         */
        override suspend fun allowCreate(draft: ReportDraft, mergeInto: Report?): Boolean = true

        /**
         * Every transition passes, whoever the actor is.
         */
        override suspend fun allowTransition(transition: Transition.Applied, actor: Actor): Boolean = true
    }
}
