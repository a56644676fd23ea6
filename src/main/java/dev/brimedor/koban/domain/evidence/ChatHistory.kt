package dev.brimedor.koban.domain.evidence

import java.time.Clock
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Recent chat and commands per player, kept in memory only and keyed by UUID, because
 * names change and the UUID stays the same.
 *
 * [purgeExpired] throws away anyone who has been gone longer than [retainAfterQuit].
 */
class ChatHistory(
    private val clock: Clock,
    chatCapacity: Int,
    commandCapacity: Int,
    retainAfterQuit: Duration,
) {
    /**
     * Read only when a player's entry is first created, so changing it later leaves existing
     * buffers at their old size.
     */
    @Volatile var chatCapacity = chatCapacity

    @Volatile var commandCapacity = commandCapacity

    /** How long after someone logs off their recent history is still kept. */
    @Volatile var retainAfterQuit = retainAfterQuit

    private class Entry(
        val chat: ChatRingBuffer,
        val commands: ChatRingBuffer,
    ) {
        // The last name we saw them with, so an offline player still shows up by name.
        @Volatile var name: String = ""

        // Null while they are on; set to the time they quit, from which expiry is counted.
        @Volatile var quitAt: Long? = null
    }

    private val entries = ConcurrentHashMap<UUID, Entry>()

    private fun entry(
        uuid: UUID,
        name: String,
    ): Entry {
        val entry =
            entries.computeIfAbsent(uuid) {
                Entry(ChatRingBuffer(chatCapacity), ChatRingBuffer(commandCapacity))
            }
        // Every record overwrites the name, so the most recent name seen is the one shown.
        entry.name = name
        return entry
    }

    fun recordChat(
        uuid: UUID,
        name: String,
        text: String,
    ) {
        // This creates an entry even when chatCapacity is zero. The entry then holds a name but no
        // lines.
        entry(uuid, name).chat.add(ChatLine(clock.millis(), uuid.toString(), name, text))
    }

    /** Disabled entirely when [commandCapacity] is zero: nothing is stored then. */
    fun recordCommand(
        uuid: UUID,
        name: String,
        command: String,
    ) {
        // Returns before any entry is created, so commands alone never start tracking a player.
        if (commandCapacity == 0) return
        entries.computeIfAbsent(uuid) {
            Entry(ChatRingBuffer(chatCapacity), ChatRingBuffer(commandCapacity))
        }.also { it.name = name }.commands.add(ChatLine(clock.millis(), uuid.toString(), name, command))
    }

    fun joined(uuid: UUID, name: String) {
        // Coming back clears the expiry clock.
        entry(uuid, name).quitAt = null
    }

    fun quit(uuid: UUID) {
        // A quit for a player never recorded does nothing and creates no entry.
        entries[uuid]?.quitAt = clock.millis()
    }

    fun chat(uuid: UUID, limit: Int): List<ChatLine> =
        entries[uuid]?.chat?.snapshot(limit) ?: emptyList()

    fun commands(uuid: UUID, limit: Int): List<ChatLine> =
        entries[uuid]?.commands?.snapshot(limit) ?: emptyList()

    /** Two players' messages merged into one conversation, ordered by time. */
    fun conversation(first: UUID, second: UUID?, perPlayer: Int): List<ChatLine> {
        // Each player gives at most perPlayer lines, so there are up to twice that in total.
        val lines = chat(first, perPlayer) + (second?.let { chat(it, perPlayer) } ?: emptyList())
        // A stable sort, so two messages in the same millisecond keep their order.
        return lines.sortedBy { it.at }
    }

    /** Players who left less than [retainAfterQuit] ago, most recently left first,
     * with the name they were last seen with. */
    fun recentlyLeft(): List<Pair<UUID, String>> {
        // For example, now at 1,000,000 ms with 600,000 ms retention gives a cutoff of 400,000. A
        // quit at exactly 400,000 is still listed here, and purgeExpired keeps it.
        val cutoff = clock.millis() - retainAfterQuit.toMillis()
        return entries
            .mapNotNull { (uuid, e) ->
                val quitAt = e.quitAt ?: return@mapNotNull null
                if (quitAt >= cutoff) Triple(uuid, e.name, quitAt) else null
            }.sortedByDescending { it.third }
            .map { it.first to it.second }
    }

    /** Whether this is someone we have anything on at all, without taking a copy of it. */
    fun knows(uuid: UUID): Boolean = entries.containsKey(uuid)

    /** Drop everything held for players who left more than [retainAfterQuit] ago. */
    fun purgeExpired() {
        val cutoff = clock.millis() - retainAfterQuit.toMillis()
        // Players still online have a null quitAt and are never removed.
        entries.entries.removeIf { (_, e) ->
            val quitAt = e.quitAt ?: return@removeIf false
            quitAt < cutoff
        }
    }

    fun trackedPlayers(): Int = entries.size
}
