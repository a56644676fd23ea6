/*
 * Wraps one JDBC connection for running SQL with positional parameters. Each method prepares a
 * statement, fills its placeholders through `bind` and executes it. `use` closes every statement
 * and result set, even when an exception is thrown. Query rows reach the caller's mapper through a
 * `Row` over the open result set.
 */
package dev.brimedor.koban.storage

import java.sql.Connection
import java.sql.PreparedStatement
import java.time.Instant
import java.util.UUID

/**
 * One open JDBC [Connection] and the [Dialect] it is talking to.
 */
class Tx(
    val connection: Connection,
    val dialect: Dialect,
) {
    /** Runs a statement and returns its update count. */
    fun update(sql: String, vararg params: Any?): Int = connection.prepareStatement(sql).use { st ->
        bind(st, params)
        st.executeUpdate()
    }

    /**
     * Inserts one row and returns the first generated key.
     */
    fun insert(sql: String, vararg params: Any?): Long =
        connection.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS).use { st ->
            bind(st, params)
            st.executeUpdate()
            // Generated keys can only be read after `executeUpdate`; if the driver returns none,
            // `check` throws IllegalStateException.
            st.generatedKeys.use { keys ->
                check(keys.next()) { "INSERT returned no generated key" }
                keys.getLong(1)
            }
        }

    /** Runs the statement once per row as a single batch. */
    fun batch(sql: String, rows: List<List<Any?>>): IntArray {
        // An empty list returns at once, so no statement is prepared and nothing is sent to the
        // database.
        if (rows.isEmpty()) return IntArray(0)
        return connection.prepareStatement(sql).use { st ->
            rows.forEach { row ->
                bind(st, row.toTypedArray())
                st.addBatch()
            }
            st.executeBatch()
        }
    }

    fun <T> query(sql: String, vararg params: Any?, mapper: (Row) -> T): List<T> =
        connection.prepareStatement(sql).use { st ->
            bind(st, params)
            st.executeQuery().use { rs ->
                val row = Row(rs)
                buildList { while (rs.next()) add(mapper(row)) }
            }
        }

    fun <T> queryOne(sql: String, vararg params: Any?, mapper: (Row) -> T): T? =
        connection.prepareStatement(sql).use { st ->
            bind(st, params)
            // Only the first matching row is of interest.
            st.maxRows = 1
            st.executeQuery().use { rs -> if (rs.next()) mapper(Row(rs)) else null }
        }

    /**
     * Returns 0 when the query matches no row, so a caller cannot tell an empty result from a
     * stored zero.
     */
    fun long(sql: String, vararg params: Any?): Long = queryOne(sql, *params) { it.long(1) } ?: 0L

    /** Executes a statement that takes no parameters. */
    fun execute(sql: String) {
        // Uses a plain statement, so any values must already be written into the SQL text.
        connection.createStatement().use { it.execute(sql) }
    }

    private fun bind(st: PreparedStatement, params: Array<out Any?>) {
        params.forEachIndexed { i, value ->
            val slot = i + 1
            when (value) {
                null -> st.setObject(slot, null)
                is String -> st.setString(slot, value)
                is Long -> st.setLong(slot, value)
                is Int -> st.setInt(slot, value)
                is Short -> st.setShort(slot, value)
                is Double -> st.setDouble(slot, value)
                is Boolean -> st.setInt(slot, if (value) 1 else 0)
                is ByteArray -> st.setBytes(slot, value)
                is UUID -> st.setString(slot, value.toString())
                // Instants are stored as epoch millis.
                is Instant -> st.setLong(slot, value.toEpochMilli())
                is Enum<*> -> st.setString(slot, value.name)
                else -> throw IllegalArgumentException(
                    "Unsupported SQL parameter type ${value::class.qualifiedName}",
                )
            }
        }
    }
}
