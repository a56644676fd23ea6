/*
 * Checks PriorityScale.of, which maps a reporter count to the highest tier whose starting count it
 * reaches, and the rule that a scale must have a tier covering a single reporter.
 */
package dev.brimedor.koban.domain.report

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PriorityScaleTest {
    @Test
    fun `the highest tier reached is picked, counts below one count as one`() {
        // The default starts Raised at 2 and Urgent at 4; zero and negative counts are treated as
        // one.
        val expected = mapOf(-3 to "Normal", 0 to "Normal", 1 to "Normal", 2 to "Raised", 3 to "Raised", 4 to "Urgent", 999 to "Urgent")
        for ((count, tier) in expected) assertEquals(tier, PriorityScale.DEFAULT.of(count).name, "$count reporters")

        // Tiers given out of order are sorted by starting count: Low covers 1 and 2, Mid 3 and 4,
        // High 5 and up.
        val unsorted = PriorityScale(listOf(PriorityTier("High", 5, 0), PriorityTier("Low", 0, 0), PriorityTier("Mid", 3, 0)))
        assertEquals(listOf("Low", "Low", "Mid", "Mid", "High"), listOf(1, 2, 3, 4, 5).map { unsorted.of(it).name })
    }

    @Test
    fun `a scale needs a tier starting at one reporter`() {
        assertThrows<IllegalArgumentException> { PriorityScale(emptyList()) }
        // The lowest tier starts at 2, so one reporter would fit no tier; Low starting at 0 above
        // was accepted.
        assertThrows<IllegalArgumentException> { PriorityScale(listOf(PriorityTier("A", 2, 0), PriorityTier("B", 3, 0))) }
    }
}
