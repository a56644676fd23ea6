package dev.brimedor.koban.discord

import kotlinx.coroutines.future.await

import net.dv8tion.jda.api.entities.Member
import net.dv8tion.jda.api.interactions.InteractionHook

/**
 * Builds the reply for an already-deferred interaction with [reply], then sends
 * it ephemerally through [hook] and waits for it to be delivered.
 */
internal suspend fun sendDeferredReply(hook: InteractionHook, member: Member, reply: suspend (InteractionHook, Member) -> String) {
    // If reply throws, nothing is sent; await makes a failed send throw here too.
    hook.sendMessage(reply(hook, member)).setEphemeral(true).submit().await()
}
