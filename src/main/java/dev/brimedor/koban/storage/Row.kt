/*
 * Converts columns of the current ResultSet row to Kotlin types; the OrNull variants return null
 * for SQL NULL, while string and bytes, and the uuid and enum getters built on them, throw
 * IllegalStateException on NULL.
 */
package dev.brimedor.koban.storage

import java.sql.ResultSet
import java.time.Instant
import java.util.UUID

/**
 * Typed getters over a result-set row — longs, ints, bools, enums, uuids, and instants, with
 * null-safe variants.
 */
@Suppress("TooManyFunctions")
class Row(private val rs: ResultSet) {
    fun long(column: String): Long = rs.getLong(column)

    fun long(index: Int): Long = rs.getLong(index)

    /**
     * wasNull reports on the last column read, so it must be checked right after getLong, which
     * takeIf does.
     */
    fun longOrNull(column: String): Long? = rs.getLong(column).takeIf { !rs.wasNull() }

    fun int(column: String): Int = rs.getInt(column)

    fun intOrNull(column: String): Int? = rs.getInt(column).takeIf { !rs.wasNull() }

    fun double(column: String): Double = rs.getDouble(column)

    fun string(column: String): String = checkNotNull(rs.getString(column)) { "column $column is NULL" }

    fun stringOrNull(column: String): String? = rs.getString(column)

    fun bytes(column: String): ByteArray = checkNotNull(rs.getBytes(column)) { "column $column is NULL" }

    /**
     * Any non-zero integer is true; NULL reads as 0, hence false.
     */
    fun bool(column: String): Boolean = rs.getInt(column) != 0

    fun uuid(column: String): UUID = UUID.fromString(string(column))

    fun uuidOrNull(column: String): UUID? = stringOrNull(column)?.let(UUID::fromString)

    /**
     * Epoch milliseconds; a NULL column yields Instant.EPOCH because long returns 0.
     */
    fun instant(column: String): Instant = Instant.ofEpochMilli(long(column))

    fun instantOrNull(column: String): Instant? = longOrNull(column)?.let(Instant::ofEpochMilli)

    /**
     * enumValueOf throws IllegalArgumentException when the stored name matches no constant.
     */
    inline fun <reified E : Enum<E>> enum(column: String): E = enumValueOf(string(column))

    inline fun <reified E : Enum<E>> enumOrNull(column: String): E? = stringOrNull(column)?.let { enumValueOf<E>(it) }
}
