// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.permissions;

import java.util.Locale;

/** Who holds a permission that was not given or taken explicitly. */
public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** Reads plugin.yml's spelling: {@code true}, {@code false}, {@code op}, {@code not op}; null if unknown. */
    public static PermissionDefault getByName(String name) {
        return switch (name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "")) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op", "isop", "operator" -> OP;
            case "!op", "notop", "!operator", "notoperator" -> NOT_OP;
            default -> null;
        };
    }
}
