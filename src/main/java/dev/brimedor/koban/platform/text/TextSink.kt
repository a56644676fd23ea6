package dev.brimedor.koban.platform.text

import dev.brimedor.koban.libs.kyori.adventure.text.Component
import dev.brimedor.koban.libs.kyori.adventure.text.serializer.gson.GsonComponentSerializer
import dev.brimedor.koban.libs.kyori.adventure.text.serializer.json.JSONOptions
import dev.brimedor.koban.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import dev.brimedor.koban.platform.compat.Platform
import java.util.logging.Logger
import org.bukkit.command.CommandSender

/**
 * How a styled [Component] is delivered on this server: Paper's native Adventure ([PaperTextSink]),
 * Spigot's chat API ([BungeeTextSink]) or legacy text ([LegacyTextSink]).
 */
sealed interface TextSink {
    val name: String

    /**
     * Delivers [component] to [target].
     */
    fun send(target: CommandSender, component: Component)

    companion object {
        /** JSON serializer with the compatibility options; [PaperTextSink] hands its output to
         *  Paper's own deserialiser. */
        val json: GsonComponentSerializer = GsonComponentSerializer.builder()
            .options(JSONOptions.compatibility())
            .build()

        /** `§`-code serializer with hex colours in the repeated-character `§x` form. Hover and click
         *  events don't exist in its world, which is why it is the last choice and not the first. */
        val legacy: LegacyComponentSerializer = LegacyComponentSerializer.builder()
            .character(LegacyComponentSerializer.SECTION_CHAR)
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build()

        /** Picks the best sink this server supports: on Paper the native sink if it can be built,
         *  then Spigot's chat API if its classes are present, and legacy text otherwise. */
        fun create(platform: Platform, logger: Logger): TextSink {
            // The native sink is only tried on Paper. A null result falls through to the Spigot
            // check.
            if (platform == Platform.PAPER) {
                PaperTextSink.create(logger)?.let { return it }
            }
            // The class is checked by name before BungeeTextSink is first touched, since that
            // object's code links against Bungee's chat classes.
            if (Platform.classExists("net.md_5.bungee.api.chat.BaseComponent"))
                return BungeeTextSink

            // sendMessage(String) exists on every CommandSender, so this choice always works.
            return LegacyTextSink
        }
    }
}
