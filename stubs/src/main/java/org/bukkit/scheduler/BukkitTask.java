// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {
    /** Stops the task; a repeating one runs no more. */
    void cancel();
}
