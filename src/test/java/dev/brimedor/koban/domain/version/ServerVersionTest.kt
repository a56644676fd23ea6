/*
 * Checks ServerVersion parsing, equality, hashing, ordering and its number accessors. Parsing
 * trims spaces and a leading v, lowercases a qualifier, keeps at most four numbers and stops at
 * the first part that is not numeric. It yields null for leading text, an out-of-range number or
 * empty input.
 */
package dev.brimedor.koban.domain.version

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ServerVersionTest {
    @Test
    fun `parse reads numbers, a pre-release qualifier and drops the fork suffix`() {
        // A -R0.1-SNAPSHOT tail is dropped whole, while a bare -SNAPSHOT stays as a qualifier;
        // text after a space is ignored.
        val cases = mapOf(
            "1.21.11" to "1.21.11",
            " v1.21.4-RC3 " to "1.21.4-rc3",
            "1.21.4-pre.2 extra" to "1.21.4-pre.2",
            "1.20.6-R0.1-SNAPSHOT" to "1.20.6",
            "1.21-SNAPSHOT" to "1.21-snapshot",
            "1.21 pre2" to "1.21",
            "1.2.3.4.5" to "1.2.3.4",
            "1.21.x" to "1.21",
            "Paper 1.21" to null,
            "1.99999999999" to null,
            "" to null,
        )
        for ((text, expected) in cases) assertEquals(expected, ServerVersion.parse(text)?.toString(), text)
    }

    @Test
    fun `missing parts compare as zero and a pre-release sorts below its release`() {
        // Shorthand that fails the test on any text the parser rejects.
        fun v(text: String) = ServerVersion.parse(text)!!
        assertEquals(v("1.21.0"), v("1.21"))
        assertEquals(v("1.21.0").hashCode(), v("1.21").hashCode())
        val ascending = listOf("1.20.5", "1.20.6-rc1", "1.20.6", "1.20.6.1", "1.21", "1.21.4-alpha", "1.21.4-beta", "1.21.4")
        assertEquals(ascending, ascending.reversed().map(::v).sorted().map { it.toString() })
        // MINIMUM lies above 1.20.5 and at or below 1.20.6.
        assertEquals(listOf(false, true, true), listOf("1.20.5", "1.20.6", "1.21").map { v(it).isAtLeast(ServerVersion.MINIMUM) })
        // A missing patch part reads as 0.
        assertEquals(listOf(1, 21, 0), v("1.21").let { listOf(it.major, it.minor, it.patch) })
    }
}
