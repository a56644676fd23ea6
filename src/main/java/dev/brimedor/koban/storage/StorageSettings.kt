package dev.brimedor.koban.storage

/**
 * Where Koban keeps its data: a local SQLite file or a MySQL/MariaDB server.
 */
sealed interface StorageSettings {

    /** A local SQLite database stored in `file`. */
    data class Sqlite(val file: String = "koban.db") : StorageSettings

    /** A MySQL or MariaDB server. */
    data class Server(
        val flavour: Flavour,
        val host: String,
        val port: Int,
        val database: String,
        val username: String,
        val password: String,
        val poolSize: Int,
        val properties: Map<String, String>,
    ) : StorageSettings {

        /**
         * Each flavour pairs the scheme used in its JDBC URL with the driver class that serves
         * that scheme, so the two values must always stay matched.
         */
        enum class Flavour(
            /** The JDBC URL scheme, eg `mysql`. */
            val scheme: String,
            /** The JDBC driver class. */
            val driverClass: String,
        ) {
            MYSQL("mysql", "com.mysql.cj.jdbc.Driver"),
            MARIADB("mariadb", "org.mariadb.jdbc.Driver"),
        }
    }
}
