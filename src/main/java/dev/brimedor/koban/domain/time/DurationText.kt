package dev.brimedor.koban.domain.time

import java.time.Duration

object DurationText {
    /** Two adjacent units, e.g. `105s` → `1m 45s`, `7260s` → `2h 1m`, `86400s` → `1d`. */
    fun short(duration: Duration): String {
        if (duration.isNegative || duration.isZero) return "0s"
        var seconds = (duration.toMillis() + 999) / 1000 // round up to a whole second
        val units = listOf("d" to 86_400L, "h" to 3_600L, "m" to 60L, "s" to 1L)
        // Picks the largest unit that fits, so the two units shown are always adjacent.
        val first = units.indexOfFirst { seconds >= it.second }
        val (bigName, bigSize) = units[first]
        if (first == units.lastIndex) return "${seconds}s"
        val (smallName, smallSize) = units[first + 1]
        // Rounding up to the smaller unit can carry into the larger one. For example, 3601s
        // becomes 3660s, shown as 1h 1m.
        seconds = ((seconds + smallSize - 1) / smallSize) * smallSize // the smaller unit, rounded up
        // A carry that reaches the next larger unit, e.g. 86399s to 86400s, is shown in it: 1d.
        if (first > 0 && seconds >= units[first - 1].second) return short(Duration.ofSeconds(seconds))
        val big = seconds / bigSize
        val small = (seconds % bigSize) / smallSize
        return if (small == 0L) "$big$bigName" else "$big$bigName $small$smallName"
    }
}
