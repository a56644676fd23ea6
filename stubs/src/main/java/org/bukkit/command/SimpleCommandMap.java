// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.command;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The server's command map: labels, lower case, to commands. */
public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new LinkedHashMap<>();

    @Override public synchronized boolean register(String label, String fallbackPrefix, Command command) {
        label = label.toLowerCase(Locale.ROOT).trim();
        fallbackPrefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        knownCommands.put(fallbackPrefix + ":" + label, command);
        // Bukkit drops from the command's aliases any it cannot claim; this stub leaves the list
        // as it is.
        for (String alias : command.getAliases()) {
            String key = alias.toLowerCase(Locale.ROOT);
            knownCommands.put(fallbackPrefix + ":" + key, command);
            knownCommands.putIfAbsent(key, command);
        }
        boolean free = knownCommands.putIfAbsent(label, command) == null;
        if (!free) command.setLabel(fallbackPrefix + ":" + label);
        return free;
    }

    /** The command registered under {@code name}, in any case, or null. */
    public synchronized Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        if (parts.length == 0 || parts[0].isEmpty()) return false;
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command target = getCommand(label);
        if (target == null) return false;
        try {
            target.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            // Bukkit rethrows a CommandException unwrapped and wraps any Throwable; this stub
            // wraps every RuntimeException and lets Errors pass.
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + target, e);
        }
        return true;
    }

    @Override public List<String> tabComplete(CommandSender sender, String cmdLine) {
        String[] parts = cmdLine.split(" ", -1);
        Command target = getCommand(parts[0]);
        if (target == null || parts.length == 1) return null;
        return target.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
