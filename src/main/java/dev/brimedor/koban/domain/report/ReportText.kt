package dev.brimedor.koban.domain.report

object ReportText {
  const val MAX_DETAILS = 256
  const val MAX_NOTE = 1_000

  /**
   * Normalises text before it is stored or shown. Strips the `§` colour/format characters with
   * the code point that follows them, turns whitespace and control characters into spaces, removes
   * format characters, collapses runs of spaces, and trims the ends. Returns `null` when nothing remains.
   */
  fun clean(raw: String?, maxLength: Int): String? {
    if (raw == null) return null
    val kept = StringBuilder(raw.length)
    var i = 0
    while (i < raw.length) {
      val cp = raw.codePointAt(i)
      when {
        cp == MC_CODE -> {
          // Skip the § and the code point after it; a trailing § is dropped alone.
          i++
          if (i < raw.length) i += Character.charCount(raw.codePointAt(i))
          continue
        }

        // Tabs and newlines become spaces, so the collapse below merges them too.
        Character.isWhitespace(cp) || Character.isISOControl(cp) -> kept.append(' ')
        Character.getType(cp) == Character.FORMAT.toInt() -> Unit // bidi overrides, zero-width marks
        else -> kept.appendCodePoint(cp)
      }
      i += Character.charCount(cp)
    }
    val collapsed = kept.toString().replace(SPACES, " ").trim()
    if (collapsed.isEmpty()) return null
    if (collapsed.length <= maxLength) return collapsed
    // Cut on a code point boundary and mark the cut with an ellipsis.
    var end = maxLength - 1
    // Drop a high surrogate that would otherwise be cut off from its pair.
    if (end > 0 && Character.isHighSurrogate(collapsed[end - 1])) end--
    return collapsed.substring(0, end).trimEnd() + "…"
  }

  private val SPACES = Regex(" {2,}")
  private const val MC_CODE = 0x00A7
}
