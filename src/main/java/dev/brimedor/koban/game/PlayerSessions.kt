package dev.brimedor.koban.game

import dev.brimedor.koban.KobanCore
import dev.brimedor.koban.command.Permissions
import dev.brimedor.koban.domain.report.PlayerRef
import kotlinx.coroutines.delay
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.time.toKotlinDuration

/**
 * Player session events: recording the player in the directory and delivering
 * feedback and the open report summary after a delay.
 */
class PlayerSessions(private val core: KobanCore) : Listener {

    /**
     * MONITOR handlers run last, so this one only observes the join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    fun onJoin(event: PlayerJoinEvent) {
        val player = event.player
        val notifier = core.notifier

        // Register the join in the player directory off the event thread.
        notifier.launch("record ${player.name} in the player directory") {
            core.directory.seen(PlayerRef(player.uniqueId, player.name))
        }

        // A short wait keeps the message from competing with the join spam.
        notifier.launch("deliver report feedback to ${player.name}") {
            delay(FEEDBACK_DELAY)
            // Same online check, because the player may leave within the two seconds.
            if (player.isOnline) notifier.deliverFeedback(player)
        }

        // Staff with the notify permission get a summary of the open reports once the
        // configured delay has passed.
        val settings = core.config.core.notifications
        // Permission is checked once, at join time.
        if (settings.joinSummary && player.hasPermission(Permissions.NOTIFY)) {
            notifier.launch("show ${player.name} the open reports") {
                // Converted from java.time.Duration for the coroutine delay.
                delay(settings.joinSummaryDelay.toKotlinDuration())
                // The player may quit during the wait, so the summary goes only to players still
                // online.
                if (player.isOnline) notifier.joinSummary(player)
            }
        }
    }

    private companion object {
        val FEEDBACK_DELAY: Duration = 2.toDuration(DurationUnit.SECONDS)
    }
}
