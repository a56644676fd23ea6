package dev.brimedor.koban.config

import java.time.Duration
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.configuration.MemoryConfiguration

/**
 * Typed, error-collecting access to a [ConfigurationSection].
 *
 * Every getter swallows type mistakes, logs a file-and-path-located error to a shared sink and
 * returns a sensible default, so a single typo never aborts config loading.
 */
class ConfigNode(
    val file: String,
    private val section: ConfigurationSection,
    val path: String,
    private val sink: MutableList<ConfigError>,
) {
    fun pathOf(key: String): String = if (path.isEmpty()) key else "$path.$key"

    /**
     * With ignoreDefault set to true, only values actually present in this section count, not the
     * defaults.
     */
    fun has(key: String): Boolean = section.contains(key, true)

    /** The direct child keys of this section. */
    fun keys(): Set<String> = section.getKeys(false)

    /** Records a configuration error at this node (or under [key]); [message] should describe the
     * problem and what was expected. */
    fun error(key: String?, message: String) {
        sink += ConfigError(file, if (key != null) pathOf(key) else path, message)
    }

    /** Records a configuration warning at this node (or under [key]). */
    fun warn(key: String?, message: String) {
        sink += ConfigError(file, if (key != null) pathOf(key) else path, message, ConfigError.Severity.WARNING)
    }

    /** The nested section at [key] as a node whose errors go to [sink] instead of this node's sink, or
     * null if missing. */
    fun isolated(key: String, sink: MutableList<ConfigError>): ConfigNode? {
        // Errors from this subtree go to the given sink, so a caller can collect them apart from
        // this node's errors.
        val sub = section.getConfigurationSection(key) ?: return null
        return ConfigNode(file, sub, pathOf(key), sink)
    }

    // --- Sub-nodes -----------------------------------------------------------------------------

    /** The nested section at [key], or null if missing ([required] records an error when absent). */
    fun node(key: String, required: Boolean = false): ConfigNode? {
        val sub = section.getConfigurationSection(key)
        if (sub == null) {
            // has(key) tells a missing key apart from one holding a scalar or list.
            if (required) error(key, if (has(key)) "expected a section" else "missing required section")
            return null
        }
        return ConfigNode(file, sub, pathOf(key), sink)
    }

    /** The nested section at [key], or an empty node (every getter returns its default). */
    fun nodeOrEmpty(key: String): ConfigNode =
        node(key) ?: ConfigNode(file, MemoryConfiguration(), pathOf(key), sink)

    // --- Strings -------------------------------------------------------------------------------

    /** A text value at [key], or null if missing (a present-but-non-text value logs an error). */
    fun string(key: String): String? {
        val value = section.get(key) ?: return null
        // YAML parses unquoted 123 or yes as non-text, so numbers and booleans are accepted as
        // their string form.
        return when (value) {
            is String -> value
            is Number, is Boolean -> value.toString()
            else -> null.also { error(key, "expected text, got ${describe(value)}") }
        }
    }

    /** A required text value at [key], or null (logging an error if missing or wrong-typed). */
    fun requireString(key: String): String? {
        val value = string(key)
        // A wrong-typed value was already logged by string(), so only a missing key is reported
        // here. This avoids a duplicate error.
        if (value == null && !has(key)) error(key, "missing required value")
        return value
    }

    fun string(key: String, default: String): String = string(key) ?: default

    /** A list of texts at [key]; a single text is treated as a one-element list, a missing key as empty. */
    fun stringList(key: String): List<String> {
        val value = section.get(key) ?: return emptyList()
        return when (value) {
            is List<*> -> value.mapNotNull { it?.toString() }
            is String -> listOf(value)
            else -> emptyList<String>().also { error(key, "expected a list of text") }
        }
    }

    /** Reads a map of key to text from the section at [key]. */
    fun stringMap(key: String): Map<String, String> {
        val sub = section.getConfigurationSection(key) ?: return emptyMap()
        // A null child maps to an empty string.
        return sub.getKeys(false).associateWith { sub.get(it)?.toString().orEmpty() }
    }

    // --- Scalars -------------------------------------------------------------------------------

    /** A boolean at [key]; accepts `true`/`false` and the YAML synonyms `yes`/`no`, `on`/`off`. */
    fun bool(key: String, default: Boolean): Boolean {
        // A quoted "yes" arrives as a String, so the synonyms are matched here as well.
        val value = section.get(key) ?: return default
        return when (value) {
            is Boolean -> value
            is String -> when (value.lowercase()) {
                "true", "yes", "on" -> true
                "false", "no", "off" -> false
                else -> default.also { error(key, "expected true or false, got \"$value\"") }
            }
            else -> default.also { error(key, "expected true or false, got ${describe(value)}") }
        }
    }

    /** An integer at [key], clamped to [range]. */
    fun int(key: String, default: Int, range: IntRange = Int.MIN_VALUE..Int.MAX_VALUE): Int {
        val value = section.get(key) ?: return default
        val number = when (value) {
            is Number -> value.toDouble()
            is String -> value.trim().toDoubleOrNull()
            else -> null
        }
        // NaN and infinity also fail here because their remainder is NaN. Fractions such as 2.5
        // are rejected and fall back to the default instead of being rounded.
        if (number == null || number % 1.0 != 0.0) {
            return default.also { error(key, "expected a whole number${rangeHint(range)}, got ${describe(value)}") }
        }
        // toInt() saturates, so 3e10 becomes 2147483647 before the range check.
        val result = number.toInt()
        // An out-of-range integer is clamped with an error rather than replaced by the default.
        // With range 1..10, a value of 15 yields 10.
        return if (result in range) result else result.coerceIn(range).also {
            error(key, "expected a whole number${rangeHint(range)}, got $result")
        }
    }

    /** A real number at [key], clamped to [range]. */
    fun double(
        key: String,
        default: Double,
        range: ClosedFloatingPointRange<Double> = -Double.MAX_VALUE..Double.MAX_VALUE,
    ): Double {
        val value = section.get(key) ?: return default
        val number = when (value) {
            is Number -> value.toDouble()
            is String -> value.trim().toDoubleOrNull()
            else -> null
        }
        // The text "NaN" or "Infinity" parses as a double, so it is rejected here rather than
        // passed on to the range check.
        if (number == null || number.isNaN() || number.isInfinite()) {
            return default.also { error(key, "expected a number${rangeHint(range)}, got ${describe(value)}") }
        }
        return if (number in range) {
            number
        } else {
            number.coerceIn(range).also { error(key, "expected a number${rangeHint(range)}, got $number") }
        }
    }

    /**
     * A duration at [key] — either bare seconds (`90`) or a compact string like `3m`, `1h30m`, `7d`,
     * `90s` (units: `s`, `m`, `h`, `d`, `w`). [min] and [max] bound it (null [max] means no upper
     * bound); an out-of-range value logs an error and yields [default].
     */
    fun duration(key: String, default: Duration, min: Duration = Duration.ZERO, max: Duration? = null): Duration {
        // A numeric value like 90 becomes "90" and is read as seconds.
        val value = section.get(key) ?: return default
        val duration = parseDuration(value.toString())
        if (duration == null) {
            return default.also { error(key, "expected a duration like 30s, 15m, 12h or 7d, got ${describe(value)}") }
        }
        // Unlike int and double, an out-of-range duration yields the default instead of being
        // clamped.
        if (duration < min || (max != null && duration > max)) {
            // A null max is shown as an unbounded upper end.
            val range = "between ${formatDuration(min)} and ${max?.let(::formatDuration) ?: "∞"}"
            return default.also { error(key, "must be $range, got ${formatDuration(duration)}") }
        }
        return duration
    }

    /**
     * The text at [key] mapped through [lookup], or [default] when missing or unrecognised (an
     * unrecognised value logs an error listing the [options]).
     */
    fun <T : Any> choice(key: String, default: T, options: Collection<String>, lookup: (String) -> T?): T {
        // A missing key returns the default silently. A wrong-typed value was already logged by
        // string().
        val raw = string(key) ?: return default
        return lookup(raw)
            ?: default.also { error(key, "unknown value \"$raw\" (expected one of: ${options.joinToString()})") }
    }

    /** An enum of type [T] at [key]; the value is matched case-insensitively as its constant name (with
     * `-` also accepted for `_`). */
    inline fun <reified T : Enum<T>> enum(key: String, default: T): T =
        choice(key, default, enumValues<T>().map { it.name.lowercase().replace('_', '-') }) { raw ->
            enumValues<T>().firstOrNull { it.name.equals(raw.trim().replace('-', '_'), ignoreCase = true) }
        }

    // --- Raw access (for ad-hoc structures) ----------------------------------------------------

    fun rawList(key: String): List<*>? = section.getList(key)

    fun raw(key: String): Any? = section.get(key)

    /**
     * A range bounded only below reads as "≥ n". Any other bounded range prints both ends,
     * including Int.MIN_VALUE.
     */
    private fun rangeHint(range: IntRange): String = when {
        range.first == Int.MIN_VALUE && range.last == Int.MAX_VALUE -> ""
        range.last == Int.MAX_VALUE -> " ≥ ${range.first}"
        else -> " between ${range.first} and ${range.last}"
    }

    private fun rangeHint(range: ClosedFloatingPointRange<Double>): String = when {
        range.start == -Double.MAX_VALUE && range.endInclusive == Double.MAX_VALUE -> ""
        range.endInclusive == Double.MAX_VALUE -> " ≥ ${range.start.fmt()}"
        else -> " between ${range.start.fmt()} and ${range.endInclusive.fmt()}"
    }

    companion object {
        private val DURATION_PART = Regex("(\\d+)\\s*([smhdw])", RegexOption.IGNORE_CASE)

        /** Parses `30s`, `90`, `3m`, `1h30m`, `7d`, `2w` into a [Duration]; null if it isn't a
         * recognisable (non-negative) duration. A bare number is seconds. */
        fun parseDuration(text: String): Duration? {
            val trimmed = text.trim()
            // A bare integer counts as seconds and is checked first, so "90" is 90s. A negative
            // number such as "-5" returns null.
            trimmed.toLongOrNull()?.let { return if (it >= 0) Duration.ofSeconds(it) else null }
            // Removing every number-unit pair must leave only whitespace. That rejects stray text
            // such as "3x" or "1h-" and still allows "1h 30m".
            if (trimmed.isEmpty() || DURATION_PART.replace(trimmed, "").isNotBlank()) return null
            // Parts are summed in any order and repeats add up. "1h30m" gives 3600 + 1800 = 5400s,
            // and "30m30m" gives 1h.
            return DURATION_PART.findAll(trimmed).fold(Duration.ZERO) { total, part ->
                val amount = part.groupValues[1].toLong()
                total + when (part.groupValues[2].lowercase()) {
                    "s" -> Duration.ofSeconds(amount)
                    "m" -> Duration.ofMinutes(amount)
                    "h" -> Duration.ofHours(amount)
                    "d" -> Duration.ofDays(amount)
                    else -> Duration.ofDays(amount * 7) // w
                }
            }
        }

        /** Formats [duration] compactly (`3d2h`, `30m`, `5s`) for messages; zero reads as `0s`. */
        fun formatDuration(duration: Duration): String {
            // Days are not folded into weeks. 93784s reads as "1d2h3m4s", and 2w reads as "14d".
            if (duration.isZero) return "0s"
            val parts = buildList {
                duration.toDaysPart().takeIf { it > 0 }?.let { add("${it}d") }
                duration.toHoursPart().takeIf { it > 0 }?.let { add("${it}h") }
                duration.toMinutesPart().takeIf { it > 0 }?.let { add("${it}m") }
                duration.toSecondsPart().takeIf { it > 0 }?.let { add("${it}s") }
            }
            return parts.joinToString("")
        }

        /**
         * Whole values print without a decimal, so 5.0 gives "5" and 2.5 stays "2.5".
         */
        private fun Double.fmt(): String = if (this % 1.0 == 0.0) toLong().toString() else toString()

        fun describe(value: Any?): String = when (value) {
            null -> "nothing"
            is String -> "\"$value\""
            is ConfigurationSection, is Map<*, *> -> "a section"
            is List<*> -> "a list"
            else -> value.toString()
        }

    }
}
