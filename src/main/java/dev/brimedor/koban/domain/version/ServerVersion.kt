package dev.brimedor.koban.domain.version

import java.util.Locale

/**
 * A Minecraft server version, like `1.21.11` or `1.21.11-rc3`: up to four numeric parts and an
 * optional lower-cased pre-release qualifier. A trailing `-R0.1-SNAPSHOT` (a Bukkit fork's
 * internal tag) is thrown out before parsing. Missing parts compare as `0`, and pre-releases
 * (`rc`, `pre`, `beta`, `alpha`, `snapshot`) sort BELOW their release.
 */
internal class ServerVersion private constructor(val parts: List<Int>, val qualifier: String?) : Comparable<ServerVersion> {

    /** The first part — the `1` in `1.21.11`. */
    val major: Int get() = parts[0]
    val minor: Int get() = parts.getOrElse(1) { 0 }
    val patch: Int get() = parts.getOrElse(2) { 0 }
    val isPreRelease: Boolean get() = qualifier != null

    override fun compareTo(other: ServerVersion): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val a = parts.getOrElse(i) { 0 }
            val b = other.parts.getOrElse(i) { 0 }
            if (a != b) return a.compareTo(b)
        }
        return when {
            qualifier == other.qualifier -> 0
            qualifier == null -> 1 // A release outranks its own pre-release.
            other.qualifier == null -> -1
            else -> qualifier.compareTo(other.qualifier)
        }
    }

    fun isAtLeast(other: ServerVersion): Boolean = compareTo(other) >= 0

    /**
     * Equality follows compareTo, so missing parts count as zeros.
     */
    override fun equals(other: Any?): Boolean = other is ServerVersion && compareTo(other) == 0
    /**
     * Trailing zeros are dropped so that 1.21 and 1.21.0, which compare equal, also hash alike.
     */
    override fun hashCode(): Int = parts.dropLastWhile { it == 0 }.hashCode() * 31 + (qualifier?.hashCode() ?: 0)
    override fun toString(): String = parts.joinToString(".") + (qualifier?.let { "-$it" } ?: "")

    companion object {
        /** A version constructed directly from its numeric parts. */
        fun of(vararg parts: Int): ServerVersion {
            // At least one part is required because major reads parts[0].
            require(parts.isNotEmpty())
            return ServerVersion(parts.toList(), null)
        }

        val MINIMUM = of(1, 20, 6)

        // Leading version digits, optionally prefixed with "v", case-insensitively.
        private val NUMBERS = Regex("^v?(\\d+(?:\\.\\d+)*)", RegexOption.IGNORE_CASE)
        private val PRE_RELEASE = Regex("^-?((?:rc|pre|beta|alpha|snapshot)[-.]?\\d*)", RegexOption.IGNORE_CASE)

        // "-R" followed by digits: the `-R0.1-SNAPSHOT` a fork appends on the end. Plain
        // `-SNAPSHOT` is left alone, so it is still read as a pre-release qualifier.
        private val BUKKIT_SUFFIX = Regex("-R\\d+(\\.\\d+)*(-SNAPSHOT)?$", RegexOption.IGNORE_CASE)

        /** Null when the text doesn't start with a readable version number. */
        fun parse(text: String): ServerVersion? {
            // The fork suffix is removed first, so 1.20.6-R0.1-SNAPSHOT reads as the release
            // 1.20.6.
            val trimmed = text.trim().replace(BUKKIT_SUFFIX, "")
            val match = NUMBERS.find(trimmed) ?: return null
            // A part too large for an Int makes the whole parse return null, not just that part.
            val parts = match.groupValues[1].split('.').map { it.toIntOrNull() ?: return null }
            // The qualifier is only looked for directly after the numbers, with the dash optional.
            val qualifier = PRE_RELEASE.find(trimmed.substring(match.range.last + 1))
                ?.groupValues?.get(1)?.lowercase()
            // Parts beyond the fourth are dropped.
            return ServerVersion(parts.take(4), qualifier)
        }
    }
}
