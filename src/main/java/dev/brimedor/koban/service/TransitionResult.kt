package dev.brimedor.koban.service

import dev.brimedor.koban.domain.report.Change
import dev.brimedor.koban.domain.report.Rejection
import dev.brimedor.koban.domain.report.Report

/**
 * The result of a transition on an existing report.
 */
public sealed interface TransitionResult {

    public data class Done(
        val report: Report,
        val change: Change,
    ) : TransitionResult

    /**
     * Rejected carries the domain's reason, distinct from Cancelled, which only a veto causes.
     */
    public data class Rejected(
        val reason: Rejection,
    ) : TransitionResult

    public data object NotFound : TransitionResult

    /**
     * Vetoed by a [ReportVeto].
     */
    public data object Cancelled : TransitionResult

    public data object Busy : TransitionResult
}
