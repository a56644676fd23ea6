/*
 * Records and looks up known players, wrapping each PlayerRepository call in a database write or
 * read transaction and stamping sightings with the injected clock.
 */
package dev.brimedor.koban.service

import dev.brimedor.koban.domain.report.PlayerRef
import dev.brimedor.koban.storage.Database
import dev.brimedor.koban.storage.repo.PlayerRepository
import java.time.Clock
import java.util.UUID

class PlayerDirectory(private val database: Database, private val clock: Clock) {
    private val players = PlayerRepository()

    suspend fun seen(player: PlayerRef) {
        database.write { tx -> players.seen(tx, player, clock.instant()) }
    }

    suspend fun byName(name: String): PlayerRef? = database.read { tx -> players.byName(tx, name) }

    suspend fun byUuid(uuid: UUID): PlayerRef? = database.read { tx -> players.byUuid(tx, uuid) }

    /**
     * The limit defaults to 25 and goes straight to the repository search along with the prefix.
     */
    suspend fun search(prefix: String, limit: Int = 25): List<String> =
        database.read { tx -> players.search(tx, prefix, limit) }
}
