package dev.brimedor.koban.config

/**
 * One problem found while loading or validating config. It's a [ValidationResult.Invalid]'s
 * `errors`, or a `Valid`'s `warnings`.
 *
 * @property file Which YAML file it's about, e.g. `reasons.yml`.
 * @property path The dotted key path (`reasons.prompt`), or blank for the whole file.
 * @property message What's wrong, in plain English.
 * @property severity Whether it's a [Severity.WARNING] or an [Severity.ERROR].
 */
data class ConfigError(
    val file: String,
    val path: String,
    val message: String,
    val severity: Severity = Severity.ERROR,
) {
    /**
     * Only ERROR counts as an error; a WARNING leaves isError false.
     */
    enum class Severity { WARNING, ERROR }

    val isError: Boolean get() = severity == Severity.ERROR

    /**
     * A blank path means the whole file, so only the file name is shown, e.g. "reasons.yml: isn't
     * valid YAML: …".
     */
    override fun toString() =
        if (path.isEmpty()) "$file: $message" else "$file → $path: $message"
}

/** Every problem found, errors _and_ warnings. */
val ValidationResult<*>.problems: List<ConfigError>
    get() = when (this) {
        is ValidationResult.Valid -> warnings
        is ValidationResult.Invalid -> errors
    }
