// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** The server's plug-in channels. */
public class StandardMessenger implements Messenger {
    private record Registration(Plugin plugin, String channel, PluginMessageListener listener) {}

    private final List<Registration> incoming = new CopyOnWriteArrayList<>();

    @Override public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        if (channel.equals("minecraft:register") || channel.equals("minecraft:unregister")) {
            throw new IllegalArgumentException("Attempted to register for a reserved channel name: " + channel);
        }
        if (!channel.matches("[a-z0-9/._-]+:[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Channel must contain : separator (attempted to use " + channel + ")");
        }
        // Duplicates are kept here, so a listener registered twice gets each message twice; Bukkit
        // keeps registrations in a set.
        incoming.add(new Registration(plugin, channel, listener));
    }

    @Override public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.remove(new Registration(plugin, channel, listener));
    }

    @Override public void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.removeIf(r -> r.plugin() == plugin);
    }

    @Override public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Registration r : incoming) {
            if (!r.channel().equals(channel)) continue;
            try {
                r.listener().onPluginMessageReceived(channel, source, message);
            } catch (Throwable e) {
                r.plugin().getLogger().log(Level.WARNING, "Could not pass incoming plugin message to " + r.plugin(), e);
            }
        }
    }
}
