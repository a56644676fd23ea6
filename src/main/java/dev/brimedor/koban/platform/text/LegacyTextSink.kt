package dev.brimedor.koban.platform.text

import dev.brimedor.koban.libs.kyori.adventure.text.Component
import org.bukkit.command.CommandSender

/**
 * Sends the component as a legacy `§`-formatted string via `CommandSender.sendMessage(String)`.
 * No hover or click events: this sink exists so a server gets the *message* even when it can't get
 * all of the *styling*.
 */
internal data object LegacyTextSink : TextSink {
    /**
     * Used when neither Paper's native API nor Spigot's chat API is available.
     */
    override val name = "legacy text"

    /**
     * Colours and decorations survive as § codes. Hover, click and insertion are lost.
     */
    override fun send(target: CommandSender, component: Component) = target.sendMessage(TextSink.legacy.serialize(component))
}
