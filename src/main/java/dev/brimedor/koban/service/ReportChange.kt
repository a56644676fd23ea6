package dev.brimedor.koban.service

import dev.brimedor.koban.domain.actor.Actor
import dev.brimedor.koban.domain.report.Note
import dev.brimedor.koban.domain.report.Report
import dev.brimedor.koban.domain.report.Reporter
import dev.brimedor.koban.domain.report.Transition

/**
 * A change to a report, delivered to [ReportListener]s.
 */
public sealed interface ReportChange {
    /**
     * Every variant overrides this, so a listener can read the report without matching on the
     * subtype. Because the interface is sealed, a `when` over the four variants is exhaustive
     * without an else branch.
     */
    public val report: Report

    /** A new report was created by [reporter]. */
    public data class Created(
        override val report: Report,
        val reporter: Reporter,
    ) : ReportChange

    /**
     * A submission was attached to an existing report rather than opening a new one. Carries
     * the just-attached [reporter] alongside the updated [report].
     */
    public data class Merged(
        override val report: Report,
        val reporter: Reporter,
    ) : ReportChange

    /** A report went through a state transition, optionally with a note. */
    public data class Transitioned(
        override val report: Report,
        val transition: Transition.Applied,
        val actor: Actor,
        val note: Note?,
    ) : ReportChange

    /** A note was added to a report. */
    public data class NoteAdded(
        override val report: Report,
        val note: Note,
    ) : ReportChange
}
