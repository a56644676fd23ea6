package dev.brimedor.koban.hook

import org.bukkit.entity.Player

/** Vanish state read from Bukkit player metadata. */
object VanishHook {

    fun isVanished(player: Player): Boolean = player.getMetadata(VANISH_META).any { it.asBoolean() }

    /**
     * Vanished targets are visible only to a non-null viewer that can see them.
     */
    fun isVisibleTo(target: Player, viewer: Player?): Boolean =
        !isVanished(target) || (viewer != null && viewer.canSee(target))

    /** Metadata key that marks a vanished player. */
    private const val VANISH_META = "vanished"
}
