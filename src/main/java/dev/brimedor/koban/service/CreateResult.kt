package dev.brimedor.koban.service

import dev.brimedor.koban.domain.abuse.GateResult
import dev.brimedor.koban.domain.report.Report

/** What happened to an intake attempt. */
public sealed interface CreateResult {
    /** A new report was opened. */
    public data class Created(val report: Report) : CreateResult

    /** The submission was merged into an existing report. */
    public data class Merged(val report: Report) : CreateResult

    /** The item was already reported; carries the existing report. */
    public data class AlreadyReported(val report: Report) : CreateResult

    /** The submission was denied, with the gate's [reason]. */
    public data class Denied(val reason: GateResult) : CreateResult

    /** The intake was cancelled. */
    public data object Cancelled : CreateResult
}
