package dev.brimedor.koban.platform.compat

import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.SoundCategory
import org.bukkit.entity.Player
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.util.Locale

/**
 * Small runtime compatibility helpers, so nothing above `platform/compat` has to
 * branch on the platform.
 */
internal object Compat {
    /**
     * An optional namespace, then a path, each limited to lowercase letters, digits, underscore,
     * dot and hyphen. Keys are normalised before matching.
     */
    private val SOUND_KEY = Regex("^([a-z0-9_.-]+:)?[a-z0-9_.-]+$")

    /**
     * Play a sound for [player].
     *
     * @param key A sound key, bare (`block.anvil.land`) or namespaced
     * (`minecraft:block.anvil.land`). Null or blank keys play nothing, so callers can
     * pass a config string straight through.
     * @param at Where the sound is heard from; defaults to the player.
     */
    fun playSound(
        player: Player,
        key: String?,
        volume: Float = 0.7f,
        pitch: Float = 1f,
        at: Location = player.location,
    ) {
        if (key.isNullOrBlank()) return
        player.playSound(
            at,
            normaliseKey(key),
            SoundCategory.MASTER,
            volume,
            pitch,
        )
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the server locale, for example the Turkish
     * dotless i.
     */
    fun normaliseKey(key: String): String = key.trim().lowercase(Locale.ROOT)

    fun isSoundKey(key: String): Boolean = SOUND_KEY.matches(normaliseKey(key))

    /**
     * Resolve the first of [candidates] that matches an item [Material] on this
     * server, otherwise [fallback].
     */
    fun material(candidates: List<String>, fallback: Material = Material.PAPER): Material {
        for (name in candidates) {
            val match = Material.matchMaterial(name.trim())
            // matchMaterial can return AIR or block-only materials, which cannot be item stacks.
            // Those are skipped, so the fallback applies.
            if (match != null && match.isItem && !match.isAir) return match
        }
        return fallback
    }

    /** Handle to Paper's `Player#getClientBrandName()`; null where that method is absent. */
    private val paperBrand: MethodHandle? = try {
        // A runtime lookup lets this compile against the Spigot API. It is resolved once, when the
        // object is initialised.
        MethodHandles.publicLookup().findVirtual(
            Player::class.java, "getClientBrandName", MethodType.methodType(String::class.java),
        )
    } catch (_: NoSuchMethodException) {
        null
    } catch (_: IllegalAccessException) {
        null
    }

    /** Whether Paper's client-brand API is available on this server. */
    val hasPaperClientBrand: Boolean get() = paperBrand != null

    /** The player's client brand as reported by Paper, or null when unavailable. */
    fun paperClientBrand(player: Player): String? {
        val handle = paperBrand ?: return null
        return try {
            // Any failure at call time gives null, the same as an absent method. A non-String
            // result also becomes null.
            handle.invoke(player) as? String
        } catch (_: Throwable) {
            null
        }
    }
}
