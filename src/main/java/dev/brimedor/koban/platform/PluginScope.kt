package dev.brimedor.koban.platform

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.cancel
import org.bukkit.plugin.Plugin
import java.util.logging.Level
import kotlin.coroutines.CoroutineContext

/**
 * The plugin-lifetime [CoroutineScope], cancelled on disable. A [SupervisorJob]
 * keeps sibling coroutines independent so one failure does not tear down the rest,
 * and failures are logged rather than propagated.
 */
class PluginScope(plugin: Plugin) : CoroutineScope {

    /**
     * Only uncaught failures of launched coroutines reach this handler. Failures of async results
     * stay in their Deferred.
     */
    private val handler = CoroutineExceptionHandler { _, throwable ->
        plugin.logger.log(Level.SEVERE, "Unhandled error in a background task", throwable)
    }

    /**
     * Default keeps background work off the main thread. Bukkit API access must switch to the
     * main-thread dispatcher explicitly.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default + handler

    /** Cancel every coroutine started from this scope. */
    fun shutdown() = cancel("Koban is disabling")
}
