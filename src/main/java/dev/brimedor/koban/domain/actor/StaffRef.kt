package dev.brimedor.koban.domain.actor

import java.util.UUID

/**
 * A staff member's identity, as far as Koban needs to know it.
 *
 * @property name      their name; the linked in-game name or the Discord display name
 * @property minecraft their UUID, if they're identified in-game
 * @property discord   their Discord user ID, if linked
 */
data class StaffRef(
    val name: String,
    val minecraft: UUID? = null,
    val discord: Long? = null,
) {
    init {
        require(minecraft != null || discord != null) {
            "A staff reference needs a Minecraft or Discord identity"
        }
    }

    /** Whether this is the same person as [other], matching whichever identity both sides have. */
    fun sameAs(other: StaffRef): Boolean = when {
        // An identity matches only when both sides have it. Two missing UUIDs never match, so
        // Discord-only references fall through to comparing Discord IDs.
        minecraft != null && minecraft == other.minecraft -> true
        discord != null && discord == other.discord -> true
        else -> false
    }
}
