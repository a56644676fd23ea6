package dev.brimedor.koban.storage

import java.sql.SQLException

/**
 * The SQL flavours Koban talks to, each with its own migration folder.
 */
enum class Dialect(val migrationFolder: String) {
    SQLITE("sqlite"),
    MYSQL("mysql"),
    /**
     * The semicolon is required because members follow the entries.
     */
    ;

    /** `INSERT … IGNORE` — skips conflicting rows without erroring, per dialect. */
    val insertIgnore: String
        get() =
            when (this) {
                Dialect.SQLITE -> "INSERT OR IGNORE INTO"
                Dialect.MYSQL -> "INSERT IGNORE INTO"
            }

    /**
     * The upsert clause for a duplicate key.
     *
     * [keys] is the table's key and is only used under SQLite, where `ON CONFLICT(cols)` must name
     * it. [assignments] is the same body under both flavours, with the incoming row's values
     * written as `new(col)`:
     *
     * ```
     * onConflict(listOf("node", "player"), "resolved = new(resolved)")
     * ```
     */
    fun onConflict(
        keys: List<String>,
        assignments: String,
    ): String =
        when (this) {
            // For example, "resolved = new(resolved)" becomes "resolved = excluded.resolved" under
            // SQLite and "resolved = VALUES(resolved)" under MySQL. The keys are joined with ", ".
            Dialect.SQLITE -> "ON CONFLICT(${keys.joinToString()}) DO UPDATE SET ${NEW.replace(assignments, "excluded.\$1")}"
            Dialect.MYSQL -> "ON DUPLICATE KEY UPDATE ${NEW.replace(assignments, "VALUES(\$1)")}"
        }

    /**
     * Whether any [SQLException] on the cause chain signals contention worth retrying.
     *
     * SQLite: SQLITE_BUSY (5) or SQLITE_LOCKED (6), or a message mentioning SQLITE_BUSY.
     * MySQL / MariaDB: 1213 (deadlock), 1205 (lock wait timeout), or SQLSTATE 40001.
     */
    fun isRetryable(error: SQLException): Boolean =
        generateSequence<Throwable>(error) { cause -> cause.cause }.any { cause ->
            cause is SQLException &&
                when (this) {
                    // The whole cause chain is checked, so a retryable error wrapped inside
                    // another exception still counts. The chain ends at the first null cause.
                    Dialect.SQLITE ->
                        cause.errorCode == SQLITE_BUSY || cause.errorCode == SQLITE_LOCKED ||
                            cause.message?.contains("SQLITE_BUSY") == true
                    // SQLSTATE 40001 is the standard serialization-failure state.
                    Dialect.MYSQL -> cause.errorCode == MYSQL_DEADLOCK || cause.errorCode == MYSQL_LOCK_WAIT || cause.sqlState == "40001"
                }
        }

    private companion object {
        /** Matches the `new(col)` placeholders in upsert assignments. */
        val NEW = Regex("""new\((\w+)\)""")

        /** SQLITE_BUSY / SQLITE_LOCKED error codes. */
        const val SQLITE_BUSY = 5
        const val SQLITE_LOCKED = 6

        /** ER_LOCK_DEADLOCK / ER_LOCK_WAIT_TIMEOUT vendor codes. */
        const val MYSQL_DEADLOCK = 1213
        const val MYSQL_LOCK_WAIT = 1205
    }
}
