package dev.brimedor.koban.platform.evidence

import dev.brimedor.koban.platform.compat.Compat
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.messaging.PluginMessageListener

/**
 * Which client each player is using: Fabric, Forge, vanilla.
 *
 * Where Paper exposes the brand directly it is read from there; otherwise brands are taken from the
 * [CHANNEL] plugin channel, which is only registered in that case. Stored brands are dropped on quit and in [stop].
 */
class ClientBrands(private val plugin: Plugin) : PluginMessageListener, Listener {
    private val brands = ConcurrentHashMap<UUID, String>()
    /**
     * Set only once the channel is registered, so stop never unregisters a channel that was never
     * registered.
     */
    private var listening = false

    fun start() {
        if (Compat.hasPaperClientBrand) return

        try {
            @Suppress("DEPRECATION")
            plugin.server.messenger.registerIncomingPluginChannel(plugin, CHANNEL, this)
            listening = true
        } catch (e: IllegalArgumentException) {
            plugin.logger.info("Client brands aren't available on this server (${e.message}); evidence will leave them out.")
        }
    }

    fun stop() {
        if (listening) {
            @Suppress("DEPRECATION")
            plugin.server.messenger.unregisterIncomingPluginChannel(plugin, CHANNEL, this)
        }
        listening = false
        brands.clear()
    }

    /**
     * The Paper value is preferred and gets the same cleaning as decoded brands.
     */
    fun brandOf(player: Player): String? = (Compat.paperClientBrand(player) ?: brands[player.uniqueId])?.let { clean(it) }

    override fun onPluginMessageReceived(
        channel: String,
        player: Player,
        message: ByteArray,
    ) {
        if (channel != CHANNEL) return

        // A payload that fails to decode leaves any earlier brand for the player in place.
        decode(message)?.let { brands[player.uniqueId] = it }
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        brands.remove(event.player.uniqueId)
    }

    companion object {
        const val CHANNEL = "minecraft:brand"

        /**
         * Reads the VarInt length prefix and the UTF-8 brand that follows it. Malformed or truncated
         * payloads give null.
         */
        fun decode(bytes: ByteArray): String? {
            var index = 0
            var length = 0
            var shift = 0

            while (true) {
                if (index >= bytes.size || shift > 28) return null // a VarInt is at most five bytes
                val b = bytes[index++].toInt()
                // At the fifth byte the shift is 28, so its high bits can make length negative;
                // that is rejected below. Example: prefix 0x86 0x01 gives 6 + 1·128 = 134.
                length = length or ((b and 0x7F) shl shift)
                if (b and 0x80 != 0) {
                    shift += 7
                    continue
                }
                break
            }

            // Compared against the remaining size rather than by adding, so a huge length can't overflow.
            if (length < 0 || length > bytes.size - index) return null

            return clean(String(bytes, index, length, Charsets.UTF_8))
        }

        /** Strips colour codes and control characters, trims and caps the length; an empty result gives null. */
        fun clean(raw: String): String? {
            // The regex also removes the character after each §, so "§aFabric\n" becomes "Fabric";
            // trimming runs after removal so spaces left behind go too.
            val stripped = raw.replace(COLOUR_CODE, "").filterNot { it.isISOControl() }.trim()
            return stripped.take(MAX_LENGTH).ifEmpty { null }
        }

        /** Longest brand kept. */
        const val MAX_LENGTH = 64

        private val COLOUR_CODE = Regex("§.?")
    }
}
