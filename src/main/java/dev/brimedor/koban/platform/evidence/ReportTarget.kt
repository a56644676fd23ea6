package dev.brimedor.koban.platform.evidence

import dev.brimedor.koban.domain.report.PlayerRef
import org.bukkit.entity.Player

/**
 * Who the report is about, as far as this server can still tell: an online
 * player, or one who recently left, carried as a plain reference.
 */
sealed interface ReportTarget {
    val ref: PlayerRef

    data class Online(val player: Player) : ReportTarget {
        /**
         * Built from the live player on each read, so the name is the current one.
         */
        override val ref: PlayerRef
            get() = PlayerRef(player.uniqueId, player.name)
    }

    data class RecentlyLeft(override val ref: PlayerRef) : ReportTarget
}
