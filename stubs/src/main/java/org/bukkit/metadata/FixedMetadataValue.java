// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/** A metadata value fixed when it is made. */
public class FixedMetadataValue implements MetadataValue {
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) { this.value = value; }

    @Override public boolean asBoolean() {
        return value instanceof Boolean b ? b : value instanceof Number n ? n.intValue() != 0 : Boolean.parseBoolean(String.valueOf(value));
    }
}
