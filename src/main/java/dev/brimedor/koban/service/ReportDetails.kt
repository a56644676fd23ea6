/*
 * Bundles one report with its reporters, evidence snapshots, notes and audit entries into a single
 * value.
 */
package dev.brimedor.koban.service

import dev.brimedor.koban.domain.audit.AuditEntry
import dev.brimedor.koban.domain.evidence.EvidenceSnapshot
import dev.brimedor.koban.domain.report.Note
import dev.brimedor.koban.domain.report.Report
import dev.brimedor.koban.domain.report.Reporter

/**
 * Does no sorting or filtering, so each list keeps the order its caller passed.
 */
public data class ReportDetails(
    val report: Report,
    val reporters: List<Reporter>,
    val evidence: List<EvidenceSnapshot>,
    val notes: List<Note>,
    val audit: List<AuditEntry>,
)
