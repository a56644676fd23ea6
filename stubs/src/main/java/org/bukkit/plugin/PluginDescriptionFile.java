// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** What a plug-in's {@code plugin.yml} says: name, version, main class and permissions. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        if (!(loaded instanceof Map<?, ?> map)) throw new InvalidDescriptionException("plugin.yml is not a map");
        // The name is kept as written; Bukkit checks it against its allowed characters and
        // replaces spaces with underscores.
        name = required(map, "name");
        version = required(map, "version");
        main = required(map, "main");
        if (map.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((key, value) -> {
                Map<?, ?> entry = value instanceof Map<?, ?> m ? m : Map.of();
                // A missing default gives OP, and the top-level default-permission key is not
                // read; an unknown value also falls back to OP, where Bukkit throws.
                PermissionDefault def = entry.get("default") == null ? PermissionDefault.OP
                    : PermissionDefault.getByName(String.valueOf(entry.get("default")));
                Map<String, Boolean> children = new LinkedHashMap<>();
                if (entry.get("children") instanceof Map<?, ?> c) c.forEach((k, v) -> children.put(String.valueOf(k), Boolean.TRUE.equals(v)));
                if (entry.get("children") instanceof List<?> c) c.forEach(k -> children.put(String.valueOf(k), true));
                permissions.add(new Permission(String.valueOf(key), def == null ? PermissionDefault.OP : def, children));
            });
        }
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) throw new InvalidDescriptionException(key + " is not defined");
        return value.toString();
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getMain() { return main; }

    public String getFullName() { return name + " v" + version; }

    public List<Permission> getPermissions() { return permissions; }
}
