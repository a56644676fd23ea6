// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.permissions;

import java.util.Map;

/** A permission a plug-in declares: its default and the children it grants (or denies). */
public class Permission {
    private final String name;
    private final PermissionDefault defaultValue;
    private final Map<String, Boolean> children;

    public Permission(String name, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.children = children;
    }

    public String getName() { return name; }

    public PermissionDefault getDefault() { return defaultValue; }

    public Map<String, Boolean> getChildren() { return children; }
}
