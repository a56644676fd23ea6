package dev.brimedor.koban.storage.repo

import dev.brimedor.koban.domain.actor.StaffRef
import dev.brimedor.koban.domain.report.BlockPosition
import dev.brimedor.koban.domain.report.Claim
import dev.brimedor.koban.domain.report.Closure
import dev.brimedor.koban.domain.report.DiscordRef
import dev.brimedor.koban.domain.report.FeedbackState
import dev.brimedor.koban.domain.report.Outcome
import dev.brimedor.koban.domain.report.PlayerRef
import dev.brimedor.koban.domain.report.Report
import dev.brimedor.koban.domain.report.ReportId
import dev.brimedor.koban.domain.report.ReportStatus
import dev.brimedor.koban.domain.report.Reporter
import dev.brimedor.koban.storage.Row
import dev.brimedor.koban.storage.Tx
import java.util.UUID

/**
 * Persistence for reports and their (many) reporters.
 *
 * Reporters accumulate onto a report. Result-code checks (affected rows, conflicts) live here, where the
 * type of the result is known.
 */
internal class ReportRepository {

    /** Insert a new report and return its id. */
    fun insert(tx: Tx, report: NewReport): ReportId {
        // New reports start with reporter_count 1, version 0 (the base for update's
        // compare-and-swap) and discord_dirty 1, so dirty() picks them up. created_at,
        // last_reported_at and updated_at all start as report.at.
        val id = tx.insert(
            """
            INSERT INTO reports (status, category, reported_uuid, reported_name, server, world, x, y, z,
                                 reporter_count, created_at, last_reported_at, updated_at, discord_dirty, version)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?, ?, 1, 0)""".trimIndent(),
            ReportStatus.OPEN, report.category,
            report.reported.uuid, report.reported.name,
            report.server, report.location?.world, report.location?.x, report.location?.y, report.location?.z,
            report.at, report.at, report.at,
        )
        return ReportId(id)
    }

    /**
     * This returns null when no row has this id.
     */
    fun find(tx: Tx, id: ReportId): Report? =
        tx.queryOne("SELECT $COLUMNS FROM reports WHERE id = ?", id.value) { report(it) }

    /** The active (`OPEN`/`CLAIMED`) reports against a player, most recently reported first. */
    fun findActiveAgainst(tx: Tx, reported: UUID): List<Report> =
        tx.query("SELECT $COLUMNS FROM reports WHERE reported_uuid = ? AND status IN ('OPEN', 'CLAIMED') ORDER BY last_reported_at DESC", reported) { report(it) }

    /**
     * Apply a mutation produced by a [Report] transition.
     *
     * Compare-and-swap on the version the transition was computed from: `true` only when exactly one row
     * still had the expected version; otherwise the caller gets `false` and re-reads.
     */
    fun update(tx: Tx, after: Report, expectedVersion: Int): Boolean =
        tx.update(
            """
            UPDATE reports SET
                status = ?, reporter_count = ?, last_reported_at = ?, updated_at = ?,
                claimed_by_uuid = ?, claimed_by_discord = ?, claimed_by_name = ?, claimed_at = ?,
                outcome = ?, closed_by_uuid = ?, closed_by_discord = ?, closed_by_name = ?, closed_at = ?,
                discord_dirty = ?, version = ?
            WHERE id = ? AND version = ?""".trimIndent(),
            after.status, after.reporterCount, after.lastReportedAt, after.updatedAt,
            after.claim?.by?.minecraft, after.claim?.by?.discord, after.claim?.by?.name, after.claim?.at,
            after.closure?.outcome, after.closure?.by?.minecraft, after.closure?.by?.discord,
            after.closure?.byName, after.closure?.at,
            after.discordDirty, after.version,
            after.id.value, expectedVersion,
        ) == 1

    /**
     * This does not touch reports.reporter_count; that value is written only through update.
     */
    fun insertReporter(tx: Tx, reporter: Reporter) {
        tx.update(
            """
            INSERT INTO report_reporters (report_id, reporter_uuid, reporter_name, category, details, reported_at, feedback)
            VALUES (?, ?, ?, ?, ?, ?, ?)""".trimIndent(),
            reporter.reportId.value, reporter.player.uuid, reporter.player.name,
            reporter.category, reporter.details, reporter.reportedAt, reporter.feedback,
        )
    }

    /** Everyone behind a report, oldest first. */
    fun reporters(tx: Tx, id: ReportId): List<Reporter> =
        tx.query("SELECT * FROM report_reporters WHERE report_id = ? ORDER BY reported_at, reporter_uuid", id.value) { reporter(it) }

    /**
     * Duplicates collapse and the order is unspecified.
     */
    fun reporterUuids(tx: Tx, id: ReportId): Set<UUID> =
        tx.query("SELECT reporter_uuid FROM report_reporters WHERE report_id = ?", id.value) { it.uuid("reporter_uuid") }.toSet()

    /** How many active (`OPEN`/`CLAIMED`) reports a player is currently behind. */
    fun countActiveByReporter(tx: Tx, reporter: UUID): Int =
        tx.long(
            """
            SELECT COUNT(*) FROM report_reporters rr JOIN reports r ON r.id = rr.report_id
            WHERE rr.reporter_uuid = ? AND r.status IN ('OPEN', 'CLAIMED')""".trimIndent(),
            reporter,
        ).toInt()

    fun list(tx: Tx, query: ReportQuery): List<Report> {
        val (where, params) = filter(query)
        val order = when (query.order) {
            // Ties break on created_at and then id, so pages stay stable across equal counts.
            ReportQuery.Order.PRIORITY -> "reporter_count DESC, created_at ASC, id ASC"
            ReportQuery.Order.RECENT -> "updated_at DESC, id DESC"
        }
        // Parameter order must follow the placeholders: filter values first, then LIMIT, then
        // OFFSET.
        return tx.query(
            "SELECT $COLUMNS FROM reports WHERE $where ORDER BY $order LIMIT ? OFFSET ?",
            *params.toTypedArray(), query.limit, query.offset,
        ) { report(it) }
    }

    /**
     * This uses the same filter as list, so it gives the total across all pages.
     */
    fun count(tx: Tx, query: ReportQuery): Int {
        val (where, params) = filter(query)
        return tx.long("SELECT COUNT(*) FROM reports WHERE $where", *params.toTypedArray()).toInt()
    }

    private fun filter(query: ReportQuery): Pair<String, List<Any?>> {
        require(query.statuses.isNotEmpty()) { "A report query needs at least one status" }
        val clauses = mutableListOf<String>()
        val params = mutableListOf<Any?>()
        // One placeholder per status, e.g. two statuses give "status IN (?, ?)". The require above
        // keeps this from ever becoming the invalid "IN ()".
        clauses += "status IN (${query.statuses.joinToString { "?" }})"
        params.addAll(query.statuses)
        query.reported?.let { clauses += "reported_uuid = ?"; params += it }
        query.claimedBy?.let { clauses += "claimed_by_uuid = ?"; params += it }
        query.category?.let {
            // This matches a report if any of its reporters chose that category, not by the
            // report's own category column.
            clauses += "EXISTS (SELECT 1 FROM report_reporters rr WHERE rr.report_id = reports.id AND rr.category = ?)"
            params += it
        }
        return clauses.joinToString(" AND ") to params
    }

    /** Counts by status, zero-filled: every status appears whether or not any exist. */
    fun countByStatus(tx: Tx): Map<ReportStatus, Int> {
        val counts = tx
            .query("SELECT status, COUNT(*) AS n FROM reports GROUP BY status") { ReportStatus.valueOf(it.string("status")) to it.int("n") }
            .toMap()
        // For example, if only 3 OPEN rows exist, OPEN maps to 3 and every other status maps to 0.
        // An unknown status string in the table makes valueOf throw.
        return ReportStatus.entries.associateWith { counts[it] ?: 0 }
    }

    /**
     * This counts reports in every status, closed ones included.
     */
    fun countAgainst(tx: Tx, reported: UUID): Int =
        tx.long("SELECT COUNT(*) FROM reports WHERE reported_uuid = ?", reported).toInt()

    /**
     * This counts reporter rows across all statuses, not just active reports.
     */
    fun countMadeBy(tx: Tx, reporter: UUID): Int =
        tx.long("SELECT COUNT(*) FROM report_reporters WHERE reporter_uuid = ?", reporter).toInt()

    // --- reporter feedback delivery ---

    /** Queue feedback for everyone behind a report. */
    fun queueFeedback(tx: Tx, id: ReportId) {
        // This overwrites every reporter row of the report with PENDING, whatever its current
        // state, including DELIVERED.
        tx.update(
            "UPDATE report_reporters SET feedback = ? WHERE report_id = ?",
            FeedbackState.PENDING, id.value,
        )
    }

    /**
     * Drop whatever feedback a report left pending. Only the undelivered are touched — a player who already
     * got their news stays marked as delivered.
     */
    fun cancelFeedback(tx: Tx, id: ReportId) {
        // The feedback = PENDING condition is what leaves DELIVERED rows alone.
        tx.update(
            "UPDATE report_reporters SET feedback = ? WHERE report_id = ? AND feedback = ?",
            FeedbackState.NONE, id.value, FeedbackState.PENDING,
        )
    }

    /** Closed-out reports this player filed but has not yet been told about, joined so delivery is one pass. */
    fun pendingFeedback(tx: Tx, reporter: UUID): List<ReporterFeedback> =
        tx.query(
            """
            SELECT ${COLUMNS.split(", ").joinToString { "r.$it" }}, rr.report_id AS rr_report_id, rr.reporter_uuid,
                   rr.reporter_name, rr.category AS rr_category, rr.details, rr.reported_at, rr.feedback
            FROM report_reporters rr JOIN reports r ON r.id = rr.report_id
            WHERE rr.reporter_uuid = ? AND rr.feedback = ? AND r.status IN ('RESOLVED', 'DISMISSED')
            ORDER BY r.closed_at
            """.trimIndent(),
            reporter, FeedbackState.PENDING,
        ) { ReporterFeedback(report(it), reporter(it, "rr_category", "rr_report_id")) }

    /** A reporter saw their feedback for one report; `true` if it was still pending. */
    fun markFeedbackDelivered(tx: Tx, id: ReportId, reporter: UUID): Boolean =
        tx.update(
            "UPDATE report_reporters SET feedback = ? WHERE report_id = ? AND reporter_uuid = ? AND feedback = ?",
            FeedbackState.DELIVERED, id.value, reporter, FeedbackState.PENDING,
        ) == 1

    /** Feedback marked delivered to a reporter who never saw it waits for them again. */
    fun restoreFeedback(tx: Tx, id: ReportId, reporter: UUID) {
        tx.update(
            "UPDATE report_reporters SET feedback = ? WHERE report_id = ? AND reporter_uuid = ? AND feedback = ?",
            FeedbackState.PENDING, id.value, reporter, FeedbackState.DELIVERED,
        )
    }

    // --- Discord notification state ---

    /** Record where a report's notification lives, once it has been posted. */
    fun setDiscord(tx: Tx, id: ReportId, ref: DiscordRef) {
        // This changes neither version nor discord_dirty.
        tx.update("UPDATE reports SET discord_thread_id = ?, discord_message_id = ? WHERE id = ?", ref.threadId, ref.messageId, id.value)
    }

    /**
     * Clear the dirty flag, but only if the synced version is still the current one: a report changed in the
     * meantime stays dirty.
     */
    fun markDiscordSynced(tx: Tx, id: ReportId, syncedVersion: Int): Boolean =
        tx.update("UPDATE reports SET discord_dirty = 0 WHERE id = ? AND version = ?", id.value, syncedVersion) == 1

    /** Flag a report for another render without changing its version. */
    fun markDiscordDirty(tx: Tx, id: ReportId) {
        // The version is unchanged, so a pending update's compare-and-swap still succeeds.
        tx.update("UPDATE reports SET discord_dirty = 1 WHERE id = ?", id.value)
    }

    /** Reports awaiting a Discord sync, lowest id first. */
    fun dirty(tx: Tx, limit: Int): List<Report> =
        tx.query("SELECT $COLUMNS FROM reports WHERE discord_dirty = 1 ORDER BY id LIMIT ?", limit) { report(it) }

    /** Which report a Discord thread belongs to. */
    fun findByThread(tx: Tx, threadId: Long): Report? =
        tx.queryOne("SELECT $COLUMNS FROM reports WHERE discord_thread_id = ?", threadId) { report(it) }

    companion object {
        /**
         * pendingFeedback rebuilds this list by splitting on ", " and prefixing each name with
         * "r.", so entries must stay separated by exactly a comma and one space.
         */
        const val COLUMNS =
            "id, status, category, reported_uuid, reported_name, server, world, x, y, z, " +
                "reporter_count, created_at, last_reported_at, updated_at, " +
                "claimed_by_uuid, claimed_by_discord, claimed_by_name, claimed_at, " +
                "outcome, closed_by_uuid, closed_by_discord, closed_by_name, closed_at, " +
                "discord_thread_id, discord_message_id, discord_dirty, version"

        /** Row -> domain. */
        fun report(row: Row): Report = Report(
            id = ReportId(row.long("id")),
            status = ReportStatus.valueOf(row.string("status")),
            category = row.string("category"),
            reported = PlayerRef(row.uuid("reported_uuid"), row.string("reported_name")),
            server = row.string("server"),
            location = row.stringOrNull("world")?.let {
                // Once world is present, x, y and z are read as non-null ints. A row with a world
                // but no coordinates fails here.
                BlockPosition(it, row.int("x"), row.int("y"), row.int("z"))
            },
            reporterCount = row.int("reporter_count"),
            createdAt = row.instant("created_at"),
            lastReportedAt = row.instant("last_reported_at"),
            updatedAt = row.instant("updated_at"),
            claim = row.instantOrNull("claimed_at")?.let {
                // A claim exists exactly when claimed_at is set. claimed_by_name must then be
                // non-null, while both ids may be null.
                Claim(row.staff("claimed_by"), it)
            },
            closure = row.instantOrNull("closed_at")?.let {
                // Both branches build the same StaffRef. The elvis only decides whether there is
                // one: with neither closed_by_uuid nor closed_by_discord set, `by` is null, but
                // closed_by_name and outcome are still required.
                val by = row.stringOrNull("closed_by_uuid")?.let { row.staff("closed_by") }
                    ?: row.longOrNull("closed_by_discord")?.let { row.staff("closed_by") }
                Closure(Outcome.valueOf(row.string("outcome")), by, row.string("closed_by_name"), it)
            },
            discord = row.longOrNull("discord_thread_id")?.let { thread ->
                row.longOrNull("discord_message_id")?.let { DiscordRef(thread, it) }
            },
            discordDirty = row.bool("discord_dirty"),
            version = row.int("version"),
        )

        private fun Row.staff(prefix: String): StaffRef = StaffRef(
            name = string("${prefix}_name"),
            minecraft = uuidOrNull("${prefix}_uuid"),
            discord = longOrNull("${prefix}_discord"),
        )

        /**
         * The column parameters let pendingFeedback reuse this on its joined row. There the
         * reporter's category and report id are aliased to rr_category and rr_report_id, because
         * plain "category" would be the report's own column.
         */
        fun reporter(
            row: Row,
            categoryColumn: String = "category",
            reportColumn: String = "report_id",
        ): Reporter = Reporter(
            reportId = ReportId(row.long(reportColumn)),
            player = PlayerRef(row.uuid("reporter_uuid"), row.string("reporter_name")),
            category = row.string(categoryColumn),
            details = row.stringOrNull("details"),
            reportedAt = row.instant("reported_at"),
            feedback = FeedbackState.valueOf(row.string("feedback")),
        )
    }
}
