package dev.brimedor.koban.platform

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.bukkit.Bukkit
import org.bukkit.plugin.IllegalPluginAccessException
import org.bukkit.plugin.Plugin
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

/**
 * Dispatches coroutine blocks onto the Bukkit main thread.
 *
 * Minecraft world and API access is only safe on the main thread. When the calling
 * coroutine is already on the main thread the block runs inline; otherwise it is
 * scheduled with the Bukkit scheduler.
 */
class MainThreadDispatcher(private val plugin: Plugin) : CoroutineDispatcher() {

    /**
     * Returning false on the main thread runs the block inline instead of waiting a tick for the
     * scheduler.
     */
    override fun isDispatchNeeded(context: CoroutineContext): Boolean = !Bukkit.isPrimaryThread()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        if (plugin.isEnabled) {
            try {
                Bukkit.getScheduler().runTask(plugin, block)
                return
            } catch (_: IllegalPluginAccessException) {
                // Plugin disabled mid-dispatch; fall through.
            }
        }

        // Plugin is shutting down; cancel the coroutine's job, then hand the block
        // to the IO dispatcher so finally/cleanup blocks can still finish.
        context[Job]?.cancel(CancellationException("Koban is disabling; main-thread work was dropped"))
        // The block still has to run so the cancelled coroutine can resume and finish its finally
        // blocks. Dropping it would leave the coroutine suspended for good.
        Dispatchers.IO.dispatch(context, block)
    }

    override fun toString(): String = "Bukkit.Main"
}
