// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** A section of a configuration: values and nested sections under dotted paths. */
public interface ConfigurationSection {
    /** The keys of this section; with {@code deep}, those of nested sections too, as dotted paths. */
    Set<String> getKeys(boolean deep);

    boolean contains(String path, boolean ignoreDefault);

    /** The value at {@code path}, a nested section being a {@link ConfigurationSection}; null if unset. */
    Object get(String path);

    boolean isConfigurationSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    /** The list at {@code path}, or null when the value is missing or not a list. */
    List<?> getList(String path);
}
