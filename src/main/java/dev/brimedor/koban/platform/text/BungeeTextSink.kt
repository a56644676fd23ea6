package dev.brimedor.koban.platform.text

import dev.brimedor.koban.libs.kyori.adventure.text.Component
import dev.brimedor.koban.libs.kyori.adventure.text.TextComponent
import dev.brimedor.koban.libs.kyori.adventure.text.event.ClickEvent
import dev.brimedor.koban.libs.kyori.adventure.text.event.HoverEvent
import dev.brimedor.koban.libs.kyori.adventure.text.format.TextDecoration
import dev.brimedor.koban.libs.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import net.md_5.bungee.api.ChatColor
import net.md_5.bungee.api.chat.BaseComponent
import net.md_5.bungee.api.chat.hover.content.Text
import org.bukkit.command.CommandSender
import net.md_5.bungee.api.chat.ClickEvent as BungeeClickEvent
import net.md_5.bungee.api.chat.ClickEvent.Action as BungeeClick
import net.md_5.bungee.api.chat.HoverEvent as BungeeHoverEvent
import net.md_5.bungee.api.chat.HoverEvent.Action as BungeeHover
import net.md_5.bungee.api.chat.TextComponent as BungeeTextComponent

/**
 * Delivers Adventure components through Spigot's own chat API, [org.bukkit.command.CommandSender.spigot].
 *
 * Conversion is direct field-by-field instead of serialise-to-JSON-and-reparse, so literal text is never
 * re-interpreted as styling. Colour and all five decorations carry over, as does the insertion; hover and click events
 * are converted best-effort, and an event that has no Spigot equivalent is dropped rather than failing the whole
 * message.
 */
internal data object BungeeTextSink : TextSink {

    override val name = "Spigot (BungeeCord chat API)"

    /**
     * The sender's spigot() view takes the converted tree. The whole tree is built before anything
     * is sent.
     */
    override fun send(target: CommandSender, component: Component) = target.spigot().sendMessage(convert(component))

    /**
     * Each Adventure node becomes one Bungee text component, and its children become that
     * component's extras, so nesting depth is kept one for one.
     */
    fun convert(component: Component): BaseComponent {
        val converted = when (component) {
            // a text component carries its own string. Every other node type (translatable, keybind, score, ...) is
            // delivered as its plain rendering, without its children (those are converted below).
            is TextComponent -> BungeeTextComponent(component.content())

            else -> BungeeTextComponent(PlainTextComponentSerializer.plainText().serialize(component.children(emptyList())))
        }

        // Only this node's own style is read. Anything it leaves unset is inherited from the
        // parent through Bungee's extras, as in Adventure.
        val style = component.style()

        // colour: every colour goes through its hex form and ChatColor.of().
        style.color()?.let {
            // Named colours also go through hex, so they arrive as their exact RGB value and not
            // as a legacy colour code.
            converted.color = ChatColor.of(it.asHexString())
        }

        // decorations: the five text-decoration states carry straight over; NOT_SET stays unset.
        converted.setBold(style.decoration(TextDecoration.BOLD).state())
        converted.setItalic(style.decoration(TextDecoration.ITALIC).state())
        converted.setUnderlined(style.decoration(TextDecoration.UNDERLINED).state())
        converted.setStrikethrough(style.decoration(TextDecoration.STRIKETHROUGH).state())
        converted.setObfuscated(style.decoration(TextDecoration.OBFUSCATED).state())

        // The insertion is the text that shift-clicking puts into the chat box.
        style.insertion()?.let { converted.insertion = it }

        // A null from click() or hover() only means the event is left off. The text and style are
        // still sent.
        style.clickEvent()?.let { click(it)?.let { event -> converted.clickEvent = event } }
        style.hoverEvent()?.let { hover(it)?.let { event -> converted.hoverEvent = event } }

        // children are converted recursively and appended as extras.
        for (child in component.children()) {
            // Each child is appended after this node's own text, so a non-text node renders as its
            // plain text followed by its converted children.
            converted.addExtra(convert(child))
        }
        return converted
    }

    /**
     * NOT_SET maps to null rather than false, so an extra inherits its parent's decoration instead
     * of switching it off.
     */
    private fun TextDecoration.State.state(): Boolean? = when (this) {
        TextDecoration.State.TRUE -> true
        TextDecoration.State.FALSE -> false
        TextDecoration.State.NOT_SET -> null
    }

    private fun click(event: ClickEvent<*>): BungeeClickEvent? {
        // only text payloads are converted; the action is matched to Bungee's by name.
        val value = (event.payload() as? ClickEvent.Payload.Text)?.value() ?: return null
        // For example, OPEN_URL matches Bungee's OPEN_URL. Any action without a same-named Bungee
        // action is dropped.
        val action = BungeeClick.entries.firstOrNull { it.name.equals(event.action().name(), ignoreCase = true) }
            ?: return null // no Bungee counterpart: drop the event, keep the message
        return BungeeClickEvent(action, value)
    }

    private fun hover(event: HoverEvent<*>): BungeeHoverEvent? {
        // SHOW_ITEM and SHOW_ENTITY hovers are dropped, the message itself is still sent. SHOW_TEXT converts
        // recursively.
        if (event.action() != HoverEvent.Action.SHOW_TEXT) return null
        // A SHOW_TEXT value that isn't a Component is dropped like any other unsupported hover.
        val text = event.value() as? Component ?: return null
        // the Content-vararg constructor, with the converted text as its only content.
        @Suppress("DEPRECATION") return BungeeHoverEvent(BungeeHover.SHOW_TEXT, Text(arrayOf(convert(text))))
    }
}
