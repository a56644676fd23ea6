package dev.brimedor.koban.platform.evidence

import dev.brimedor.koban.config.EvidenceSettings
import dev.brimedor.koban.domain.evidence.ChatHistory
import dev.brimedor.koban.domain.report.ReportText
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.event.player.PlayerCommandPreprocessEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent

/**
 * Feeds the rolling chat buffer from what players say and do, and from joins and quits. Nothing is persisted here.
 *
 * Chat and commands are captured on MONITOR, skipping cancelled events.
 */
class CaptureListener(
    private val history: ChatHistory,
    private val settings: () -> EvidenceSettings,
) : Listener {
    /**
     * Chat events may arrive off the main thread, so the history must accept calls from other
     * threads.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onChat(event: AsyncPlayerChatEvent) {
        val player = event.player
        // A null from the cleaner drops the message instead of recording it.
        val text = ReportText.clean(event.message, MAX_LINE) ?: return

        history.recordChat(player.uniqueId, player.name, text)
    }

    /**
     * Records commands when command capture is enabled and the redactor allows the line. Redaction happens here,
     * before the line is ever buffered.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onCommand(event: PlayerCommandPreprocessEvent) {
        // Settings are read on every event, so a changed configuration applies without registering
        // the listener again.
        val config = settings()
        if (!config.commandsEnabled) return

        // The redactor sees the command without its slash; the slash is put back below so the
        // buffered line reads as typed.
        val line = event.message.removePrefix("/")
        if (!config.redactor.mayRecord(line)) return

        val player = event.player
        val text = ReportText.clean("/$line", MAX_LINE) ?: return

        history.recordCommand(player.uniqueId, player.name, text)
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onJoin(event: PlayerJoinEvent) = history.joined(event.player.uniqueId, event.player.name)

    @EventHandler(priority = EventPriority.MONITOR)
    fun onQuit(event: PlayerQuitEvent) = history.quit(event.player.uniqueId)

    private companion object {
        /** Length limit passed to the cleaner for each recorded line. */
        const val MAX_LINE = 300
    }
}
