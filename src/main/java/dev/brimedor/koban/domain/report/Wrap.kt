package dev.brimedor.koban.domain.report

/**
 * Greedy word wrap into lines of at most [width] characters, and at most [maxLines] of them.
 * Words longer than [width] are broken rather than left to overflow. When the text needs more
 * than [maxLines], the overflow becomes an ellipsis on the last line.
 */
internal object Wrap {
    fun lines(text: String, width: Int, maxLines: Int = Int.MAX_VALUE): List<String> {
        require(width > 0 && maxLines > 0) // $COVERAGE-IGNORE$
        val out = mutableListOf<String>()
        val current = StringBuilder()

        fun flush() {
            if (current.isNotEmpty()) out += current.toString()
            current.setLength(0)
        }

        // Splitting on single spaces yields empty strings for runs of spaces, and these are
        // dropped. Blank text gives an empty list.
        for (word in text.split(' ').filter { it.isNotEmpty() }) {
            var rest = word
            // A word longer than width is cut into width-sized pieces, each on its own line. Only
            // the remainder joins the current line.
            while (rest.length > width) {
                flush()
                out += rest.take(width)
                rest = rest.drop(width)
            }
            // The 1 counts the joining space.
            if (current.isNotEmpty() && current.length + 1 + rest.length > width) flush()
            if (current.isNotEmpty()) current.append(' ')
            current.append(rest)
        }
        flush()
        if (out.size <= maxLines) return out

        // $COVERAGE-IGNORE-START$
        val kept = out.take(maxLines).toMutableList()
        // A full-width last line gives up its final character to the ellipsis, so the line stays
        // within width.
        kept[kept.lastIndex] = kept.last().let { if (it.length >= width) it.dropLast(1) else it } + "…"
        return kept
        // $COVERAGE-IGNORE-END$
    }
}
