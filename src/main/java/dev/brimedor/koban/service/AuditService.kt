package dev.brimedor.koban.service

import dev.brimedor.koban.domain.actor.Actor
import dev.brimedor.koban.domain.audit.AuditAction
import dev.brimedor.koban.domain.audit.AuditEntry
import dev.brimedor.koban.domain.report.ReportId
import dev.brimedor.koban.storage.Database
import dev.brimedor.koban.storage.repo.AuditRepository
import java.time.Clock

/** Records the audit trail. */
public class AuditService(private val database: Database, private val clock: Clock) {
    /**
     * Every call hands this repository the transaction opened by database, so one instance serves
     * both reads and writes.
     */
    private val audit: AuditRepository = AuditRepository()

    /**
     * Appends an audit entry for [reportId] (null when the event concerns no report),
     * stamped with the current time, in its own write transaction.
     */
    public suspend fun record(
        reportId: ReportId?,
        action: AuditAction,
        actor: Actor,
        detail: Map<String, String> = emptyMap(),
    ) {
        // The clock is read inside the write block, so the stamp marks when the write runs.
        database.write { tx ->
            audit.insert(tx, reportId, action, actor, detail, clock.instant())
        }
    }

    /** The [limit] most recent audit entries across all reports. */
    public suspend fun recent(limit: Int): List<AuditEntry> = database.read { tx -> audit.recent(tx, limit) }
}
