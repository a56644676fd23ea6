/*
 * Gives Koban events Bukkit's Cancellable contract through one flag that starts false and that
 * setCancelled overwrites.
 */
package dev.brimedor.koban.api.event

import org.bukkit.event.Cancellable

/** A [KobanEvent] that listeners can cancel. */
abstract class CancellableKobanEvent : KobanEvent(), Cancellable {
    private var cancelled = false

    override fun isCancelled(): Boolean = cancelled

    override fun setCancelled(cancel: Boolean) {
        cancelled = cancel
    }
}
