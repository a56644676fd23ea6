/*
 * Tests StorageConfig.parse, which turns the storage section into StorageSettings: Sqlite for
 * sqlite or an unknown type, Server for mysql or mariadb. Values are trimmed and the type is
 * matched regardless of case. Bad values fall back or are clamped, each with one message.
 */
package dev.brimedor.koban.config

import dev.brimedor.koban.storage.StorageSettings
import dev.brimedor.koban.storage.StorageSettings.Server.Flavour
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StorageConfigTest {
    private val sink = mutableListOf<ConfigError>()

    private fun parse(yaml: String) = StorageConfig.parse(yamlNode(yaml, sink).nodeOrEmpty("storage"))

    @Test
    fun `sqlite falls back on an unknown type or a file outside the folder`() {
        // The padded type and file name are trimmed before use.
        assertEquals(StorageSettings.Sqlite("data.db"), parse("storage: {type: ' SQLite ', sqlite: {file: ' data.db '}}"))
        // postgres is unknown and ../x.db points outside the folder, so both defaults apply.
        assertEquals(StorageSettings.Sqlite(), parse("storage: {type: postgres, sqlite: {file: ../x.db}}"))
        assertEquals(StorageSettings.Sqlite(), parse("storage: {sqlite: {file: '  '}}"))
        assertEquals(
            listOf(
                "storage.type: unknown value \"postgres\" (expected one of: sqlite, mysql, mariadb)",
                "storage.sqlite.file: expected a file name inside the plugin folder, got \"../x.db\"",
                "storage.sqlite.file: expected a file name inside the plugin folder, got \"\"",
            ),
            sink.pathMessages(),
        )
    }

    @Test
    fun `a server store needs its section and values in range`() {
        val server = parse(
            """
            storage:
              type: MariaDB
              mysql: {host: '', database: my-db, username: ' koban ', port: 70000, pool-size: 1, properties: {useSSL: false}}
            """,
        )
        // An empty host becomes localhost, port 70000 is clamped to 65535, pool-size 1 is raised
        // to 2, and the username is trimmed. The rejected database name my-db is still kept.
        assertEquals(
            StorageSettings.Server(Flavour.MARIADB, "localhost", 65535, "my-db", "koban", "", 2, mapOf("useSSL" to "false")),
            server,
        )
        // `type: mysql` without a mysql section still yields a Server, with the section and each
        // required value reported.
        assertEquals(Flavour.MYSQL, (parse("storage: {type: mysql}") as StorageSettings.Server).flavour)
        assertEquals(
            listOf(
                "storage.mysql.database: expected letters, digits and underscores only, got \"my-db\"",
                "storage.mysql.port: expected a whole number between 1 and 65535, got 70000",
                "storage.mysql.pool-size: expected a whole number between 2 and 32, got 1",
                "storage.mysql: missing required section",
                "storage.mysql.host: missing required value",
                "storage.mysql.database: missing required value",
                "storage.mysql.username: missing required value",
            ),
            sink.pathMessages(),
        )
    }
}
