/*
 * Turns the storage section of the config into settings for either a SQLite file or a MySQL or
 * MariaDB server. The type picks the branch, and bad values are reported through the node's error
 * calls while a settings object is still returned.
 */
package dev.brimedor.koban.config

import dev.brimedor.koban.storage.StorageSettings

object StorageConfig {
    private val TYPES = setOf("sqlite", "mysql", "mariadb")

    private val DATABASE_NAME = Regex("^[A-Za-z0-9_]{1,64}\$")

    fun parse(node: ConfigNode): StorageSettings {
        // Input is trimmed and lowercased, so " MariaDB " reads as "mariadb"; anything outside
        // TYPES maps to null.
        val type = node.choice("type", "sqlite", TYPES.toList()) { value ->
            val lower = value.trim().lowercase()
            if (lower in TYPES) lower else null
        }

        if (type == "sqlite") {
            val sqlite = node.nodeOrEmpty("sqlite")
            val file = sqlite.string("file", "koban.db").trim()
            // Blank names and names containing ".." are reported, then the default Sqlite settings
            // are used.
            if (file.isEmpty() || file.contains("..")) {
                sqlite.error("file", "expected a file name inside the plugin folder, got \"$file\"")
                return StorageSettings.Sqlite()
            }
            return StorageSettings.Sqlite(file)
        }

        // Both mysql and mariadb read this section.
        val settings = node.node("mysql", true) ?: node.nodeOrEmpty("mysql")
        val host = settings.requireString("host")?.trim().orEmpty()
        val database = settings.requireString("database")?.trim().orEmpty()
        val user = settings.requireString("username")?.trim().orEmpty()

        // A malformed name is reported but still passed on; an empty one is not checked here.
        if (database.isNotEmpty() && !DATABASE_NAME.matches(database)) {
            settings.error("database", "expected letters, digits and underscores only, got \"$database\"")
        }

        return StorageSettings.Server(
            flavour = if (type == "mariadb") StorageSettings.Server.Flavour.MARIADB else StorageSettings.Server.Flavour.MYSQL,
            host = host.ifEmpty { "localhost" },
            port = settings.int("port", 3306, 1..65535),
            database = database,
            username = user,
            password = settings.string("password", ""),
            poolSize = settings.int("pool-size", 6, 2..32),
            properties = settings.stringMap("properties"),
        )
    }
}
