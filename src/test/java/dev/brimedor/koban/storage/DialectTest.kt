/*
 * Checks the SQL fragments each Dialect writes for upserts and insert-ignore, and which
 * SQLExceptions each dialect treats as retryable, including ones wrapped deeper in the cause
 * chain.
 */
package dev.brimedor.koban.storage

import java.sql.SQLException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DialectTest {
    @Test
    fun `upserts and ignores are written per dialect`() {
        val keys = listOf("node", "player")
        // new(col) marks the incoming value: SQLite writes it as excluded.col after an ON CONFLICT
        // on the key columns, while MySQL writes VALUES(col) and leaves the keys out. The bare
        // word new in news = new is left alone.
        val set = "resolved = new(resolved), seen = new(seen) + 1, news = new"
        assertEquals(
            "ON CONFLICT(node, player) DO UPDATE SET resolved = excluded.resolved, seen = excluded.seen + 1, news = new",
            Dialect.SQLITE.onConflict(keys, set),
        )
        assertEquals("ON DUPLICATE KEY UPDATE resolved = VALUES(resolved), seen = VALUES(seen) + 1, news = new", Dialect.MYSQL.onConflict(keys, set))
        assertEquals(listOf("INSERT OR IGNORE INTO", "INSERT IGNORE INTO"), listOf(Dialect.SQLITE.insertIgnore, Dialect.MYSQL.insertIgnore))
    }

    @Test
    fun `retryable errors are found anywhere on the cause chain`() {
        fun sql(code: Int, state: String? = null, message: String = "failed") = SQLException(message, state, code)
        fun wrapped(inner: Throwable) = SQLException("outer", RuntimeException(inner))
        // SQLite retries codes 5 and 6 or an SQLITE_BUSY message on an SQLException; MySQL retries
        // 1213, 1205 or state 40001. A busy message on an exception that is not an SQLException,
        // or another dialect's codes, is not retryable.
        val cases = listOf(
            Triple(Dialect.SQLITE, sql(5), true),
            Triple(Dialect.SQLITE, sql(6), true),
            Triple(Dialect.SQLITE, sql(0, message = "[SQLITE_BUSY] database is locked"), true),
            Triple(Dialect.SQLITE, wrapped(sql(5)), true),
            Triple(Dialect.SQLITE, wrapped(IllegalStateException("SQLITE_BUSY")), false),
            Triple(Dialect.SQLITE, sql(1213), false),
            Triple(Dialect.SQLITE, sql(19, "40001"), false),
            Triple(Dialect.MYSQL, sql(1213), true),
            Triple(Dialect.MYSQL, sql(1205), true),
            Triple(Dialect.MYSQL, sql(0, "40001"), true),
            Triple(Dialect.MYSQL, wrapped(sql(1205)), true),
            Triple(Dialect.MYSQL, sql(5, message = "SQLITE_BUSY"), false),
            Triple(Dialect.MYSQL, sql(1062, "23000"), false),
        )
        for ((dialect, error, retry) in cases) assertEquals(retry, dialect.isRetryable(error), "$dialect ${error.errorCode} ${error.sqlState} ${error.cause}")
    }
}
