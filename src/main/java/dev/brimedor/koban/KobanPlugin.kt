package dev.brimedor.koban

import dev.brimedor.koban.config.ConfigLoader
import dev.brimedor.koban.config.ValidationResult
import dev.brimedor.koban.domain.version.ServerVersion
import dev.brimedor.koban.platform.compat.Platform
import dev.brimedor.koban.storage.DatabaseFactory
import dev.brimedor.koban.storage.StorageSettings
import org.bukkit.Bukkit
import org.bukkit.plugin.java.JavaPlugin
import java.util.logging.Level

/**
 * Bukkit entry point.
 *
 * `onEnable()` and `onDisable()` are plugin-lifecycle methods and run on the server main thread.
 */
class KobanPlugin : JavaPlugin() {
    private var core: KobanCore? = null

    override fun onEnable() {
        val version = ServerVersion.parse(Bukkit.getBukkitVersion())
        val platform = Platform.detect()
        banner(version, platform)

        // Load settings first: a broken file fails here, at startup, rather than later in a command.
        val settings =
            when (val loaded = ConfigLoader(this).load()) {
                // Problems stop the plugin.
                is ValidationResult.Invalid -> {
                    loaded.errors.forEach { logger.severe(it.toString()) }
                    logger.severe("Koban is disabled until the problems above are fixed.")
                    server.pluginManager.disablePlugin(this)
                    // Return at once, because the plugin is disabled and nothing below may run.
                    return
                }
                is ValidationResult.Valid -> {
                    loaded.warnings.forEach { logger.warning(it.toString()) }
                    loaded.value
                }
            }

        // A store that cannot be opened disables the plugin outright.
        val store = settings.core.storage
        val database =
            try {
                DatabaseFactory.create(store, dataFolder, logger)
            } catch (e: Exception) {
                logger.log(Level.SEVERE, "Could not open ${describe(store)}: ${e.message}. Koban is disabled.", e)
                // core is still null here, so onDisable() has nothing to close.
                server.pluginManager.disablePlugin(this)
                return
            }
        logger.info("Storage ready: ${describe(store)}.")

        val started = KobanCore(this, settings, database, platform, describe(store))
        // Set before enable() so that, if enable() throws, the onDisable() reached through
        // disablePlugin still disables the core and closes the database.
        core = started
        try {
            started.enable()
        } catch (e: Exception) {
            logger.log(Level.SEVERE, "Koban could not start: ${e.message}", e)
            server.pluginManager.disablePlugin(this)
            return
        }
        logger.info("Text: ${started.sink.name}. ${settings.reasons.categories.size} report reasons loaded.")
    }

    override fun onDisable() {
        core?.let {
            // Disable the core before closing the database it may still use.
            it.disable()
            it.database.close()
        }
        // Cleared so a repeated onDisable() does nothing.
        core = null
    }

    /**
     * One startup line saying what ran where. It warns when the server is older than the
     * supported minimum rather than enforcing it.
     */
    private fun banner(
        version: ServerVersion?,
        platform: Platform,
    ) {
        val server = Bukkit.getName()
        // A null version means the Bukkit string did not parse, so the raw string is shown
        // instead.
        val reported = version ?: Bukkit.getBukkitVersion()
        logger.info(
            "Koban ${description.version} - $server $reported (${platform.displayName} API)" +
                " on Java ${Runtime.version().feature()}",
        )
        // An unparsed version is never compared, so it draws no warning.
        if (version != null && version < ServerVersion.MINIMUM) {
            logger.warning("Koban supports ${ServerVersion.MINIMUM} and newer; this server is $version. Expect problems.")
        }
    }

    /** A one-line description of the store. */
    private fun describe(storage: StorageSettings): String =
        when (storage) {
            is StorageSettings.Sqlite -> "SQLite (${storage.file})"
            is StorageSettings.Server ->
                "${storage.flavour.name.lowercase()} at ${storage.host}:${storage.port}/${storage.database}"
        }
}
