package dev.brimedor.koban.discord

import java.util.concurrent.CancellationException
import java.util.logging.Level

import net.dv8tion.jda.api.interactions.InteractionHook

/**
 * Wraps [block] in an interaction failure boundary: if it throws, the failure is
 * logged and the user gets an ephemeral error reply.
 * Cancellation is re-thrown - a cancelled scope must actually stop.
 */
internal suspend fun Interactions.runInteraction(hook: InteractionHook, block: suspend (InteractionHook) -> Unit) {
    try {
        block(hook)
    } catch (e: CancellationException) {
        // Caught ahead of Exception, since cancellation is itself an Exception subclass.
        throw e
    } catch (e: Exception) {
        core.logger.log(Level.WARNING, "Discord: an interaction failed", e)
        // The error reply is queued without waiting, and any throw from it is swallowed so it
        // cannot escape the boundary.
        runCatching {
            hook.sendMessage(text("discord.reply-error")).setEphemeral(true).queue()
        }
    }
}
