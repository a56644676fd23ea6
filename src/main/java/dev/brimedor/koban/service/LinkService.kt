/*
 * Links a Minecraft player to a Discord account through codes and removes such links, writing an
 * audit entry for each change. LinkCodes issues a code for a player. Redeeming the code gives back
 * the pending player, and one write transaction then stores both the link and its audit entry.
 * Lookups run in read transactions. Each unlink first checks that a link exists and writes an
 * audit entry only when one was removed.
 */
package dev.brimedor.koban.service

import dev.brimedor.koban.domain.actor.Actor
import dev.brimedor.koban.domain.audit.AuditAction
import dev.brimedor.koban.domain.link.LinkCodes
import dev.brimedor.koban.domain.report.PlayerRef
import dev.brimedor.koban.storage.Database
import dev.brimedor.koban.storage.repo.AccountLink
import dev.brimedor.koban.storage.repo.AuditRepository
import dev.brimedor.koban.storage.repo.LinkRepository
import java.time.Clock
import java.util.UUID

class LinkService(
    private val database: Database,
    private val clock: Clock,
    val codes: LinkCodes,
) {
    private val links = LinkRepository()
    private val audit = AuditRepository()

    fun issueCode(player: PlayerRef): String = codes.issue(player.uuid, player.name)

    suspend fun redeem(code: String, discordId: Long, discordName: String): LinkResult {
        // An unknown code returns InvalidCode here, before any database work.
        val pending = codes.redeem(code) ?: return LinkResult.InvalidCode
        val player = PlayerRef(pending.minecraft, pending.name)
        val link = database.write { tx ->
            val now = clock.instant()
            val replaced = links.link(tx, player, discordId, now)
            // Audited as the Discord user who redeemed the code.
            val actor = Actor.discord(discordId, discordName, player.uuid, player.name)
            val detail = buildMap {
                put("minecraft", player.name)
                put("discord", discordId.toString())
                // Only displaced links that differ in player or Discord id are listed, each as
                // name/discordId joined by commas. Re-linking the same pair adds no replaced key.
                replaced.filterNot { it.minecraft.uuid == player.uuid && it.discord == discordId }
                    .takeIf { it.isNotEmpty() }
                    ?.let { put("replaced", it.joinToString { r -> "${r.minecraft.name}/${r.discord}" }) }
            }
            audit.insert(
                tx,
                reportId = null,
                action = AuditAction.ACCOUNT_LINKED,
                actor = actor,
                detail = detail,
                at = now,
            )
            // The result is built from the values just written rather than read back, and it
            // shares its instant with the audit entry.
            AccountLink(player, discordId, now)
        }
        return LinkResult.Linked(link)
    }

    suspend fun byDiscord(discordId: Long): AccountLink? = database.read { tx -> links.byDiscord(tx, discordId) }

    suspend fun byMinecraft(uuid: UUID): AccountLink? = database.read { tx -> links.byMinecraft(tx, uuid) }

    suspend fun unlinkMinecraft(uuid: UUID, actor: Actor): Boolean = database.write { tx ->
        val existing = links.byMinecraft(tx, uuid) ?: return@write false
        links.unlinkMinecraft(tx, uuid)
        audit.insert(
            tx,
            reportId = null,
            action = AuditAction.ACCOUNT_UNLINKED,
            actor = actor,
            detail = mapOf("minecraft" to existing.minecraft.name, "discord" to existing.discord.toString()),
            at = clock.instant(),
        )
        true
    }

    suspend fun unlinkDiscord(discordId: Long, actor: Actor): Boolean = database.write { tx ->
        val existing = links.byDiscord(tx, discordId) ?: return@write false
        links.unlinkDiscord(tx, discordId)
        audit.insert(
            tx,
            reportId = null,
            action = AuditAction.ACCOUNT_UNLINKED,
            actor = actor,
            detail = mapOf("minecraft" to existing.minecraft.name, "discord" to existing.discord.toString()),
            at = clock.instant(),
        )
        true
    }
}
