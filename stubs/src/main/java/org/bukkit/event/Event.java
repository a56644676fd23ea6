// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.event;

/** Something that happened, handed to the listeners registered for its class. */
public abstract class Event {
    private final boolean async;

    public Event() { this(false); }

    /** {@code isAsync}: the event is fired off the main thread. */
    public Event(boolean isAsync) { this.async = isAsync; }

    /** The listeners of this event's class; each event class keeps its own static list. */
    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() { return async; }

    public String getEventName() { return getClass().getSimpleName(); }
}
