/*
 * Checks that BungeeTextSink.convert rebuilds an Adventure component tree as BungeeCord
 * components, node for node. Text, colour, decorations, insertion and children carry over;
 * run-command and copy-to-clipboard clicks and show-text hovers are rebuilt; a change-page click
 * and a show-entity hover come out as null. Nodes that are not text become text components holding
 * their plain text.
 */
package dev.brimedor.koban.platform.text

import dev.brimedor.koban.libs.kyori.adventure.key.Key
import dev.brimedor.koban.libs.kyori.adventure.text.Component
import dev.brimedor.koban.libs.kyori.adventure.text.event.ClickEvent
import dev.brimedor.koban.libs.kyori.adventure.text.event.HoverEvent
import dev.brimedor.koban.libs.kyori.adventure.text.format.NamedTextColor
import dev.brimedor.koban.libs.kyori.adventure.text.format.TextColor
import dev.brimedor.koban.libs.kyori.adventure.text.format.TextDecoration
import java.awt.Color
import net.md_5.bungee.api.chat.BaseComponent
import net.md_5.bungee.api.chat.HoverEvent as BungeeHover
import net.md_5.bungee.api.chat.ClickEvent as BungeeClick
import net.md_5.bungee.api.chat.TextComponent
import net.md_5.bungee.api.chat.hover.content.Text
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BungeeTextSinkTest {
    private fun BaseComponent.decorations() = listOf(isBoldRaw, isItalicRaw, isUnderlinedRaw, isStrikethroughRaw, isObfuscatedRaw)

    @Test
    fun `style, nesting and events carry over node by node`() {
        // The tag-like text in these strings must reach Bungee as it is, unparsed.
        val tip = Component.text("tip <b>", TextColor.color(0x123456))
        val source = Component.text("<red>hi", NamedTextColor.RED)
            .decorate(TextDecoration.BOLD, TextDecoration.OBFUSCATED)
            .decoration(TextDecoration.ITALIC, false)
            .insertion("ins")
            .append(Component.text("run").clickEvent(ClickEvent.runCommand("/reports view 1")).hoverEvent(HoverEvent.showText(tip)))
            .append(Component.text("url", null, TextDecoration.UNDERLINED, TextDecoration.STRIKETHROUGH).clickEvent(ClickEvent.copyToClipboard("x")))
            .append(Component.text("page").clickEvent(ClickEvent.changePage(2)).hoverEvent(HoverEvent.showEntity(Key.key("pig"), java.util.UUID(0, 1))))

        val root = BungeeTextSink.convert(source) as TextComponent
        assertEquals("<red>hi", root.text)
        assertEquals(Color(0xff5555), root.colorRaw.color)
        assertEquals(listOf(true, false, null, null, true), root.decorations())
        assertEquals("ins", root.insertion)
        assertEquals(listOf("run", "url", "page"), root.extra.map { (it as TextComponent).text })

        val (run, url, page) = root.extra
        // Children carry only their own style: the parent's bold and red are not copied down to
        // them.
        assertEquals(List(5) { null }, run.decorations())
        assertEquals(null, run.colorRaw)
        assertEquals(BungeeClick(BungeeClick.Action.RUN_COMMAND, "/reports view 1"), run.clickEvent)
        assertEquals(BungeeHover.Action.SHOW_TEXT, run.hoverEvent.action)
        // The hover's single content is a Text whose value is an array holding the one converted
        // component.
        val hoverText = ((run.hoverEvent.contents.single() as Text).value as Array<*>).single() as TextComponent
        assertEquals(listOf("tip <b>", Color(0x123456)), listOf(hoverText.text, hoverText.colorRaw.color))
        assertEquals(listOf(null, null, true, true, null), url.decorations())
        assertEquals(BungeeClick(BungeeClick.Action.COPY_TO_CLIPBOARD, "x"), url.clickEvent)
        assertEquals(listOf(null, null), listOf(page.clickEvent, page.hoverEvent))
    }

    @Test
    fun `other node types send their plain text followed by their converted children`() {
        val source = Component.translatable("chat.key", NamedTextColor.GOLD).append(Component.text("child"))
        val root = BungeeTextSink.convert(source) as TextComponent
        assertEquals(listOf("chat.key", Color(0xffaa00)), listOf(root.text, root.colorRaw.color))
        assertEquals(listOf("child"), root.extra.map { (it as TextComponent).text })
    }
}
