/*
 * Checks DurationText.short against a table of durations and the text each must give. Negative
 * input prints as 0s, a leftover fraction rounds the shown units up, and only the two largest
 * adjacent units appear. So 90,061 s, which is 1d 1h 1m 1s, reads 1d 2h, and 59,001 ms reads 1m.
 */
package dev.brimedor.koban.domain.time

import java.time.Duration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DurationTextTest {
    @Test
    fun `short shows two adjacent units, rounded up`() {
        val cases = mapOf(
            Duration.ofSeconds(-5) to "0s",
            Duration.ZERO to "0s",
            Duration.ofMillis(1) to "1s",
            Duration.ofMillis(59_001) to "1m",
            Duration.ofSeconds(59) to "59s",
            Duration.ofSeconds(60) to "1m",
            Duration.ofSeconds(105) to "1m 45s",
            Duration.ofSeconds(3599) to "59m 59s",
            Duration.ofMillis(3_599_001) to "1h",
            Duration.ofSeconds(3601) to "1h 1m",
            Duration.ofSeconds(7260) to "2h 1m",
            Duration.ofSeconds(86_400) to "1d",
            Duration.ofSeconds(90_061) to "1d 2h",
            Duration.ofDays(400) to "400d",
        )
        // The duration's ISO-8601 text is the assertion message, so a failing row names its own
        // input.
        for ((duration, text) in cases) assertEquals(text, DurationText.short(duration), duration.toString())
    }
}
