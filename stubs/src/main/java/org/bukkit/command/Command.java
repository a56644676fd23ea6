// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A command as the command map holds it. */
public abstract class Command {
    private final String name;
    private String label;
    private final List<String> aliases;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.label = name;
        this.aliases = new ArrayList<>(aliases);
    }

    /** Runs the command; false when it was used wrongly. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** What the sender may type as the last of {@code args}; none unless the command says. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
        return List.of();
    }

    public String getName() { return name; }

    public String getLabel() { return label; }

    public boolean setLabel(String label) {
        this.label = label;
        return true;
    }

    public List<String> getAliases() { return aliases; }
}
