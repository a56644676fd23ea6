// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.command;

/** The server console. */
public interface ConsoleCommandSender extends CommandSender {}
