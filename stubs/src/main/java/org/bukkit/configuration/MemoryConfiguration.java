// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.configuration;

/** A whole configuration kept in memory. */
public class MemoryConfiguration extends MemorySection {
    public MemoryConfiguration() {}
}
