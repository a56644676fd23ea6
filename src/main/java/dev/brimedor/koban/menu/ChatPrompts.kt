package dev.brimedor.koban.menu

import dev.brimedor.koban.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import dev.brimedor.koban.platform.Messenger
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.plugin.Plugin

/**
 * Free-text answers typed into chat.
 *
 * One [AsyncPlayerChatEvent] is intercepted: it is cancelled so the line never reaches everyone,
 * and the text is handed back to the waiting caller. Disconnecting, starting a new prompt, or
 * waiting past [ask]'s timeout all release the prompt.
 */
class ChatPrompts(
    private val plugin: Plugin,
    private val messenger: () -> Messenger,
) : Listener {

    private val pending = ConcurrentHashMap<UUID, Pending>()

    sealed interface Answer {
        data class Text(val value: String) : Answer
        data object Skipped : Answer
        data object Cancelled : Answer
    }

    /**
     * Prompts [player] for a line of text.
     *
     * [onAnswer] receives the typed text as [Answer.Text], [Answer.Skipped] when an optional prompt
     * is skipped or times out, or [Answer.Cancelled] when the player cancels, leaves, is prompted
     * again, or a required prompt times out.
     */
    fun ask(
        player: Player,
        messageKey: String,
        vararg tags: TagResolver,
        timeout: Duration,
        optional: Boolean,
        onAnswer: (Answer) -> Unit,
    ) {
        val prompt = Pending(optional, onAnswer)
        // The new prompt is stored before the old one hears Cancelled, so that callback already
        // sees the replacement.
        val previous = pending.put(player.uniqueId, prompt)
        // A newer prompt replaces the earlier one, which is told it was cancelled.
        previous?.onAnswer?.invoke(Answer.Cancelled)
        player.closeInventory()

        val m = messenger()
        m.send(player, messageKey, *tags)
        m.send(player, if (optional) "prompt.hint-optional" else "prompt.hint",
            Messenger.tag("seconds", timeout.seconds))

        // The delay is in ticks at 20 per second, so 30 seconds gives 600 ticks; fractions of a
        // second are dropped.
        plugin.server.scheduler.runTaskLater(plugin, Runnable {
            // `remove` only succeeds if this prompt is still the live one.
            if (pending.remove(player.uniqueId, prompt)) {
                if (optional) {
                    prompt.onAnswer(Answer.Skipped)
                } else {
                    if (player.isOnline) messenger().send(player, "prompt.timeout")
                    prompt.onAnswer(Answer.Cancelled)
                }
            }
        }, timeout.seconds * 20)
    }

    fun isWaiting(player: Player): Boolean = pending.containsKey(player.uniqueId)

    // LOWEST runs first, so later listeners already see the line cancelled.
    @EventHandler(priority = EventPriority.LOWEST)
    fun onChat(event: AsyncPlayerChatEvent) {
        // Only one of chat, quit or timeout can remove a given prompt, so its callback fires once.
        val prompt = pending.remove(event.player.uniqueId) ?: return
        event.isCancelled = true
        val text = event.message.trim()

        // "cancel" wins even on optional prompts; on a required prompt "skip" arrives as
        // Text("skip").
        val answer = when {
            text.equals("cancel", ignoreCase = true) -> Answer.Cancelled
            prompt.optional && text.equals("skip", ignoreCase = true) -> Answer.Skipped
            // Reached when the line was only whitespace.
            text.isEmpty() -> if (prompt.optional) Answer.Skipped else Answer.Cancelled
            else -> Answer.Text(text)
        }

        // The chat event is async; the answer is delivered on the main thread.
        plugin.server.scheduler.runTask(plugin, Runnable {
            // Only a cancel typed in chat gets this notice; a required timeout sends its own
            // message.
            if (answer == Answer.Cancelled) messenger().send(event.player, "prompt.cancelled")
            prompt.onAnswer(answer)
        })
    }

    /**
     * Runs on the quit event's thread and sends no message.
     */
    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        // A player who leaves cancels their open prompt.
        pending.remove(event.player.uniqueId)?.onAnswer?.invoke(Answer.Cancelled)
    }

    /**
     * Not a data class, so remove(key, prompt) matches this exact instance; two prompts with equal
     * fields stay distinct.
     */
    private class Pending(val optional: Boolean, val onAnswer: (Answer) -> Unit)
}
