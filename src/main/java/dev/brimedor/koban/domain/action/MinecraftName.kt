package dev.brimedor.koban.domain.action

/**
 * Minecraft player-name validation. Used to decide whether a substituted name value is safe to embed in a command
 * without quoting.
 *
 * Java names match `[A-Za-z0-9_]{3,16}`. Bedrock/GeyserMC accounts may carry a prefix; we accept a leading character
 * from the supplied allowed prefixes that is not forbidden, followed by 1–15 word characters.
 */
object MinecraftName {
    private val JAVA_NAME = Regex("^[A-Za-z0-9_]{3,16}$")

    /**
     * Characters that may never prefix a name (`@`, `-`, `/`, ...).
     * An allowed prefix must not be one of these.
     */
    private val FORBIDDEN_PREFIXES: Set<Char> = setOf('@', '-', '/', ' ', '\\', '"', '\'', '{', '}', '%', '§', '&')

    /**
     * `true` when [name] is safe to use as a bare identifier inside a command string.
     *
     * @param allowedPrefixes Bedrock prefixes accepted for this server, checked against the exact character.
     * An empty set means no prefix is accepted.
     */
    fun isValid(name: String, allowedPrefixes: Set<Char> = emptySet()): Boolean {
        // A plain Java name passes before any prefix check, so allowedPrefixes only widens what is
        // accepted.
        if (JAVA_NAME.matches(name)) return true
        val first = name.firstOrNull() ?: return false
        // The forbidden set wins even when a caller lists one of its characters as allowed, so '@'
        // never passes.
        if (first !in allowedPrefixes || first in FORBIDDEN_PREFIXES) return false
        // A prefix plus 1–15 ASCII letters, digits or underscores; with '.' allowed, ".ab" passes.
        // The code < 128 test rejects non-ASCII letters.
        return name.length in 2..16 &&
            name.drop(1).all { (it.isLetterOrDigit() && it.code < 128) || it == '_' }
    }

    /**
     * `true` when [c] is a non-alphanumeric printable ASCII character that could plausibly appear as the prefix of a
     * Bedrock/GeyserMC username (e.g. `.`, `*`). Alphanumeric characters are never allowed as prefixes — they are
     * handled by [isValid] for the Java-name path instead.
     */
    fun isAllowablePrefix(c: Char): Boolean = c !in FORBIDDEN_PREFIXES && !c.isLetterOrDigit() && c in ('!'..'~')
}
