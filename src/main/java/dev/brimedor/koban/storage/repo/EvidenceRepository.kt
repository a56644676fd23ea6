/*
 * Stores reporter-submitted evidence snapshots per report and reads them back. insert saves the
 * whole snapshot as a JSON payload and copies capturedAt and format into their own columns.
 * forReport decodes the payloads in capture order, with id breaking ties.
 */
package dev.brimedor.koban.storage.repo

import dev.brimedor.koban.domain.evidence.EvidenceSnapshot
import dev.brimedor.koban.domain.report.ReportId
import dev.brimedor.koban.storage.Tx
import kotlinx.serialization.SerializationException
import java.util.UUID

/** Reporter-submitted evidence. */
internal class EvidenceRepository {
    fun insert(
        tx: Tx,
        reportId: ReportId,
        reporter: UUID,
        snapshot: EvidenceSnapshot,
    ) {
        // captured_at lives in its own column so forReport can sort in SQL without decoding any
        // payload.
        tx.update(
            "INSERT INTO evidence (report_id, reporter_uuid, captured_at, format, payload) VALUES (?, ?, ?, ?, ?)",
            reportId.value,
            reporter,
            snapshot.capturedAt,
            snapshot.format,
            storageJson.encodeToString(EvidenceSnapshot.serializer(), snapshot),
        )
    }

    fun forReport(
        tx: Tx,
        reportId: ReportId,
    ): List<EvidenceSnapshot> =
        tx
            .query("SELECT payload FROM evidence WHERE report_id = ? ORDER BY captured_at, id", reportId.value) { it.string("payload") }
            // A row that no longer parses must not take the others down with it.
            .mapNotNull { payload ->
                try {
                    storageJson.decodeFromString(EvidenceSnapshot.serializer(), payload)
                } catch (e: SerializationException) {
                    null
                } catch (e: IllegalArgumentException) {
                    // Decode failures may surface as IllegalArgumentException as well as
                    // SerializationException, so both are skipped.
                    null
                }
            }
}
