// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.command;

import java.util.List;

/** Where commands are registered and dispatched by name. */
public interface CommandMap {
    /**
     * Registers {@code command} under {@code fallbackPrefix:label} and, where still free, under its
     * plain label and aliases. False when the plain label was already taken.
     */
    boolean register(String label, String fallbackPrefix, Command command);

    /** Runs a command line (without the slash); false when no command has that name. */
    boolean dispatch(CommandSender sender, String commandLine);

    /** What the command of a line typed so far (without the slash) suggests for its last word; null when there is none. */
    List<String> tabComplete(CommandSender sender, String cmdLine);
}
