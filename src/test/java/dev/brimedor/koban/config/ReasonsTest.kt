/*
 * Tests Reasons.parse on reasons.yml. The lambda strips <...> tags to make plain names. Bad
 * categories are reported and then dropped or repaired, and the category count must stay within 1
 * to 45.
 */
package dev.brimedor.koban.config

import org.bukkit.Material
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ReasonsTest {
    private val sink = mutableListOf<ConfigError>()

    private fun parse(yaml: String) = Reasons.parse(yamlNode(yaml, sink, "reasons.yml")) { it.replace(Regex("<[^>]*>"), "") }

    @Test
    fun `bad categories are reported and dropped or mended`() {
        val reasons = parse(
            """
            categories:
              Spam: {icon: [NOT_AN_ITEM, diamond sword], name: "<red>Spam</red>", custom-model-data: -1}
              "bad key": {icon: PAPER}
              flat: 5
              blank: {name: "<b></b>", description: line}
              noicon: {icon: [NOT_AN_ITEM]}
            """,
        )
        assertEquals(
            listOf(
                "categories.Spam.custom-model-data: expected a whole number ≥ 0, got -1",
                "categories.bad key: category keys must be 1-32 lowercase letters, digits, - or _",
                "categories.flat: expected a section",
                "categories.blank.icon: missing required item, e.g. icon: DIAMOND_SWORD",
                "categories.noicon.icon: none of NOT_AN_ITEM is an item on this server version",
            ),
            sink.pathMessages(),
        )
        // Keys are lowercased, so Spam becomes spam. "bad key" and flat are dropped, but blank and
        // noicon are kept despite their errors.
        assertEquals(listOf("spam", "blank", "noicon"), reasons.keys)
        val spam = reasons["SPAM"]!!
        // The first icon that exists is used, so "diamond sword" resolves to DIAMOND_SWORD. -1
        // model data is raised to 0, and tags are stripped from the name.
        assertEquals(listOf("Spam", Material.DIAMOND_SWORD, 0), listOf(spam.plainName, spam.icon, spam.customModelData))
        val blank = reasons["blank"]!!
        // A name that strips to nothing falls back to the key and a missing icon to PAPER. A
        // single description string becomes a one-line list.
        assertEquals(listOf("blank", Material.PAPER, null, listOf("line")), listOf(blank.plainName, blank.icon, blank.customModelData, blank.description))
        // Lookup ignores case, and an unknown key's display name is the key itself.
        assertEquals(listOf("Spam", "gone"), listOf(reasons.displayName("spam"), reasons.displayName("gone")))
    }

    @Test
    fun `the category count is held to 1-45`() {
        // A file without a categories section yields no keys.
        assertEquals(emptyList<String>(), parse("other: 1").keys)
        parse("categories: {'!': {icon: PAPER}}")
        // Forty-six categories are one more than the 45 the menu holds.
        parse("categories:\n" + (1..46).joinToString("\n") { "  c$it: {icon: PAPER}" })
        assertEquals(
            listOf(
                "categories: missing required section",
                "categories.!: category keys must be 1-32 lowercase letters, digits, - or _",
                "categories: at least one category is needed",
                "categories: at most 45 categories fit in the reason menu (found 46)",
            ),
            sink.pathMessages(),
        )
        assertEquals(setOf("reasons.yml"), sink.map { it.file }.toSet())
    }
}
