// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;

/** Anyone who can run commands and receive messages. */
public interface CommandSender {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String name);

    Spigot spigot();

    /** Spigot's additions: messages as chat components. */
    class Spigot {
        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
