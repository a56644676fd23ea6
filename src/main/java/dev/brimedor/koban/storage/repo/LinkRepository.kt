/*
 * Keeps at most one link per Minecraft UUID and per Discord id in account_links, because link
 * clears every row matching either side before inserting. The lookups and unlinks each touch a
 * single column, and private link maps a row back to an AccountLink.
 */
package dev.brimedor.koban.storage.repo

import dev.brimedor.koban.domain.report.PlayerRef
import dev.brimedor.koban.storage.Row
import dev.brimedor.koban.storage.Tx
import java.time.Instant
import java.util.UUID

internal class LinkRepository {
    /**
     * Link [minecraft] to [discord], replacing anything either side was previously linked to.
     *
     * @return the links that were overwritten.
     */
    fun link(
        tx: Tx,
        minecraft: PlayerRef,
        discord: Long,
        at: Instant,
    ): List<AccountLink> {
        // Read before the delete so the caller can learn what was displaced: with A linked to 1
        // and B to 2, linking A to 2 returns both rows and removes both.
        val replaced =
            tx.query(
                "SELECT * FROM account_links WHERE mc_uuid = ? OR discord_id = ?",
                minecraft.uuid,
                discord,
            ) { link(it) }
        tx.update("DELETE FROM account_links WHERE mc_uuid = ? OR discord_id = ?", minecraft.uuid, discord)
        tx.update(
            "INSERT INTO account_links (mc_uuid, mc_name, discord_id, linked_at) VALUES (?, ?, ?, ?)",
            minecraft.uuid,
            minecraft.name,
            discord,
            at,
        )
        return replaced
    }

    fun byDiscord(
        tx: Tx,
        discord: Long,
    ): AccountLink? = tx.queryOne("SELECT * FROM account_links WHERE discord_id = ?", discord) { link(it) }

    fun byMinecraft(
        tx: Tx,
        minecraft: UUID,
    ): AccountLink? = tx.queryOne("SELECT * FROM account_links WHERE mc_uuid = ?", minecraft) { link(it) }

    /**
     * True only if a row was deleted; an unknown UUID gives false.
     */
    fun unlinkMinecraft(
        tx: Tx,
        minecraft: UUID,
    ): Boolean = tx.update("DELETE FROM account_links WHERE mc_uuid = ?", minecraft) > 0

    fun unlinkDiscord(
        tx: Tx,
        discord: Long,
    ): Boolean = tx.update("DELETE FROM account_links WHERE discord_id = ?", discord) > 0

    /**
     * mc_name is the name stored at link time.
     */
    private fun link(row: Row) =
        AccountLink(
            minecraft = PlayerRef(row.uuid("mc_uuid"), row.string("mc_name")),
            discord = row.long("discord_id"),
            linkedAt = row.instant("linked_at"),
        )
}
