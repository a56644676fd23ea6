/*
 * Checks which player names MinecraftName.isValid accepts, with and without a set of allowed
 * prefix characters, and which characters isAllowablePrefix accepts as prefixes at all.
 */
package dev.brimedor.koban.domain.action

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MinecraftNameTest {
    @Test
    fun `java names and allowed bedrock prefixes pass, nothing else`() {
        val dot = setOf('.')
        // Without a prefix, a name needs 3 to 16 characters with no spaces or accented letters.
        // With an allowed prefix, one following character suffices, but the whole name still caps
        // at 16 and the rest must still be valid. A prefix in the set is refused when the
        // character itself is not allowable, as @ and - show.
        val cases = listOf(
            Triple("abc", emptySet(), true),
            Triple("ab", emptySet(), false),
            Triple("a".repeat(16), emptySet(), true),
            Triple("a".repeat(17), emptySet(), false),
            Triple("Ste ve", emptySet(), false),
            Triple("St\u00e9ve", emptySet(), false),
            Triple("", dot, false),
            Triple(".ab", emptySet(), false),
            Triple(".a", dot, true),
            Triple(".", dot, false),
            Triple("." + "a".repeat(15), dot, true),
            Triple("." + "a".repeat(16), dot, false),
            Triple(".St\u00e9ve", dot, false),
            Triple(".a-b", dot, false),
            Triple("*ab", dot, false),
            Triple("@ab", setOf('@'), false),
            Triple("-ab", setOf('-'), false),
        )
        for ((name, prefixes, valid) in cases) assertEquals(valid, MinecraftName.isValid(name, prefixes), "\"$name\" with $prefixes")
    }

    @Test
    fun `only printable ASCII symbols outside the forbidden set are allowable prefixes`() {
        val allowed = ".*!~+".toList()
        val refused = "@-/ \\\"'{}%&a5\u00a7\u00e9\t".toList()
        // The filter keeps allowable characters in their original order, so the result must equal
        // the allowed list exactly.
        assertEquals(allowed, (allowed + refused).filter(MinecraftName::isAllowablePrefix))
    }
}
