package dev.brimedor.koban.domain.link

import java.security.SecureRandom
import java.time.Clock
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * One-time codes binding a Minecraft account to a pending link; [redeem] verifies and consumes them.
 *
 * Security properties:
 * - codes are random ([SecureRandom]) so they can't be guessed;
 * - they are single-use (redeem removes them) and expire ([ttl]).
 */
class LinkCodes(
    private val clock: Clock,
    private val ttl: Duration = Duration.ofMinutes(10),
    private val random: SecureRandom = SecureRandom(),
) {

    data class Pending(val minecraft: UUID, val name: String, val expiresAt: Long)

    private val byCode = ConcurrentHashMap<String, Pending>()

    /**
     * Truncates, so a 90-second ttl reports 1.
     */
    val ttlMinutes: Long get() = ttl.toMinutes()

    /** Issue a fresh code for [minecraft], replacing any unredeemed code they already had. */
    fun issue(minecraft: UUID, name: String): String {
        byCode.entries.removeIf { it.value.minecraft == minecraft } // supersede older codes
        while (true) {
            // 31 symbols over 6 positions gives 31^6 = 887,503,681 possible codes.
            val code = (1..LENGTH).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
            val pending = Pending(minecraft, name, clock.millis() + ttl.toMillis())
            // putIfAbsent only stores a code not already held; otherwise the loop draws a new one.
            if (byCode.putIfAbsent(code, pending) == null) return code
            // vanishingly unlikely collision — regenerate
        }
    }

    /**
     * Look up and consume [code]. Returns the [Pending] it links to, or null if it was unknown,
     * already used, or expired. Case-insensitive.
     */
    fun redeem(code: String): Pending? {
        // Input is trimmed and uppercased to match ALPHABET, so " abc234 " redeems "ABC234". The
        // code is removed before the expiry check, so an expired code is consumed and a retry also
        // returns null.
        val pending = byCode.remove(code.trim().uppercase()) ?: return null
        // Inclusive: a code still redeems in the exact millisecond it expires.
        return pending.takeIf { it.expiresAt >= clock.millis() }
    }

    /** Drop expired codes (housekeeping; redeem already filters them). */
    fun purgeExpired() {
        val now = clock.millis()
        byCode.entries.removeIf { it.value.expiresAt < now }
    }

    companion object {
        const val LENGTH = 6
        // Unambiguous characters — no 0/O, 1/I/L.
        const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
    }
}
