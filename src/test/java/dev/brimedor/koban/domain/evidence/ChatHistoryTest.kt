/*
 * Checks per-player chat buffers, merged conversations and the list of recently departed players,
 * driven by a mocked clock in milliseconds. The history is built with 2 as the chat buffer size,
 * as only two of three lines survive. Its retention of 600 000 ms decides when a departed player
 * is forgotten.
 */
package dev.brimedor.koban.domain.evidence

import io.mockk.every
import io.mockk.mockk
import java.time.Clock
import java.time.Duration
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ChatHistoryTest {
    private var now = 1_000L
    private val history = ChatHistory(mockk<Clock> { every { millis() } answers { now } }, 2, 0, Duration.ofMillis(600_000))
    private val a = UUID.randomUUID()
    private val b = UUID.randomUUID()

    @Test
    fun `buffers keep the latest lines and conversations merge by time`() {
        history.recordChat(a, "A", "one")
        now = 2_000
        history.recordChat(b, "B", "hi")
        history.recordChat(a, "A", "two")
        now = 3_000
        history.recordChat(a, "Alias", "three")
        // Three lines went into a two-line buffer, so the oldest is gone; the name change to Alias
        // keeps the same buffer.
        assertEquals(listOf("two", "three"), history.chat(a, 10).map { it.text })
        assertEquals(listOf("three"), history.chat(a, 1).map { it.text })
        // same millisecond: the first player's line stays first
        assertEquals(listOf("two", "hi", "three"), history.conversation(a, b, 5).map { it.text })
        // Without a second player, only a's lines come back.
        assertEquals(listOf("two", "three"), history.conversation(a, null, 5).map { it.text })

        val c = UUID.randomUUID()
        history.recordCommand(c, "C", "/spawn")
        history.quit(c)
        // A player who only ran a command is not known once they quit.
        assertEquals(false, history.knows(c))
        assertEquals(emptyList<ChatLine>(), history.commands(a, 5))
    }

    @Test
    fun `players who left stay listed until the retention has fully passed`() {
        history.recordChat(a, "A", "x")
        history.recordChat(b, "B", "y")
        now = 400_000
        history.quit(a)
        now = 500_000
        history.quit(b)
        now = 1_000_000
        // a quit exactly 600 000 ms ago, so the retention still holds them; the list is ordered by
        // most recent quit.
        history.purgeExpired()
        assertEquals(listOf(b to "B", a to "A"), history.recentlyLeft())
        now = 1_000_001
        // One millisecond later, a drops out of the list even before a purge.
        assertEquals(listOf(b to "B"), history.recentlyLeft())
        history.purgeExpired()
        // The purge then forgets a, while b, who left later, is still known.
        assertEquals(listOf(false, true), listOf(history.knows(a), history.knows(b)))
        // Rejoining takes b off the departed list, so even a late purge keeps them, and the next
        // quit lists the new name.
        history.joined(b, "B2")
        now = 99_000_000
        history.purgeExpired()
        assertEquals(listOf(true, emptyList<Pair<UUID, String>>()), listOf(history.knows(b), history.recentlyLeft()))
        history.quit(b)
        assertEquals(listOf(b to "B2"), history.recentlyLeft())
    }
}
