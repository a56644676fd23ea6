/*
 * Records moderation activity in the audit_log table and reads it back, always inside a
 * caller-supplied Tx. insert flattens the Actor into source and actor columns and stores the
 * detail map as a JSON string through storageJson with the DETAIL serializer. forReport and recent
 * both pass each row through entry, which rebuilds the Actor and decodes the same JSON, so writes
 * and reads must keep using that one serializer.
 */
package dev.brimedor.koban.storage.repo

import dev.brimedor.koban.domain.actor.Actor
import dev.brimedor.koban.domain.actor.Source
import dev.brimedor.koban.domain.actor.StaffRef
import dev.brimedor.koban.domain.audit.AuditAction
import dev.brimedor.koban.domain.audit.AuditEntry
import dev.brimedor.koban.domain.report.ReportId
import dev.brimedor.koban.storage.Row
import dev.brimedor.koban.storage.Tx
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.serializer
import java.time.Instant

/**
 * Append-only: this class offers no update and no delete.
 */
internal class AuditRepository {
    fun insert(
        tx: Tx,
        reportId: ReportId?,
        action: AuditAction,
        actor: Actor,
        detail: Map<String, String>,
        at: Instant,
    ): Long =
        tx.insert(
            """
            INSERT INTO audit_log (report_id, action, source, actor_uuid, actor_discord, actor_name, detail, created_at)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?)
            """.trimIndent(),
            reportId?.value, action, actor.source,
            actor.staff?.minecraft, actor.staff?.discord, actor.displayName,
            storageJson.encodeToString(DETAIL, detail),
            at,
        )

    /**
     * Rows are ordered oldest first, and id breaks ties between entries with the same created_at;
     * at most 100 come back unless limit says otherwise.
     */
    fun forReport(tx: Tx, reportId: ReportId, limit: Int = 100): List<AuditEntry> = tx.query(
        "SELECT * FROM audit_log WHERE report_id = ? ORDER BY created_at, id LIMIT ?",
        reportId.value, limit,
    ) { entry(it) }

    /** Most recent activity across all reports. */
    fun recent(tx: Tx, limit: Int): List<AuditEntry> = tx.query(
        "SELECT * FROM audit_log ORDER BY created_at DESC, id DESC LIMIT ?", limit,
    ) { entry(it) }

    private fun entry(row: Row): AuditEntry {
        val staff = when {
            // A StaffRef is rebuilt only when at least one identity column is set; with both null,
            // staff is null and actor_name survives only as displayName.
            row.uuidOrNull("actor_uuid") != null || row.longOrNull("actor_discord") != null ->
                StaffRef(
                    name = row.string("actor_name"),
                    minecraft = row.uuidOrNull("actor_uuid"),
                    discord = row.longOrNull("actor_discord"),
                )
            else -> null
        }
        val detail = try {
            storageJson.decodeFromString(DETAIL, row.string("detail"))
        } catch (e: SerializationException) {
            // A detail blob that no longer parses should not make the entry unreadable.
            emptyMap()
        }
        // Unlike detail, a stored action or source name that matches no enum constant is not
        // caught, since valueOf throws IllegalArgumentException.
        return AuditEntry(
            id = row.long("id"),
            reportId = row.longOrNull("report_id")?.let(::ReportId),
            action = AuditAction.valueOf(row.string("action")),
            actor = Actor(Source.valueOf(row.string("source")), staff, row.string("actor_name")),
            detail = detail,
            at = row.instant("created_at"),
        )
    }

    private companion object {
        /** Serializer for the loose string map stored as detail. */
        val DETAIL: KSerializer<Map<String, String>> =
            MapSerializer(serializer<String>(), serializer<String>())
    }
}
