// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.command;

/** A command threw while it ran. */
public class CommandException extends RuntimeException {
    public CommandException(String message, Throwable cause) { super(message, cause); }
}
