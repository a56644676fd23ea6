// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event class, in priority order. */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private volatile RegisteredListener[] listeners = new RegisteredListener[0];

    public HandlerList() { ALL.add(this); }

    public synchronized void register(RegisteredListener listener) {
        List<RegisteredListener> list = new ArrayList<>(List.of(listeners));
        list.add(listener);
        list.sort(Comparator.comparing(RegisteredListener::getPriority));
        listeners = list.toArray(new RegisteredListener[0]);
    }

    public synchronized void unregister(Plugin plugin) {
        listeners = List.of(listeners).stream().filter(l -> l.getPlugin() != plugin).toArray(RegisteredListener[]::new);
    }

    public RegisteredListener[] getRegisteredListeners() { return listeners; }

    /** Drops every listener of {@code plugin} from every event. */
    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL) list.unregister(plugin);
    }
}
