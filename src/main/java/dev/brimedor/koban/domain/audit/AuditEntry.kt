package dev.brimedor.koban.domain.audit

import dev.brimedor.koban.domain.actor.Actor
import dev.brimedor.koban.domain.report.ReportId
import java.time.Instant

/**
 * One entry in the audit log: a single recorded thing a staff member did.
 *
 * @property id       the entry's ID
 * @property reportId which report this concerns, `null` for a logged action that was never tied
 *                    to one
 * @property action   what happened
 * @property actor    who did it
 * @property detail   anything else worth recording, as free-form key/value pairs
 * @property at       when
 */
data class AuditEntry(
    val id: Long,
    val reportId: ReportId?,
    val action: AuditAction,
    val actor: Actor,
    val detail: Map<String, String>,
    val at: Instant,
)
