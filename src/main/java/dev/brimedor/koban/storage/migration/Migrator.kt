package dev.brimedor.koban.storage.migration

import dev.brimedor.koban.storage.Database
import java.util.logging.Logger

/**
 * Brings the schema up to date: applies each of [MIGRATIONS] not yet recorded in
 * `schema_history`, in version order, and records it there.
 */
class Migrator(private val database: Database, private val logger: Logger) {
    fun migrate() {
        database.writeBlocking { tx ->
            tx.execute("CREATE TABLE IF NOT EXISTS schema_history (version INTEGER NOT NULL PRIMARY KEY, name VARCHAR(100) NOT NULL, applied_at BIGINT NOT NULL)")
        }
        for (migration in MIGRATIONS.sortedBy { it.version }) {
            val path = migration.resourcePath(database.dialect)
            val script = checkNotNull(Migrator::class.java.classLoader.getResourceAsStream(path)) { "Missing migration script $path" }
                .bufferedReader().use { it.readText() }
            val applied = database.writeBlocking { tx ->
                if (tx.long("SELECT COUNT(*) FROM schema_history WHERE version = ?", migration.version) > 0) return@writeBlocking false
                // Statements end with a semicolon at the end of a line.
                script.split(STATEMENT_END).map { it.trim() }.filter { it.isNotEmpty() }.forEach { tx.execute(it) }
                tx.update(
                    "INSERT INTO schema_history (version, name, applied_at) VALUES (?, ?, ?)",
                    migration.version, migration.name, System.currentTimeMillis(),
                )
                true
            }
            if (applied) logger.info("Applied schema migration V${migration.version} ${migration.name}")
        }
    }

    private companion object {
        /** Every migration, each script in both dialect folders. */
        val MIGRATIONS = listOf(Migration(1, "initial_schema"))

        val STATEMENT_END = Regex(";\\s*$", RegexOption.MULTILINE)
    }
}
