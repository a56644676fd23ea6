package dev.brimedor.koban.service

import dev.brimedor.koban.domain.abuse.GateResult
import dev.brimedor.koban.domain.abuse.ReportGate
import dev.brimedor.koban.domain.actor.Actor
import dev.brimedor.koban.domain.audit.AuditAction
import dev.brimedor.koban.domain.report.Change
import dev.brimedor.koban.domain.report.DiscordRef
import dev.brimedor.koban.domain.report.FeedbackState
import dev.brimedor.koban.domain.report.MergePolicy
import dev.brimedor.koban.domain.report.Note
import dev.brimedor.koban.domain.report.Outcome
import dev.brimedor.koban.domain.report.Report
import dev.brimedor.koban.domain.report.ReportCommand
import dev.brimedor.koban.domain.report.ReportId
import dev.brimedor.koban.domain.report.ReportLifecycle
import dev.brimedor.koban.domain.report.ReportStatus
import dev.brimedor.koban.domain.report.ReportText
import dev.brimedor.koban.domain.report.Reporter
import dev.brimedor.koban.domain.report.Transition
import dev.brimedor.koban.storage.Database
import dev.brimedor.koban.storage.TransactionAborted
import dev.brimedor.koban.storage.Tx
import dev.brimedor.koban.storage.repo.AuditRepository
import dev.brimedor.koban.storage.repo.EvidenceRepository
import dev.brimedor.koban.storage.repo.NewReport
import dev.brimedor.koban.storage.repo.NoteRepository
import dev.brimedor.koban.storage.repo.ReportQuery
import dev.brimedor.koban.storage.repo.ReportRepository
import dev.brimedor.koban.storage.repo.ReporterFeedback
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.time.Clock
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Files, merges and moves reports.
 *
 * Every filing, merge, transition and note writes its audit row in the same
 * transaction, and listeners hear about a change only after it has been written.
 *
 * Concurrent [create]s against the same player serialise on a striped lock, so
 * two near-simultaneous filings cannot each open a report.
 */
class ReportService(
    private val database: Database,
    private val clock: Clock,
    private val gate: ReportGate,
    private val settings: () -> ReportSettings,
    private val logger: Logger,
    private val veto: ReportVeto = ReportVeto.AllowAll,
) {
    private val reports = ReportRepository()
    private val evidence = EvidenceRepository()
    private val notes = NoteRepository()
    private val audit = AuditRepository()

    /**
     * Listeners can be added or removed from any thread while a notification is running.
     */
    private val listeners = CopyOnWriteArrayList<ReportListener>()

    /** Add a listener. It's told about everything after the change has been made. */
    fun addListener(listener: ReportListener) {
        listeners += listener
    }

    fun removeListener(listener: ReportListener) {
        listeners -= listener
    }

    /**
     * Can [reporter] file a report against [reported] at all?
     *
     * Checks the gate and the open-report limit, but not duplicate filings,
     * which [create] handles.
     */
    suspend fun precheck(
        reporter: UUID,
        reported: UUID,
        bypassCooldown: Boolean,
        bypassLimit: Boolean,
    ): GateResult {
        val current = settings()
        val cooldown =
            gate.precheck(
                reporter = reporter,
                reported = reported,
                settings = current.antiAbuse,
                bypassCooldown = bypassCooldown,
            )
        // A cooldown refusal is returned as is. The open-report count is only queried when the
        // limit applies.
        if (cooldown != GateResult.Allowed) return cooldown

        if (!gate.limitApplies(current.antiAbuse, bypassLimit)) return GateResult.Allowed
        val open = database.read { db -> reports.countActiveByReporter(db, reporter) }
        return gate.checkOpenLimit(open, current.antiAbuse)
    }

    /**
     * File a report. If a report against the same player is already open, this
     * adds the reporter to that one instead of opening a second.
     */
    suspend fun create(draft: ReportDraft): CreateResult {
        // This one snapshot feeds the merge window, the server name and the audit detail for the
        // whole filing. precheck reads the settings on its own.
        val current = settings()

        val gateResult =
            precheck(
                reporter = draft.reporter.uuid,
                reported = draft.reported.uuid,
                bypassCooldown = draft.bypassCooldown,
                bypassLimit = draft.bypassLimit,
            )
        if (gateResult != GateResult.Allowed) return CreateResult.Denied(gateResult)

        // Details are cleaned to at most 256 characters and may come back null, which is stored as
        // such.
        val details = ReportText.clean(draft.details, ReportText.MAX_DETAILS)
        val policy = MergePolicy(current.mergeWindow)

        val filed =
            lockFor(draft.reported.uuid).withLock {
                // The time is taken inside the lock, so the merge window is measured against when
                // this filing actually gets its turn.
                val now = clock.instant()

                // The candidates and their reporter sets come out of one transaction together.
                val (candidates, reportersByReport) =
                    database.read { db ->
                        val active = reports.findActiveAgainst(db, draft.reported.uuid)
                        // The reporter sets are read in the same transaction as the candidates, so
                        // the AlreadyReported check cannot see a reporter list from a different
                        // moment.
                        active to
                            active.associate { report ->
                                report.id to reports.reporterUuids(db, report.id)
                            }
                    }

                when (
                    val decision =
                        policy.decide(candidates, draft.reporter.uuid, now) { report ->
                            reportersByReport[report.id] ?: emptySet()
                        }
                ) {
                    is MergePolicy.Decision.AlreadyReported ->
                        return CreateResult.AlreadyReported(decision.report)

                    is MergePolicy.Decision.MergeInto -> {
                        if (!veto.allowCreate(draft, decision.report)) return CreateResult.Cancelled
                        // The veto was asked about merging into decision.report. When the fallback
                        // inserts a new report instead, the veto is not asked again.
                        mergeInto(decision.report.id, draft, details, current)
                            // The target was resolved in the meantime. Filing a fresh
                            // report is the honest outcome here.
                            ?: insertNew(draft, details, current)
                    }

                    MergePolicy.Decision.CreateNew -> {
                        if (!veto.allowCreate(draft, mergeInto = null)) return CreateResult.Cancelled
                        insertNew(draft, details, current)
                    }
                }
            }

        // Only an accepted filing counts against the reporter.
        gate.recordAccepted(draft.reporter.uuid)

        return when (filed) {
            is FiledReport.New -> {
                notify(ReportChange.Created(filed.report, filed.reporter))
                CreateResult.Created(filed.report)
            }

            is FiledReport.Joined -> {
                notify(ReportChange.Merged(filed.report, filed.reporter))
                CreateResult.Merged(filed.report)
            }
        }
    }

    /** Insert a report and its first reporter atomically. Caller holds the stripe lock. */
    private suspend fun insertNew(
        draft: ReportDraft,
        details: String?,
        current: ReportSettings,
    ): FiledReport.New =
        database.write { db ->
            val now = clock.instant()

            val id =
                reports.insert(
                    db,
                    NewReport(
                        category = draft.category,
                        reported = draft.reported,
                        server = current.serverName,
                        location = draft.location,
                        at = now,
                    ),
                )

            val reporter =
                Reporter(
                    reportId = id,
                    player = draft.reporter,
                    category = draft.category,
                    details = details,
                    reportedAt = now,
                    feedback = FeedbackState.NONE,
                )
            reports.insertReporter(db, reporter)

            // Evidence is optional. With none, only the report, reporter and audit rows are
            // written.
            draft.evidence?.let { evidence.insert(db, id, draft.reporter.uuid, it) }

            audit.insert(
                db,
                id,
                AuditAction.REPORT_CREATED,
                reporterActor(draft),
                mapOf("category" to draft.category),
                now,
            )

            // The report is read back inside the same write, so the caller gets the row as the
            // store filled it in.
            val report =
                checkNotNull(reports.find(db, id)) {
                    "Report $id vanished inside its own transaction"
                }

            FiledReport.New(report, reporter)
        }

    /**
     * Fold [draft] into [target]. Returns `null` if there is nothing left to merge
     * into because the report is gone or no longer active.
     *
     * Marks the report Discord-dirty in the same write.
     */
    private suspend fun mergeInto(
        target: ReportId,
        draft: ReportDraft,
        details: String?,
        current: ReportSettings,
    ): FiledReport.Joined? {
        // Each attempt is a fresh transaction. A VersionConflict aborts it, so the attempt leaves
        // no reporter row, evidence or audit row behind. After MAX_ATTEMPTS (5) conflicts in a
        // row, the merge fails with an exception.
        repeat(MAX_ATTEMPTS) {
            try {
                return database.write { db ->
                    val now = clock.instant()
                    // A null result is only for a missing or inactive target, and nothing has been
                    // written yet when it is returned.
                    val existing = reports.find(db, target) ?: return@write null
                    if (!existing.status.isActive) return@write null

                    // The version is bumped by one here, and update only succeeds if the stored
                    // row still has existing.version. So of two concurrent merges reading version
                    // 7, one writes 8 and the other retries.
                    val merged =
                        existing.copy(
                            reporterCount = existing.reporterCount + 1,
                            lastReportedAt = now,
                            updatedAt = now,
                            discordDirty = true,
                            version = existing.version + 1,
                        )
                    // This is an optimistic check against the version read above. Throwing rather
                    // than returning null keeps a lost race apart from "report gone", which sends
                    // the caller to insertNew.
                    if (!reports.update(db, merged, existing.version)) throw VersionConflict()

                    val newReporter =
                        Reporter(
                            reportId = target,
                            player = draft.reporter,
                            category = draft.category,
                            details = details,
                            reportedAt = now,
                            feedback = FeedbackState.NONE,
                        )
                    reports.insertReporter(db, newReporter)

                    // Evidence is tied to this reporter on the merged report.
                    draft.evidence?.let { evidence.insert(db, target, draft.reporter.uuid, it) }

                    audit.insert(
                        db,
                        target,
                        AuditAction.REPORT_MERGED,
                        reporterActor(draft),
                        mapOf(
                            "category" to draft.category,
                            "reporters" to merged.reporterCount.toString(),
                            "server" to current.serverName,
                        ),
                        now,
                    )

                    // This returns the in-memory copy, not a re-read row, so listeners see exactly
                    // what this write stored.
                    FiledReport.Joined(merged, newReporter)
                }
            } catch (e: VersionConflict) {
                // Someone else touched the row between the read and the write; try again.
            }
        }
        error("Report $target kept changing while a report was merged into it")
    }

    private fun reporterActor(draft: ReportDraft): Actor = Actor.player(draft.reporter.uuid, draft.reporter.name)

    // ---- status flow -------------------------------------------------------------------

    /** Claim [id] for [actor]. Overrides another moderator's claim only when [override] is set. */
    suspend fun claim(
        id: ReportId,
        actor: Actor,
        override: Boolean = false,
    ): TransitionResult = transition(id, ReportCommand.Claim(actor, override))

    suspend fun unclaim(
        id: ReportId,
        actor: Actor,
        override: Boolean = false,
    ): TransitionResult = transition(id, ReportCommand.Unclaim(actor, override))

    suspend fun resolve(
        id: ReportId,
        actor: Actor,
        outcome: Outcome,
        note: String? = null,
        override: Boolean = false,
    ): TransitionResult = transition(id, ReportCommand.Resolve(actor, outcome, override), note)

    suspend fun dismiss(
        id: ReportId,
        actor: Actor,
        note: String? = null,
        override: Boolean = false,
    ): TransitionResult = transition(id, ReportCommand.Dismiss(actor, override), note)

    suspend fun reopen(
        id: ReportId,
        actor: Actor,
    ): TransitionResult = transition(id, ReportCommand.Reopen(actor))

    /**
     * Apply [command], optionally recording [note] as a note in the same
     * transaction.
     *
     * The note is only stored when the transition actually happens, and it is
     * part of the audit trail.
     */
    suspend fun transition(
        id: ReportId,
        command: ReportCommand,
        note: String? = null,
    ): TransitionResult {
        val cleanedSummary = ReportText.clean(note, ReportText.MAX_NOTE)

        repeat(MAX_ATTEMPTS) {
            // The row is re-read on every attempt, so the lifecycle rules and the veto judge the
            // current state, not the one that lost the race.
            val before = database.read { db -> reports.find(db, id) } ?: return TransitionResult.NotFound

            when (val decision = ReportLifecycle.apply(before, command, clock.instant())) {
                is Transition.Rejected -> return TransitionResult.Rejected(decision.reason)

                is Transition.Applied -> {
                    // The veto runs before anything is written.
                    if (!veto.allowTransition(decision, command.actor)) {
                        return TransitionResult.Cancelled
                    }

                    val written =
                        database.write { db ->
                            // `null` here means the row moved under us.
                            if (!reports.update(db, decision.after, before.version)) return@write null

                            // Resolving or dismissing queues feedback for the reporters, and
                            // reopening withdraws it. Claim changes leave feedback alone.
                            when (decision.change) {
                                Change.RESOLVED, Change.DISMISSED -> reports.queueFeedback(db, id)
                                Change.REOPENED -> reports.cancelFeedback(db, id)
                                Change.CLAIMED, Change.TAKEN_OVER, Change.UNCLAIMED -> Unit
                            }

                            // The note is cleaned to 1000 characters and stored in full. The audit
                            // detail keeps only its first 200.
                            val note = cleanedSummary?.let { insertNote(db, id, command.actor, it, discordMessageId = null) }

                            audit.insert(
                                db,
                                id,
                                auditAction(decision.change),
                                command.actor,
                                transitionDetail(decision, cleanedSummary),
                                decision.after.updatedAt,
                            )

                            Written(note)
                        }

                    // A `null` above means the row moved under us.
                    // Go back to the top and find out which rule applies to it now.
                    written ?: return@repeat

                    notify(
                        ReportChange.Transitioned(
                            report = decision.after,
                            transition = decision,
                            actor = command.actor,
                            note = written.note,
                        ),
                    )
                    return TransitionResult.Done(decision.after, decision.change)
                }
            }
        }

        // After MAX_ATTEMPTS conflicting writes the caller gets Busy. Unlike mergeInto, this path
        // does not throw.
        logger.warning("Report $id changed $MAX_ATTEMPTS times while ${command::class.simpleName} was being applied; giving up.")
        return TransitionResult.Busy
    }

    private fun auditAction(change: Change): AuditAction =
        when (change) {
            Change.CLAIMED -> AuditAction.CLAIMED
            Change.TAKEN_OVER -> AuditAction.TAKEN_OVER
            Change.UNCLAIMED -> AuditAction.UNCLAIMED
            Change.RESOLVED -> AuditAction.RESOLVED
            Change.DISMISSED -> AuditAction.DISMISSED
            Change.REOPENED -> AuditAction.REOPENED
        }

    @Suppress("kotlin:S6611")
    private fun transitionDetail(
        change: Transition.Applied,
        summary: String?,
    ): Map<String, String> =
        buildMap {
            put("from", change.before.status.name)
            put("to", change.after.status.name)
            change.after.closure?.let { put("outcome", it.outcome.name) }
            // Record who was displaced, so supersession is visible in the trail.
            change.before.claim?.let { old ->
                if (change.change == Change.TAKEN_OVER) put("previous_claim", old.by.name)
            }
            // The note is cut to 200 characters in the trail. The full text lives in the note
            // itself.
            if (summary != null) put("note", summary.take(AUDIT_NOTE_EXCERPT))
        }

    /** What a transition wrote, as the listeners need to see it. */
    private class Written(
        val note: Note?,
    )

    // ---- notes -------------------------------------------------------------------------

    /** Add a note to [id]. */
    suspend fun addNote(
        id: ReportId,
        actor: Actor,
        body: String,
        discordMessageId: Long? = null,
    ): NoteResult {
        val clean = ReportText.clean(body, ReportText.MAX_NOTE) ?: return NoteResult.Empty

        val written =
            database.write { db ->
                val report = reports.find(db, id) ?: return@write null

                val note = insertNote(db, id, actor, clean, discordMessageId)
                // insertNote returns null when the store declines the note. That commits with no
                // audit row and is reported below as Duplicate.
                if (note == null) return@write report to null

                audit.insert(
                    db,
                    id,
                    AuditAction.NOTE_ADDED,
                    actor,
                    mapOf("note" to clean.take(AUDIT_NOTE_EXCERPT)),
                    note.createdAt,
                )
                report to note
            } ?: return NoteResult.NotFound

        val (report, note) = written
        /**
         * A null note means the store declined the insert, so no listener is told.
         */
        note ?: return NoteResult.Duplicate

        notify(ReportChange.NoteAdded(report, note))
        return NoteResult.Added(note)
    }

    private fun insertNote(
        db: Tx,
        id: ReportId,
        author: Actor,
        body: String,
        discordMessageId: Long?,
    ): Note? {
        val draft =
            Note(
                0,
                id,
                author.source,
                author.staff,
                author.displayName,
                body,
                discordMessageId,
                clock.instant(),
            )
        val stored = notes.insert(db, draft) ?: return null
        // The note handed to listeners carries the id the store assigned.
        return draft.copy(id = stored)
    }

    // ---- reads -------------------------------------------------------------------------

    suspend fun find(id: ReportId): Report? = database.read { db -> reports.find(db, id) }

    suspend fun findByThread(threadId: Long): Report? = database.read { db -> reports.findByThread(db, threadId) }

    /** The full internal detail view. */
    suspend fun details(id: ReportId): ReportDetails? =
        database.read { db ->
            val report = reports.find(db, id) ?: return@read null
            ReportDetails(
                report = report,
                reporters = reports.reporters(db, id),
                evidence = evidence.forReport(db, id),
                notes = notes.forReport(db, id),
                audit = audit.forReport(db, id),
            )
        }

    suspend fun list(query: ReportQuery): List<Report> = database.read { db -> reports.list(db, query) }

    suspend fun count(query: ReportQuery): Int = database.read { db -> reports.count(db, query) }

    /**
     * Everything known against [reported], newest first.
     *
     * Every status is included, so resolved reports are part of a person's history.
     */
    suspend fun history(
        reported: UUID,
        limit: Int = 45,
        offset: Int = 0,
    ): List<Report> =
        list(
            ReportQuery(
                statuses = ReportStatus.entries.toSet(),
                reported = reported,
                order = ReportQuery.Order.RECENT,
                limit = limit,
                offset = offset,
            ),
        )

    suspend fun countByStatus(): Map<ReportStatus, Int> = database.read { db -> reports.countByStatus(db) }

    /** How many reports are filed against [reported]. */
    suspend fun countAgainst(reported: UUID): Int = database.read { db -> reports.countAgainst(db, reported) }

    /** How many times [reporter] has reported anyone. */
    suspend fun countMadeBy(reporter: UUID): Int = database.read { db -> reports.countMadeBy(db, reporter) }

    suspend fun reporters(id: ReportId): List<Reporter> = database.read { db -> reports.reporters(db, id) }

    // ---- reporter feedback -------------------------------------------------------------

    /**
     * Take the feedback that is waiting for [reporter] and mark it delivered.
     *
     * Only entries whose delivered mark this call flips are handed to the caller.
     */
    suspend fun takePendingFeedback(reporter: UUID): List<ReporterFeedback> =
        database.write { db ->
            reports.pendingFeedback(db, reporter).filter { entry ->
                reports.markFeedbackDelivered(db, entry.report.id, reporter)
            }
        }

    /** Put [owed], taken for [reporter] but never shown, back to pending. */
    suspend fun restoreFeedback(reporter: UUID, owed: List<ReporterFeedback>) {
        database.write { db -> owed.forEach { reports.restoreFeedback(db, it.report.id, reporter) } }
    }

    // ---- Discord coordination ----------------------------------------------------------

    /** Record where [id] is surfaced in Discord. */
    suspend fun setDiscord(
        id: ReportId,
        ref: DiscordRef,
    ) {
        database.write { db -> reports.setDiscord(db, id, ref) }
    }

    /**
     * Clear the Discord-dirty flag, but only if no change has happened since
     * [version] was read.
     */
    suspend fun markDiscordSynced(
        id: ReportId,
        version: Int,
    ): Boolean = database.write { db -> reports.markDiscordSynced(db, id, version) }

    suspend fun markDiscordDirty(id: ReportId) {
        database.write { db -> reports.markDiscordDirty(db, id) }
    }

    /** Reports that need to be pushed to Discord. */
    suspend fun dirtyReports(limit: Int = 50): List<Report> = database.read { db -> reports.dirty(db, limit) }

    // ---- internals ---------------------------------------------------------------------

    private suspend fun notify(change: ReportChange) {
        // CopyOnWriteArrayList iterates over a snapshot, so a listener added or removed during
        // notification does not disturb this loop.
        for (listener in listeners) {
            try {
                listener.onChange(change)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // One broken listener must not stop the others from hearing about
                // a change that has already been written.
                logger.log(
                    Level.WARNING,
                    "A report listener failed on ${change::class.simpleName} for ${change.report.id}",
                    e,
                )
            }
        }
    }

    /** Striped by reported player so a busy server is not one lock. */
    private val playerLocks = Array(LOCK_STRIPES) { Mutex() }

    /**
     * floorMod keeps the index in 0..63 even for negative hash codes. For example, a hashCode of
     * -5 gives 59, where % would give -5.
     */
    private fun lockFor(player: UUID): Mutex = playerLocks[Math.floorMod(player.hashCode(), LOCK_STRIPES)]

    /**
     * The result of a filing that still needs listeners to hear about it.
     *
     * Carrying the post-insert row and the reporter together means notification
     * never has to read the report back out of the store.
     */
    private sealed interface FiledReport {
        val report: Report
        val reporter: Reporter

        data class New(
            override val report: Report,
            override val reporter: Reporter,
        ) : FiledReport

        data class Joined(
            override val report: Report,
            override val reporter: Reporter,
        ) : FiledReport
    }

    /** Private to this service, so it cannot be confused with any other abort. */
    private class VersionConflict : TransactionAborted("The report changed during the write")

    private companion object {
        const val MAX_ATTEMPTS = 5
        const val LOCK_STRIPES = 64
        const val AUDIT_NOTE_EXCERPT = 200
    }
}
