/*
 * Keeps one players row per uuid with the latest name, a lowercased copy of it and the last time
 * the player was seen. seen writes that lowercased copy, and byName and search match only against
 * it, so their lookups ignore case.
 */
package dev.brimedor.koban.storage.repo

import dev.brimedor.koban.domain.report.PlayerRef
import dev.brimedor.koban.storage.Tx
import java.time.Instant
import java.util.UUID

class PlayerRepository {
    /** Records a name sighting, upserting the latest name for the uuid. */
    fun seen(tx: Tx, player: PlayerRef, at: Instant) {
        // The conflict clause on uuid updates name, name_lower and last_seen on a row that already
        // exists for this player.
        tx.update(
            "INSERT INTO players (uuid, name, name_lower, last_seen) VALUES (?, ?, ?, ?) " +
                tx.dialect.onConflict(
                    keys = listOf("uuid"),
                    assignments = "name = new(name), name_lower = new(name_lower), last_seen = new(last_seen)",
                ),
            player.uuid,
            player.name,
            player.name.lowercase(),
            at,
        )
    }

    /**
     * Several uuids can share a lowercased name, and the most recently seen one is sorted first.
     */
    fun byName(tx: Tx, name: String): PlayerRef? = tx.queryOne(
        "SELECT uuid, name FROM players WHERE name_lower = ? ORDER BY last_seen DESC",
        name.lowercase(),
    ) { PlayerRef(it.uuid("uuid"), it.string("name")) }

    fun byUuid(tx: Tx, uuid: UUID): PlayerRef? = tx.queryOne(
        "SELECT uuid, name FROM players WHERE uuid = ?",
        uuid,
    ) { PlayerRef(it.uuid("uuid"), it.string("name")) }

    /** Prefix-matched names, most recently seen first. */
    fun search(tx: Tx, prefix: String, limit: Int): List<String> {
        // Escape the LIKE wildcards: a literal "_" in a username must not match "a" or "1".
        val escaped = prefix.lowercase()
            .replace("!", "!!")
            .replace("%", "!%")
            .replace("_", "!_")
        // Example: prefix "a_b" becomes "a!_b%", which matches "a_bc" but not "axb". Escaping "!"
        // first keeps the escapes added later from being doubled.
        return tx.query(
            "SELECT name FROM players WHERE name_lower LIKE ? ESCAPE '!' ORDER BY last_seen DESC LIMIT ?",
            "$escaped%",
            limit,
        ) { it.string("name") }
    }
}
