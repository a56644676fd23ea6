package dev.brimedor.koban.domain.actor

import java.util.UUID

/**
 * Who performed an action.
 *
 * @property source    where the action came from
 * @property staff     the resolved staff identity, or `null` with [Source.CONSOLE]/[Source.API]
 * @property displayName the name to show for this actor
 */
data class Actor(
    val source: Source,
    val staff: StaffRef?,
    val displayName: String,
) {
    /**
     * The factories give GAME and DISCORD actors a staff reference and leave CONSOLE and API
     * without one. A staff reference always has an identity here, because player always sets the
     * UUID and discord always sets the ID. discord prefers the linked in-game name over the
     * Discord display name.
     */
    companion object {
        /** The console. */
        val CONSOLE: Actor = Actor(Source.CONSOLE, staff = null, displayName = "Console")

        /** A staff member acting from in-game, with their Discord link if they have one. */
        fun player(
            uuid: UUID,
            name: String,
            discord: Long? = null,
        ): Actor = Actor(
            source = Source.GAME,
            staff = StaffRef(name = name, minecraft = uuid, discord = discord),
            displayName = name,
        )

        /** A staff member acting from Discord, with their Minecraft link if they have one. */
        fun discord(
            id: Long,
            displayName: String,
            linkedMinecraft: UUID? = null,
            linkedName: String? = null,
        ): Actor = Actor(
            source = Source.DISCORD,
            staff = StaffRef(
                name = linkedName ?: displayName,
                minecraft = linkedMinecraft,
                discord = id,
            ),
            displayName = linkedName ?: displayName,
        )

        /** A call on Koban's API. */
        fun api(pluginName: String): Actor = Actor(
            source = Source.API,
            staff = null,
            displayName = pluginName,
        )
    }
}
