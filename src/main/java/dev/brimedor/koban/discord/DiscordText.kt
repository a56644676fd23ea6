package dev.brimedor.koban.discord

object DiscordText {
    /** Characters Discord treats as markdown or a link opener. */
    private val MARKDOWN = Regex("([\\\\*_~`|>#\\-\\[\\]()])")

    /**
     * Each matched character gets a leading backslash.
     */
    fun escape(text: String): String = text.replace(MARKDOWN, "\\\\$1")

    /** Truncate to [max] characters, marking the cut. Never splits a surrogate pair. */
    fun cut(text: String, max: Int): String {
        if (text.length <= max) return text
        // One character is kept for the ellipsis, so with max 10 the result is nine characters
        // plus the mark.
        var end = max - 1
        // The cut would leave a lone high surrogate, so it moves back one.
        if (end > 0 && Character.isHighSurrogate(text[end - 1])) end--
        return text.substring(0, end) + '\u2026'
    }

    /**
     * The last lines of [lines] that fit inside [max] characters, oldest first.
     */
    fun lastLines(lines: List<String>, max: Int): String {
        val kept = ArrayDeque<String>()
        var used = 0
        for (line in lines.asReversed()) {
            // Each line after the first costs one more for its newline. For example, "ab" and "cd"
            // use five.
            val cost = line.length + if (kept.isEmpty()) 0 else 1
            if (used + cost > max) break
            kept.addFirst(line)
            used += cost
        }
        // One line alone over the limit would leave us nothing to post otherwise.
        if (kept.isEmpty() && lines.isNotEmpty()) return cut(lines.last(), max)
        return kept.joinToString("\n")
    }
}
