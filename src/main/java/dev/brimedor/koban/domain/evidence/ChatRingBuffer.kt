package dev.brimedor.koban.domain.evidence

import java.util.ArrayDeque

/**
 * The most recent lines, up to [capacity], and nothing older. Kept in memory only.
 */
class ChatRingBuffer(
    val capacity: Int,
) {
    private val lines = ArrayDeque<ChatLine>(capacity)

    init {
        require(capacity >= 0) { "capacity must not be negative" }
    }

    @Synchronized
    fun add(line: ChatLine) {
        // Without this, capacity zero would make the loop below call removeFirst on an empty
        // deque, which throws.
        if (capacity == 0) return
        // Drops the oldest lines until one slot is free. A full buffer of 3 loses one line per
        // add.
        while (lines.size >= capacity) {
            lines.removeFirst()
        }
        lines.addLast(line)
    }

    /** Most recent last, which is how a person reads a conversation. */
    @Synchronized
    fun snapshot(limit: Int = capacity): List<ChatLine> = lines.toList().takeLast(limit.coerceAtLeast(0))

    @Synchronized
    fun size(): Int = lines.size
}
