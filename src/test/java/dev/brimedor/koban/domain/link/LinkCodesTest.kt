/*
 * Checks the one-time link codes that pair a Minecraft player with a pending link, using a mocked
 * clock in milliseconds and, in the second test, a SecureRandom with scripted draws. A new code
 * for the same player voids the old one, redeeming removes a code, and a code is good up to and
 * including its expiry.
 */
package dev.brimedor.koban.domain.link

import io.mockk.every
import io.mockk.mockk
import java.security.SecureRandom
import java.time.Clock
import java.time.Duration
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class LinkCodesTest {
    private var now = 1_000_000L
    private val clock = mockk<Clock> { every { millis() } answers { now } }
    private val a = UUID.randomUUID()
    private val b = UUID.randomUUID()

    @Test
    fun `codes are single use, superseded by a new one and expire inclusively`() {
        val codes = LinkCodes(clock)
        val first = codes.issue(a, "Alice")
        // Codes are LENGTH characters, all from ALPHABET.
        assertEquals(true, first.length == LinkCodes.LENGTH && first.all { it in LinkCodes.ALPHABET }, first)
        val second = codes.issue(a, "Alice")
        val other = codes.issue(b, "Bob")
        // Issuing again for the same player voided the first code.
        assertNull(codes.redeem(first))
        // Redeeming trims and ignores case; the pending link expires 600 000 ms after issue.
        assertEquals(LinkCodes.Pending(a, "Alice", now + 600_000), codes.redeem(" ${second.lowercase()} "))
        assertNull(codes.redeem(second))

        // other was issued at the old now, so this is its exact expiry, which still counts.
        now += 600_000
        assertEquals(b, codes.redeem(other)?.minecraft)
        val late = codes.issue(b, "Bob")
        now += 600_001
        assertNull(codes.redeem(late))
        // An expired redeem removes the code, so winding the clock back does not revive it.
        now -= 600_001
        assertNull(codes.redeem(late))

        val purged = codes.issue(a, "Alice")
        now += 600_001
        // The purge likewise removes codes past expiry.
        codes.purgeExpired()
        now -= 600_001
        assertNull(codes.redeem(purged))
        // A 90 second lifetime reports as 1 minute, in whole minutes only.
        assertEquals(1L, LinkCodes(clock, Duration.ofSeconds(90)).ttlMinutes)
    }

    @Test
    fun `a drawn code already held is drawn again`() {
        // Twelve draws of 0, then six of 1, one draw per character.
        val draws = ArrayDeque(List(12) { 0 } + List(6) { 1 })
        val random = object : SecureRandom() {
            override fun nextInt(bound: Int) = draws.removeFirst()
        }
        val codes = LinkCodes(clock, random = random)
        // Six zeros give AAAAAA.
        assertEquals("AAAAAA", codes.issue(a, "Alice"))
        // Bob's first six draws give AAAAAA again, which Alice holds, so six more draws give
        // BBBBBB.
        assertEquals("BBBBBB", codes.issue(b, "Bob"))
        assertEquals(a, codes.redeem("aaaaaa")?.minecraft)
    }
}
