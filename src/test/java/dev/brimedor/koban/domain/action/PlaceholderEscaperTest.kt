/*
 * Checks PlaceholderEscaper.text, which cleans a free-text value: it keeps letters, digits and a
 * set of punctuation, turns other characters into single spaces, drops hyphens at the start of
 * words and cuts the result to a maximum length.
 */
package dev.brimedor.koban.domain.action

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PlaceholderEscaperTest {
    @Test
    fun `text keeps letters, digits and the allowlist, strips leading hyphens and cuts`() {
        // Both characters lie outside the Basic Multilingual Plane, so each takes two UTF-16
        // chars.
        val deseret = String(Character.toChars(0x10400))
        val tagFullStop = String(Character.toChars(0xE002E))
        // Hyphens are stripped only at word starts, so well-known keeps its hyphen while -x and a
        // lone - lose theirs; the fullwidth @ is dropped, the fi ligature becomes fi, and accented
        // letters survive.
        val cases = listOf(
            Triple("--kick @all", 50, "kick all"),
            Triple("well-known -x - y", 50, "well-known x y"),
            Triple("Hi, (ok?) #1: a_b 'x'!", 50, "Hi, (ok?) #1: a_b 'x'!"),
            Triple("a;b|c\"d\\e\n\u00a7f", 50, "a b c d e f"),
            Triple("\uff20everyone \ufb01ne", 50, "everyone fine"),
            Triple("Gr\u00fc\u00dfe", 50, "Gr\u00fc\u00dfe"),
            Triple("a${tagFullStop}b", 50, "a b"),
            Triple("  ", 50, ""),
            Triple("abcdef", 3, "abc"),
            Triple("ab cd", 3, "ab"),
            Triple("a$deseret", 2, "a"),
            Triple("a$deseret", 3, "a$deseret"),
        )
        // The maximum counts UTF-16 chars: a plus Deseret is three, so at 2 the pair is dropped
        // whole rather than split, and ab cd at 3 is cut and then trimmed to ab.
        for ((raw, max, expected) in cases) assertEquals(expected, PlaceholderEscaper.text(raw, max), "\"$raw\" to $max")
        // A maximum of zero is rejected.
        assertThrows<IllegalArgumentException> { PlaceholderEscaper.text("x", 0) }
    }
}
