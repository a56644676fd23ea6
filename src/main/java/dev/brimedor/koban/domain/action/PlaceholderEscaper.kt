package dev.brimedor.koban.domain.action

import java.text.Normalizer

/**
 * Sanitises free-text report fields before substitution into a punish command: NFKC-normalise, keep only
 * alphanumerics, spaces, and a small punctuation allowlist, strip leading hyphens from each word, then truncate to
 * at most `maxLength` characters.
 *
 * Truncation never cuts a surrogate pair in half.
 */
object PlaceholderEscaper {
    /** Characters retained literally in addition to letters, digits, and spaces. */
    private const val EXTRA_ALLOWED = ".,!?'()#:-_"

    fun text(raw: String, maxLength: Int): String {
        require(maxLength > 0) { "maxLength must be positive" }
        // NFKC runs first, so compatibility forms such as fullwidth '＠' fold to ASCII and are then
        // filtered.
        val normalised = Normalizer.normalize(raw, Normalizer.Form.NFKC)

        val kept = buildString(normalised.length) {
            var i = 0
            while (i < normalised.length) {
                val cp = normalised.codePointAt(i)
                if (isAllowed(cp)) {
                    appendCodePoint(cp)
                } else {
                    append(' ')
                }
                i += Character.charCount(cp)
            }
        }

        // For example, "--kick @all" becomes "--kick  all" and ends as "kick all". Hyphens inside
        // a word survive.
        val words = kept.split(' ')
            .map { it.trimStart('-') }
            .filter { it.isNotEmpty() }

        return truncate(words.joinToString(" "), maxLength).trim()
    }

    private fun isAllowed(cp: Int): Boolean = when {
        Character.isLetterOrDigit(cp) -> true
        cp == ' '.code -> true
        // The cp < 128 guard stops toChar truncating a supplementary code point onto a listed
        // ASCII character.
        cp < 128 && EXTRA_ALLOWED.indexOf(cp.toChar()) >= 0 -> true
        else -> false
    }

    /** Cut [text] to at most [maxLength] characters without splitting a surrogate pair. */
    private fun truncate(text: String, maxLength: Int): String {
        if (text.length <= maxLength) return text
        var end = maxLength
        // If the cut falls between a high and low surrogate, step back one so the pair is dropped
        // whole.
        if (Character.isLowSurrogate(text[end]) && end > 0 && Character.isHighSurrogate(text[end - 1])) {
            end -= 1
        }
        return text.substring(0, end)
    }
}
