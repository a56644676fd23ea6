package dev.brimedor.koban.api.event

import org.bukkit.event.Event

/**
 * Base class for all Koban events. Extend this to build custom events that follow the same
 * pattern.
 */
abstract class KobanEvent : Event(false)
