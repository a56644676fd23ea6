/*
 * Gathers a point-in-time evidence record for a player report. `capture` reads the settings once,
 * centres the search on the reported player if online or else on the reporter, and records that
 * player's block position. It also builds player states through `state`, lists nearby players
 * through `nearby`, and pulls chat and command lines from `ChatHistory`. Decimal figures pass
 * through `round1` so the record holds one-decimal values.
 */
package dev.brimedor.koban.platform.evidence

import dev.brimedor.koban.config.EvidenceSettings
import dev.brimedor.koban.domain.evidence.ChatHistory
import dev.brimedor.koban.domain.evidence.EvidenceSnapshot
import dev.brimedor.koban.domain.evidence.NearbyPlayer
import dev.brimedor.koban.domain.evidence.PlayerState
import dev.brimedor.koban.domain.report.BlockPosition
import dev.brimedor.koban.hook.VanishHook
import org.bukkit.Bukkit
import org.bukkit.NamespacedKey
import org.bukkit.attribute.Attribute
import org.bukkit.entity.Player
import java.time.Clock
import java.util.UUID
import kotlin.math.sqrt

/**
 * Builds the structured evidence for one report at the moment of filing:
 * reporter and reported state, nearby players, server health, the tail of
 * the shared conversation and, if enabled, recent commands.
 */
class EvidenceCollector(
    private val history: ChatHistory,
    private val tps: TpsSampler,
    private val brands: ClientBrands,
    private val clock: Clock,
    private val settings: () -> EvidenceSettings,
    private val serverName: () -> String,
) {
    /** The snapshot plus where the report happened. */
    fun capture(reporter: Player, target: ReportTarget): CapturedEvidence {
        // Read once per capture, so the nearby limits, chat lines and command settings all come
        // from the same settings value.
        val config = settings()
        // Null for a `RecentlyLeft` target, which then gets a placeholder state holding only its
        // uuid and name, with online set to false.
        val reported = (target as? ReportTarget.Online)?.player

        // Centred on the reported player when online, otherwise on the reporter.
        val anchor = reported ?: reporter
        val centre = anchor.location
        // Null when the centre has no world; otherwise block coordinates are the floored position,
        // so x = -0.5 is stored as -1.
        val location = centre.world?.let { world ->
            BlockPosition(world.name, centre.blockX, centre.blockY, centre.blockZ)
        }

        val snapshot = EvidenceSnapshot(
            capturedAt = clock.millis(),
            server = serverName(),
            tps = tps.tps()?.let(::round1),
            reported = reported?.let(::state) ?: PlayerState(
                uuid = target.ref.uuid.toString(), name = target.ref.name, online = false,
            ),
            reporter = state(reporter),
            nearby = nearby(anchor, exclude = setOf(reporter.uniqueId, target.ref.uuid), config),
            chat = history.conversation(target.ref.uuid, reporter.uniqueId, config.chatLines),
            commands = if (config.commandsEnabled) history.commands(target.ref.uuid, config.commandLines) else emptyList(),
        )
        return CapturedEvidence(snapshot, location)
    }

    private fun state(player: Player): PlayerState {
        val loc = player.location
        return PlayerState(
            uuid = player.uniqueId.toString(),
            name = player.name,
            online = true,
            world = loc.world?.name,
            x = round1(loc.x), y = round1(loc.y), z = round1(loc.z),
            gameMode = player.gameMode.name,
            health = round1(player.health),
            maxHealth = maxHealth(player)?.let(::round1),
            ping = player.ping,
            clientBrand = brands.brandOf(player),
        )
    }

    private fun nearby(anchor: Player, exclude: Set<UUID>, config: EvidenceSettings): List<NearbyPlayer> {
        // A zero cap or a radius of zero or less skips the scan and returns an empty list.
        if (config.maxNearby == 0 || config.nearbyRadius <= 0.0) return emptyList()
        val world = anchor.world
        val origin = anchor.location
        // Squared distances are compared to avoid a square root per candidate: radius 8.0 gives
        // 64.0, so a player 6 blocks away (36.0) is kept.
        val radiusSq = config.nearbyRadius * config.nearbyRadius
        // Only players in the anchor's world are scanned, nearest first. The square root is taken
        // only for the survivors that remain after the cap.
        return world.players.asSequence()
            .filter { it.uniqueId !in exclude && !VanishHook.isVanished(it) }
            .map { it to it.location.distanceSquared(origin) }
            .filter { (_, distanceSq) -> distanceSq <= radiusSq }
            .sortedBy { (_, distanceSq) -> distanceSq }
            .take(config.maxNearby)
            .map { (p, distanceSq) -> NearbyPlayer(p.name, round1(sqrt(distanceSq))) }
            .toList()
    }

    /**
     * Rounds half up to one decimal: 12.345 becomes 12.3, and -2.25 becomes -2.2 because
     * `Math.round` rounds -22.5 up to -22.
     */
    private fun round1(value: Double): Double = Math.round(value * 10) / 10.0

    private companion object {
        /** Tries the current attribute key first, then the older generic one. */
        fun maxHealth(player: Player): Double? {
            val attribute = Bukkit.getRegistry(Attribute::class.java)?.get(NamespacedKey.minecraft("max_health"))
                ?: Bukkit.getRegistry(Attribute::class.java)?.get(NamespacedKey.minecraft("generic.max_health"))
                ?: return null
            // Null when the player has no instance of the attribute; the value is the final one
            // after modifiers.
            return player.getAttribute(attribute)?.value
        }
    }
}
