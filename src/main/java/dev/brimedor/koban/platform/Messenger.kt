package dev.brimedor.koban.platform

import dev.brimedor.koban.config.Messages
import dev.brimedor.koban.libs.kyori.adventure.text.Component
import dev.brimedor.koban.libs.kyori.adventure.text.format.TextDecoration
import dev.brimedor.koban.libs.kyori.adventure.text.minimessage.MiniMessage
import dev.brimedor.koban.libs.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import dev.brimedor.koban.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import dev.brimedor.koban.libs.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import dev.brimedor.koban.platform.text.TextSink
import org.bukkit.command.CommandSender

/**
 * Renders [Messages] templates into Adventure components and hands them to the
 * platform [TextSink]. All rendering goes through `<prefix>` so the configurable
 * chat prefix is consistent across every message.
 */
class Messenger(
    @Volatile var messages: Messages,
    val sink: TextSink,
) {
    val miniMessage: MiniMessage = MiniMessage.miniMessage()

    /** Parse a raw MiniMessage string with the prefix and [tags] available. */
    fun parse(raw: String, vararg tags: TagResolver): Component {
        // The prefix is parsed, so markup in the configured prefix renders. Caller tags are added
        // alongside it.
        val resolver = TagResolver.resolver(Placeholder.parsed("prefix", messages.prefix), *tags)
        return miniMessage.deserialize(raw, resolver)
    }

    /** Render the message at [key] with [tags] into a component. */
    fun component(key: String, vararg tags: TagResolver): Component = parse(messages.raw(key), *tags)

    /** Render and send the message at [key]; a blank template sends nothing. */
    fun send(target: CommandSender, key: String, vararg tags: TagResolver) {
        val raw = messages.raw(key)
        // A blank template lets config switch a message off. It is checked before parsing, so
        // nothing is rendered for it.
        if (raw.isBlank()) return
        sink.send(target, parse(raw, *tags))
    }

    /** Send a component built by the caller, bypassing a Messages template. */
    fun send(target: CommandSender, component: Component) = sink.send(target, component)

    /** True when the message at [key] is configured (not blank). */
    fun isEnabled(key: String): Boolean = messages.raw(key).isNotBlank()

    /** Legacy-section string for use in GUI item names/lore; italics stripped. */
    fun itemText(raw: String, vararg tags: TagResolver): String {
        // Clients show item names and lore in italics unless told otherwise. Setting FALSE only
        // where unset keeps any italics the template asks for.
        val component = parse(raw, *tags).decorationIfAbsent(
            TextDecoration.ITALIC,
            TextDecoration.State.FALSE,
        )
        // These are legacy section-code strings because inventory item meta here takes plain
        // Strings, not components.
        return TextSink.legacy.serialize(component)
    }

    /** Legacy-section string suitable for an inventory title. */
    fun title(raw: String, vararg tags: TagResolver): String = TextSink.legacy.serialize(parse(raw, *tags))

    /** Plain-text rendering of the message at [key], without any formatting. */
    fun plain(key: String, vararg tags: TagResolver): String =
        PlainTextComponentSerializer.plainText().serialize(component(key, *tags))

    /**
     * An unparsed value keeps its angle brackets as literal text rather than reading them as tags.
     * A null value renders as an empty string.
     */
    companion object {
        /** A `<placeholder>` tag holding plain text; inserted unparsed. */
        fun tag(name: String, value: Any?): TagResolver = Placeholder.unparsed(name, value?.toString() ?: "")

        /** A `<placeholder>` tag holding a pre-built [Component]. */
        fun component(name: String, value: Component): TagResolver = Placeholder.component(name, value)

        /** A `<placeholder>` tag holding MiniMessage markup, parsed when inserted. */
        fun parsed(name: String, miniMessage: String): TagResolver = Placeholder.parsed(name, miniMessage)
    }
}
