/*
 * Checks that Ids builds custom ids from koban, the kind, the report id and any extra parts joined
 * by colons, and that parse reverses it.
 */
package dev.brimedor.koban.discord

import dev.brimedor.koban.domain.report.ReportId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class IdsTest {
    @Test
    fun `ids round trip and foreign or broken ids are refused`() {
        assertEquals("koban:claim:42", Ids.of(Ids.CLAIM, ReportId(42)))
        assertEquals("koban:punish-yes:42:ban:7d", Ids.of(Ids.PUNISH_CONFIRM, ReportId(42), "ban", "7d"))
        assertEquals(Ids.Parsed(Ids.CLAIM, ReportId(42), emptyList()), Ids.parse(Ids.of(Ids.CLAIM, ReportId(42))))
        // A trailing colon keeps an empty last part.
        assertEquals(Ids.Parsed(Ids.PUNISH_CONFIRM, ReportId(9), listOf("ban", "")), Ids.parse("koban:punish-yes:9:ban:"))
        // Refused: a zero, negative, non-numeric or missing id, a different or upper-case prefix,
        // an empty string and an id past Long's range.
        for (raw in listOf("koban:claim:0", "koban:claim:-1", "koban:claim:x", "koban:claim", "other:claim:1", "KOBAN:claim:1", "", "koban:claim:99999999999999999999")) {
            assertEquals(null, Ids.parse(raw), raw)
        }
    }
}
