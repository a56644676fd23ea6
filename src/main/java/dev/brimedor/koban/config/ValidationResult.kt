/*
 * Any problem flagged as an error gives Invalid; otherwise Valid holds the value, with the
 * remaining problems kept as warnings.
 */
package dev.brimedor.koban.config

sealed interface ValidationResult<out T> {
    data class Valid<T>(val value: T, val warnings: List<ConfigError> = emptyList()) : ValidationResult<T>
    data class Invalid(val errors: List<ConfigError>) : ValidationResult<Nothing>

    companion object {
        fun <T> of(problems: List<ConfigError>, value: () -> T): ValidationResult<T> =
            if (problems.any { it.isError }) Invalid(problems) else Valid(value(), problems)
    }
}
