/*
 * Checks DiscordText: escape backslashes each markdown character and leaves the rest, while cut
 * and lastLines keep the result within a length limit, ellipsis included, without splitting a
 * surrogate pair.
 */
package dev.brimedor.koban.discord

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DiscordTextTest {
    @Test
    fun `escape marks every markdown character and nothing else`() {
        assertEquals("""\*\_\~\`\|\>\#\-\[\]\(\)\\ a<@1\>.""", DiscordText.escape("""*_~`|>#-[]()\ a<@1>."""))
    }

    @Test
    fun `cut and lastLines stay within the limit without splitting a pair`() {
        val smile = "\uD83D\uDE00"
        assertEquals("abcdefghij", DiscordText.cut("abcdefghij", 10))
        assertEquals("abcdefghi\u2026", DiscordText.cut("abcdefghijk", 10))
        // Limit 10 leaves 9 units before the ellipsis; the ninth is the pair's first half, so the
        // whole pair goes and 8 letters remain.
        assertEquals("abcdefgh\u2026", DiscordText.cut("abcdefgh${smile}xyz", 10))
        assertEquals("abcdefg$smile\u2026", DiscordText.cut("abcdefg${smile}xyz", 10))

        assertEquals("ab\ncd", DiscordText.lastLines(listOf("ab", "cd"), 5))
        // Both lines joined take 5 characters, over the limit of 4, so only the newest line is
        // kept.
        assertEquals("cd", DiscordText.lastLines(listOf("ab", "cd"), 4))
        assertEquals("tool\u2026", DiscordText.lastLines(listOf("ab", "toolongline"), 5))
        assertEquals("", DiscordText.lastLines(emptyList(), 5))
    }
}
