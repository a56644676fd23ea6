// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.event;

/** An event whose effect listeners can stop. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
