// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.metadata;

/** A value that a plug-in attached to something under a key. */
public interface MetadataValue {
    boolean asBoolean();
}
