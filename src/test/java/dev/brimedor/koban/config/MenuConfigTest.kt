/*
 * Tests MenuConfig.parse on menus.yml. Each mistake in the filler, sounds, layouts and items is
 * reported at its path. The parsed menus are then mended, through padding, cutting and fallbacks,
 * so every menu can still be built.
 */
package dev.brimedor.koban.config

import org.bukkit.Material
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MenuConfigTest {
    private val sink = mutableListOf<ConfigError>()

    @Test
    fun `layout and item mistakes are located and the grid is mended`() {
        val menus = MenuConfig.parse(
            yamlNode(
                """
                filler: {material: NOT_AN_ITEM}
                click-sound: "Bad Sound"
                report-reasons:
                  layout: ["#########", "#ccccccc", "#########x"]
                  content-char: c
                report-list:
                  layout: ["ccccccccc", "ab#######"]
                  content-char: cc
                  items:
                    a: {material: ARROW, action: " Next-Page "}
                    ab: {material: PAPER}
                    b: {material: PAPER, action: fly}
                report-view:
                  layout: ["#########"]
                  items:
                    h: {name: x}
                report-history:
                  layout: ["#########", "#########", "#########", "#########", "#########", "#########", "ccccccccc"]
                  content-char: c
                """, sink, "menus.yml",
            ),
        )
        // Within a menu, content-char and item problems come before the message about characters
        // used without an item.
        assertEquals(
            listOf(
                "filler.material: none of NOT_AN_ITEM is an item on this server version",
                "click-sound: expected a sound key such as ui.button.click, got \"Bad Sound\"",
                "report-reasons.layout[1]: each row must be exactly 9 characters, \"#ccccccc\" has 8",
                "report-reasons.layout[2]: each row must be exactly 9 characters, \"#########x\" has 10",
                "report-reasons.layout: character 'x' is used but has no entry under items",
                "report-list.content-char: expected a single character marking content slots",
                "report-list.items.ab: item keys must be a single character",
                "report-list.items.b.action: unknown action \"fly\" (expected one of: ${MenuAction.entries.joinToString { it.id }})",
                "report-list.layout: character 'c' is used but has no entry under items",
                "report-view.dynamic-char: expected a single character",
                "report-view.items.h.material: missing required item",
                "report-view.items.h.action: no action set; the item will do nothing (set `action: none` to silence this)",
                "report-history.layout: expected between 1 and 6 rows, got 7",
            ),
            sink.pathMessages(),
        )
        // Index 11 is h's missing-action message, which is a warning.
        assertEquals(ConfigError.Severity.WARNING, sink[11].severity)
        // An unknown filler material falls back to PAPER, while a missing filler section gives the
        // black pane seen in the next test.
        assertEquals(Material.PAPER, menus.filler.material)
        // Short rows are padded with spaces to 9 and long rows are cut to 9. So "#ccccccc" gains a
        // trailing space and the 10-character row loses its x.
        assertEquals(listOf("#########", "#ccccccc ", "#########"), menus.reasons.layout.rows)
        // " Next-Page " is trimmed and matched to NEXT_PAGE, and the unknown fly becomes NONE.
        assertEquals(listOf(MenuAction.NEXT_PAGE, MenuAction.NONE), listOf('a', 'b').map { menus.reports.layout.items[it]!!.action })
        // Seven rows are cut to six.
        assertEquals(6, menus.history.layout.rows.size)
    }

    @Test
    fun `missing sections are required and get blank defaults`() {
        // Only report-list is given, and its layout never uses its content character c.
        val menus = MenuConfig.parse(yamlNode("report-list: {layout: ['#########'], content-char: c}", sink, "menus.yml"))
        assertEquals(
            listOf(
                "filler: missing required section",
                "report-reasons: missing required section",
                "report-list.layout: no slot uses the content character 'c'",
                "report-view: missing required section",
                "report-history: missing required section",
            ),
            sink.pathMessages(),
        )
        assertEquals(listOf(Material.BLACK_STAINED_GLASS_PANE, null), listOf(menus.filler.material, menus.clickSound))
        // A missing menu becomes one blank row with no items and no content or dynamic character.
        assertEquals(MenuLayout("report-view", listOf("         "), emptyMap(), null, null), menus.view.layout)
    }
}
