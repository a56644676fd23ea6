package dev.brimedor.koban.hook

import dev.brimedor.koban.KobanCore
import dev.brimedor.koban.domain.report.ReportStatus
import dev.brimedor.koban.service.ReportChange
import dev.brimedor.koban.service.ReportListener
import dev.brimedor.koban.storage.repo.ReportQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import me.clip.placeholderapi.expansion.PlaceholderExpansion
import org.bukkit.OfflinePlayer
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * PlaceholderAPI expansion: `%koban_<key>%`.
 *
 * [onRequest] only reads in-memory state; storage is queried asynchronously.
 *
 * - Counts come from a snapshot refreshed by a debounced collector: [onChange]
 *   only signals a conflated Channel; the collector re-counts on Dispatchers.IO at
 *   most once per [DEBOUNCE_MS], coalescing event bursts.
 * - Player-specific rows (`my_claimed` / `against` / `made` / `linked`) are cached
 *   per player. Missing values return "" and stale values return the cached value
 *   immediately, while the actual count is loaded off-thread; each entry records the
 *   report generation it was loaded for, so a change triggers a reload.
 * - A coarse [PERIOD_MS] tick re-signals so counts converge even with no events.
 */
public class KobanPlaceholders(private val core: KobanCore) : PlaceholderExpansion(), ReportListener {

    /**
     * Written on Dispatchers.IO and read by request threads; always replaced whole, never mutated.
     */
    @Volatile private var counts: Map<ReportStatus, Int> = emptyMap()

    private class Personal(val myClaimed: Int, val against: Int, val made: Int, val linked: Boolean, val generation: Long)
    private val personal = ConcurrentHashMap<UUID, Personal>()
    private val loading: MutableSet<UUID> = ConcurrentHashMap.newKeySet()
    private val generation = AtomicLong()

    /**
     * Conflated, so trySend never suspends or fails while open, and repeated signals collapse into
     * one.
     */
    private val refresh = Channel<Unit>(Channel.CONFLATED)
    private var jobs: List<Job> = emptyList()

    override fun getIdentifier(): String = "koban"
    override fun getAuthor(): String = "plugin-author"
    override fun getVersion(): String = core.plugin.description.version
    override fun persist(): Boolean = true

    public fun start(): KobanPlaceholders {
        val collector = core.scope.launch(Dispatchers.IO) {
            for (i in refresh) {
                // A failed count keeps the previous snapshot and leaves the loop running.
                runCatching { counts = core.reports.countByStatus() }
                // Signals sent during this delay merge into one pending signal, so a burst costs
                // at most one extra rebuild.
                delay(DEBOUNCE_MS)    // pause between rebuilds -> caps refresh at 1 / DEBOUNCE_MS, coalescing bursts
            }
        }
        val ticker = core.scope.launch {
            while (isActive) {
                refresh.trySend(Unit)
                delay(PERIOD_MS)
            }
        }
        jobs = listOf(collector, ticker)
        core.reports.addListener(this)
        register()
        return this
    }

    public fun stop() {
        core.reports.removeListener(this)
        jobs.forEach { it.cancel() }
        unregister()
    }

    override suspend fun onChange(change: ReportChange) {
        // Bumped before signalling, so any request after this change treats existing personal
        // entries as stale.
        generation.incrementAndGet()
        refresh.trySend(Unit)
    }

    override fun onRequest(player: OfflinePlayer?, params: String): String? {
        return when (params.lowercase(Locale.ROOT)) {
            "open" -> count(ReportStatus.OPEN)
            "claimed" -> count(ReportStatus.CLAIMED)
            "resolved" -> count(ReportStatus.RESOLVED)
            "dismissed" -> count(ReportStatus.DISMISSED)
            "active" -> ((counts[ReportStatus.OPEN] ?: 0) + (counts[ReportStatus.CLAIMED] ?: 0)).toString()
            "discord" -> if (core.discord.ready != null) "online" else "offline"

            // Player-specific values share one cache read and one async reload per player.
            "my_claimed" -> personal(player) { it.myClaimed.toString() }
            "against" -> personal(player) { it.against.toString() }
            "made" -> personal(player) { it.made.toString() }
            "linked" -> personal(player) { it.linked.toString() }

            else -> null
        }
    }

    private fun count(s: ReportStatus): String = (counts[s] ?: 0).toString()

    /** Reads the cache only; reloads the player's entry off-thread when it is missing
     *  or was loaded for an older report generation. */
    private fun personal(player: OfflinePlayer?, value: (Personal) -> String): String {
        val uuid = player?.uniqueId ?: return ""
        val cached = personal[uuid]
        // Captured before the load starts, so a change arriving mid-load leaves this entry already
        // stale and the next request reloads it.
        val now = generation.get()
        // loading.add succeeds for one caller only, so each player has at most one reload in
        // flight; concurrent requests just return the cached value.
        if ((cached == null || cached.generation != now) && loading.add(uuid)) {
            core.scope.launch(Dispatchers.IO) {
                try {
                    val myClaimed = core.reports.count(ReportQuery(statuses = setOf(ReportStatus.CLAIMED), claimedBy = uuid, limit = Int.MAX_VALUE))
                    personal[uuid] = Personal(myClaimed, core.reports.countAgainst(uuid), core.reports.countMadeBy(uuid), core.links.byMinecraft(uuid) != null, now)
                    if (personal.size > MAX_CACHED) {
                        // Prune to players currently online plus this one.
                        val online = core.plugin.server.onlinePlayers.map { it.uniqueId }.toSet() + uuid
                        // The requesting player is kept so the entry just written survives the
                        // prune.
                        personal.keys.retainAll(online)
                    }
                } finally { loading.remove(uuid) }
            }
        }
        // Stale entries are still returned; "" appears only with no player or before the first
        // load finishes.
        return cached?.let(value).orEmpty()
    }

    private companion object {
        /** Minimum gap between count snapshot rebuilds. */
        const val DEBOUNCE_MS = 1_000L
        /** Coarse safety refresh even if no change events arrive. */
        const val PERIOD_MS = 60_000L
        /** Cap on the per-player cache; pruned to online players when exceeded. */
        const val MAX_CACHED = 2_000
    }
}
