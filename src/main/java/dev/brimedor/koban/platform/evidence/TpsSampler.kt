package dev.brimedor.koban.platform.evidence

import org.bukkit.plugin.Plugin
import org.bukkit.scheduler.BukkitTask

/**
 * Keeps a rolling TPS figure from a repeating task, so a report can record how the server was doing at the moment of filing. Ticks are timestamped rather than counted - the interval between them is the only source of the measurement.
 */
class TpsSampler(private val plugin: Plugin) {
    // One timestamp per tick at 20 TPS over the window, plus one so the two ends span the whole window.
    private val stamps = LongArray(WINDOW_SECONDS * 20 + 1)
    private var head = 0
    private var count = 0
    private var task: BukkitTask? = null

    fun start() {
        // A delay and period of one tick give one timestamp per server tick.
        task = plugin.server.scheduler.runTaskTimer(plugin, Runnable { record(System.nanoTime()) }, 1L, 1L)
    }

    fun stop() {
        task?.cancel()
        task = null
    }

    internal fun record(now: Long) {
        stamps[head] = now
        head = (head + 1) % stamps.size
        if (count < stamps.size) count++
    }

    /** Null until the buffer is full or when no time has passed between the oldest and newest sample; capped at 20. */
    fun tps(): Double? {
        if (count < stamps.size) return null
        val newest = stamps[(head - 1 + stamps.size) % stamps.size]
        // Once the buffer is full, head points at the oldest stamp, which is the next to be
        // overwritten.
        val oldest = stamps[head]
        val seconds = (newest - oldest) / 1_000_000_000.0
        if (seconds <= 0.0) return null
        // 1200 intervals over 60 s gives 20.0, and over 80 s gives 15.0.
        return ((stamps.size - 1) / seconds).coerceAtMost(20.0)
    }

    private companion object {
        const val WINDOW_SECONDS = 60
    }
}
