package dev.brimedor.koban.storage

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import dev.brimedor.koban.storage.migration.Migrator
import java.io.File
import java.util.logging.Logger

/**
 * Builds the [Database] the store talks to — a HikariCP pool over either SQLite or a server
 * database, selected by [StorageSettings]. Migrations run before the database is handed out.
 */
object DatabaseFactory {

    /**
     * Migrations run on the fresh pool before it is returned, so callers never receive a database
     * with an outdated schema. If migration throws, the pool is closed and the same exception is
     * rethrown.
     */
    fun create(settings: StorageSettings, dataFolder: File, logger: Logger): Database {
        val pool = when (settings) {
            is StorageSettings.Sqlite -> sqlite(File(dataFolder, settings.file), logger)
            is StorageSettings.Server -> server(settings, logger)
        }
        try {
            Migrator(pool, logger).migrate()
        } catch (e: Exception) {
            pool.close() // a failed migration must not leak the pool
            throw e
        }
        return pool
    }

    fun sqlite(file: File, logger: Logger, poolSize: Int = 4): Database {
        // Creates missing parent folders so SQLite can create the file. An existing folder is left
        // as is.
        file.absoluteFile.parentFile?.mkdirs()
        val config = HikariConfig().apply {
            poolName = "Koban-SQLite"
            driverClassName = "org.sqlite.JDBC"
            jdbcUrl = "jdbc:sqlite:${file.absolutePath}"
            maximumPoolSize = poolSize
            // WAL lets readers proceed while a write is in flight.
            addDataSourceProperty("journal_mode", "WAL")
            // Under WAL, NORMAL syncs less often than FULL. The database stays consistent, but the
            // latest commits can be lost on power failure.
            addDataSourceProperty("synchronous", "NORMAL")
            // SQLite enforces foreign keys only when this is switched on for each connection.
            addDataSourceProperty("foreign_keys", "true")
            // How long a connection waits on another writer before failing with SQLITE_BUSY.
            addDataSourceProperty("busy_timeout", "10000")
            // BEGIN takes the write lock at once. Competing writers therefore wait under
            // busy_timeout at the start instead of failing partway through a transaction.
            addDataSourceProperty("transaction_mode", "IMMEDIATE")
        }
        val pool = HikariDataSource(config)
        return Database(pool, Dialect.SQLITE, poolSize, logger, pool::close)
    }

    /**
     * Server pool over explicit host/db/credentials; the JDBC URL is built from the settings'
     * flavour, host, port, database and extra properties.
     */
    fun server(settings: StorageSettings.Server, logger: Logger): Database {
        // MySQL-only connection defaults; user properties win over them.
        val defaults =
            if (settings.flavour == StorageSettings.Server.Flavour.MYSQL) {
                mapOf(
                    "useUnicode" to "true",
                    "characterEncoding" to "utf8",
                    // One round-trip per batch instead of one per row.
                    "rewriteBatchedStatements" to "true",
                )
            } else {
                emptyMap()
            }
        // Keys from settings.properties replace the defaults. For example, a property
        // characterEncoding=utf8mb4 replaces the utf8 default.
        val params = (defaults + settings.properties).entries.joinToString("&") { "${it.key}=${it.value}" }
        val config = HikariConfig().apply {
            poolName = "Koban-${settings.flavour.name.lowercase()}"
            driverClassName = settings.flavour.driverClass
            jdbcUrl = "jdbc:${settings.flavour.scheme}://${settings.host}:${settings.port}/${settings.database}${
                if (params.isNotEmpty()) "?$params" else ""
            }"
            username = settings.username
            password = settings.password
            maximumPoolSize = settings.poolSize
            // Kept at or below maximumPoolSize. A pool size of 1 keeps one idle connection.
            minimumIdle = minOf(2, settings.poolSize)
            // Fail fast on pool exhaustion rather than hanging commands.
            connectionTimeout = 10_000
            // Cycle connections periodically so the server doesn't drop idle ones first.
            maxLifetime = 30 * 60_000L
            transactionIsolation = "TRANSACTION_READ_COMMITTED"
            addDataSourceProperty("cachePrepStmts", "true")
            addDataSourceProperty("prepStmtCacheSize", "128")
        }
        val pool = HikariDataSource(config)
        return Database(pool, Dialect.MYSQL, settings.poolSize, logger, pool::close)
    }
}
