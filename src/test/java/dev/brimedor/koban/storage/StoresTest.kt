/*
 * Runs one whole report case against each storage backend, building the same services the plug-in
 * uses on the database that DatabaseFactory.create returns. It then reopens that database to check
 * that the migration does not run again and that state persists. SQLite works in a temporary
 * folder, while the MySQL and MariaDB runs need a local database server. A fixed clock makes every
 * stored time equal to now, and capture collects log messages so the migration line can be
 * checked.
 */
package dev.brimedor.koban.storage

import dev.brimedor.koban.domain.abuse.AntiAbuseSettings
import dev.brimedor.koban.domain.abuse.CooldownTracker
import dev.brimedor.koban.domain.abuse.ReportGate
import dev.brimedor.koban.domain.actor.Actor
import dev.brimedor.koban.domain.audit.AuditAction
import dev.brimedor.koban.domain.evidence.ChatLine
import dev.brimedor.koban.domain.evidence.EvidenceSnapshot
import dev.brimedor.koban.domain.evidence.NearbyPlayer
import dev.brimedor.koban.domain.evidence.PlayerState
import dev.brimedor.koban.domain.link.LinkCodes
import dev.brimedor.koban.domain.report.BlockPosition
import dev.brimedor.koban.domain.report.Closure
import dev.brimedor.koban.domain.report.FeedbackState
import dev.brimedor.koban.domain.report.Outcome
import dev.brimedor.koban.domain.report.PlayerRef
import dev.brimedor.koban.domain.report.ReportStatus
import dev.brimedor.koban.service.AuditService
import dev.brimedor.koban.service.CreateResult
import dev.brimedor.koban.service.LinkResult
import dev.brimedor.koban.service.LinkService
import dev.brimedor.koban.service.PlayerDirectory
import dev.brimedor.koban.service.ReportDraft
import dev.brimedor.koban.service.ReportService
import dev.brimedor.koban.service.ReportSettings
import dev.brimedor.koban.service.TransitionResult
import dev.brimedor.koban.storage.StorageSettings.Server.Flavour
import java.io.File
import java.sql.DriverManager
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

/** Issue 3: every store migrates once and keeps a whole case, through the services the plug-in builds. */
class StoresTest {
    /**
     * With a nonzero millisecond part, the createdAt check further down only passes if the store
     * keeps milliseconds.
     */
    private val now = Instant.ofEpochMilli(1_700_000_000_123)
    private val clock = Clock.fixed(now, ZoneOffset.UTC)
    private val alice = PlayerRef(UUID.fromString("00000000-0000-0000-0000-00000000000a"), "Alice")
    private val bob = PlayerRef(UUID.fromString("00000000-0000-0000-0000-00000000000b"), "Bob")
    /**
     * The underscore in this name is what the search near the end relies on to show that _ matches
     * only itself.
     */
    private val griefer = PlayerRef(UUID.fromString("00000000-0000-0000-0000-0000000000ff"), "Grief_er")
    private val mod = Actor.player(UUID.fromString("00000000-0000-0000-0000-0000000000aa"), "Mod")

    @ParameterizedTest
    @ValueSource(strings = ["sqlite", "MYSQL", "MARIADB"])
    fun storeKeepsACaseAndMigratesOnce(store: String, @TempDir dir: File): Unit = runBlocking {
        val settings = if (store == "sqlite") StorageSettings.Sqlite() else {
            // Server stores keep their tables between runs, so each table is dropped first and the
            // migration below starts from nothing, as it does in SQLite's fresh folder.
            DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/koban_test", "koban", "koban").use { c ->
                c.createStatement().use { st ->
                    listOf("report_reporters", "evidence", "report_notes", "audit_log", "account_links", "players", "reports", "schema_history")
                        .forEach { st.execute("DROP TABLE IF EXISTS $it") }
                }
            }
            // Flavour.valueOf matches case exactly, which is why the server cases are given as
            // MYSQL and MARIADB.
            StorageSettings.Server(Flavour.valueOf(store), "127.0.0.1", 3306, "koban_test", "koban", "koban", 2, emptyMap())
        }
        val (log, logger) = capture()
        val db = DatabaseFactory.create(settings, dir, logger)
        // A fresh database logs exactly one line, for the V1 migration; the reopen below expects
        // none.
        assertEquals(listOf("Applied schema migration V1 initial_schema"), log)

        val reportSettings = ReportSettings("survival", AntiAbuseSettings(Duration.ZERO, 5), Duration.ofMinutes(10))
        val reports = ReportService(db, clock, ReportGate(CooldownTracker(clock)), { reportSettings }, logger)
        val links = LinkService(db, clock, LinkCodes(clock))
        val directory = PlayerDirectory(db, clock)
        val place = BlockPosition("world_nether", 12, -40, 7)
        // The chat line mixes accented letters and an emoji, which must come back unchanged from
        // every store for the evidence comparison below to pass.
        val evidence = { by: PlayerRef ->
            EvidenceSnapshot(
                capturedAt = now.toEpochMilli(), server = "survival", tps = 19.5,
                reported = PlayerState(griefer.uuid.toString(), griefer.name, true, "world_nether", 12.5, -40.0, 7.25),
                reporter = PlayerState(by.uuid.toString(), by.name, false),
                nearby = listOf(NearbyPlayer("Carol", 3.5)),
                chat = listOf(ChatLine(now.toEpochMilli(), griefer.uuid.toString(), griefer.name, "grüße 🔥")),
            )
        }
        val draft = { by: PlayerRef -> ReportDraft(by, griefer, "cheating", "flies 🚀 ${by.name}", place, evidence(by)) }

        // The first report on Grief_er creates the case, Bob's report on the same player merges
        // into it for two reporters, and Alice's repeat is refused.
        val id = assertInstanceOf(CreateResult.Created::class.java, reports.create(draft(alice))).report.id
        assertEquals(2, assertInstanceOf(CreateResult.Merged::class.java, reports.create(draft(bob))).report.reporterCount)
        assertInstanceOf(CreateResult.AlreadyReported::class.java, reports.create(draft(alice)))
        assertInstanceOf(TransitionResult.Done::class.java, reports.claim(id, mod))
        // Resolving with a note closes the case and, as the checks below show, clears the claim,
        // stores the note under the moderator and records it in the last audit entry.
        assertInstanceOf(TransitionResult.Done::class.java, reports.resolve(id, mod, Outcome.ACTION_TAKEN, "banned ✅"))

        val code = links.issueCode(alice)
        // 987654321012345678 does not fit in an int, so links.byDiscord below only finds it if the
        // store keeps it as a 64-bit value.
        assertInstanceOf(LinkResult.Linked::class.java, links.redeem(code, 987_654_321_012_345_678, "alice#1"))
        directory.seen(griefer)
        directory.seen(alice)
        directory.seen(griefer.copy(name = "Grief_er2")) // a second sighting updates the row
        // This name differs from Grief_er2 only where the underscore was, so the search below must
        // not return it.
        directory.seen(PlayerRef(UUID.randomUUID(), "GriefXer"))

        val details = reports.details(id)!!
        with(details.report) {
            assertEquals(ReportStatus.RESOLVED, status)
            assertEquals(griefer, reported)
            assertEquals(place, location)
            assertEquals(2, reporterCount)
            assertEquals(now, createdAt)
            assertNull(claim)
            assertEquals(Closure(Outcome.ACTION_TAKEN, mod.staff, "Mod", now), closure)
        }
        assertEquals(
            listOf(Triple(alice, "flies 🚀 Alice", FeedbackState.PENDING), Triple(bob, "flies 🚀 Bob", FeedbackState.PENDING)),
            details.reporters.map { Triple(it.player, it.details, it.feedback) },
        )
        assertEquals(listOf(evidence(alice), evidence(bob)), details.evidence)
        assertEquals(listOf("banned ✅" to mod.staff), details.notes.map { it.body to it.author })
        // Audit entries come one per step, in order; the refused repeat report adds none, and the
        // link's entry carries no report id.
        assertEquals(
            listOf(AuditAction.REPORT_CREATED, AuditAction.REPORT_MERGED, AuditAction.CLAIMED, AuditAction.RESOLVED),
            details.audit.map { it.action },
        )
        assertEquals("banned ✅", details.audit.last().detail["note"])
        assertEquals(listOf(id), reports.history(griefer.uuid).map { it.id })
        // countByStatus has an entry for every status, with zero where there are none.
        assertEquals(ReportStatus.entries.associateWith { if (it == ReportStatus.RESOLVED) 1 else 0 }, reports.countByStatus())
        assertEquals(1, reports.countAgainst(griefer.uuid))
        assertEquals(1, reports.countMadeBy(bob.uuid))
        // Taking pending feedback hands it over once: a second call gives nothing, and the
        // reopened store below shows Bob's row as DELIVERED.
        assertEquals(listOf(id), reports.takePendingFeedback(bob.uuid).map { it.report.id })
        assertEquals(emptyList<Any>(), reports.takePendingFeedback(bob.uuid))

        assertEquals(alice, links.byDiscord(987_654_321_012_345_678)?.minecraft)
        assertEquals(987_654_321_012_345_678, links.byMinecraft(alice.uuid)?.discord)
        val linked = AuditService(db, clock).recent(1).single()
        assertEquals(AuditAction.ACCOUNT_LINKED to null, linked.action to linked.reportId)
        // byName ignores case but matches only the current name, so the old spelling finds nobody.
        assertEquals(griefer.copy(name = "Grief_er2"), directory.byName("GRIEF_ER2"))
        assertNull(directory.byName("grief_er"))
        assertEquals(listOf("Grief_er2"), directory.search("grief_")) // "_" is literal, not a wildcard
        db.close()

        // Reopening with the same settings and folder must apply no migration and leave a single
        // schema_history row.
        val (again, logger2) = capture()
        val reopened = DatabaseFactory.create(settings, dir, logger2)
        assertEquals(emptyList<String>(), again)
        assertEquals(1L, reopened.readBlocking { it.long("SELECT COUNT(*) FROM schema_history") })
        assertEquals(FeedbackState.DELIVERED, ReportService(reopened, clock, ReportGate(CooldownTracker(clock)), { reportSettings }, logger2)
            .reporters(id).single { it.player == bob }.feedback)
        reopened.close()
    }

    /**
     * Collects each log record's message into the list through its own handler, with parent
     * handlers off so nothing reaches the console.
     */
    private fun capture(): Pair<MutableList<String>, Logger> {
        val messages = mutableListOf<String>()
        val logger = Logger.getAnonymousLogger().apply {
            useParentHandlers = false
            addHandler(object : Handler() {
                override fun publish(record: LogRecord) { messages += record.message }
                override fun flush() = Unit
                override fun close() = Unit
            })
        }
        return messages to logger
    }
}
