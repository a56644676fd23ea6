package dev.brimedor.koban.storage.migration

import dev.brimedor.koban.storage.Dialect

/** One versioned schema change. */
data class Migration(
    val version: Int,
    val name: String,
) {
    /** Resource path of this migration's SQL script for [dialect]. */
    fun resourcePath(dialect: Dialect): String =
        "db/migration/${dialect.migrationFolder}/V${version}__$name.sql"
}
