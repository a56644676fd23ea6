// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.plugin;

/** Plug-ins are equal when their names are. */
public abstract class PluginBase implements Plugin {
    @Override public final String getName() { return getDescription().getName(); }

    @Override public final int hashCode() { return getName().hashCode(); }

    @Override public final boolean equals(Object o) { return this == o || o instanceof Plugin p && getName().equals(p.getName()); }
}
