// Stand-in for the host: part of the small Bukkit server that runs the plug-in for tries and tests.
package dev.brimedor.koban.stubs.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

/** The server console: holds every permission; what it receives is printed and kept. */
public final class StubConsole implements ConsoleCommandSender {
    private final StubServer server;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final CommandSender.Spigot spigot = new CommandSender.Spigot() {
        @Override public void sendMessage(BaseComponent... components) { receive(BaseComponent.toPlainText(components)); }
    };

    StubConsole(StubServer server) { this.server = server; }

    private void receive(String text) {
        messages.add(text);
        for (String line : text.split("\n", -1)) server.print("[to CONSOLE] " + line);
    }

    /** The plain text of every message received, in order. */
    public List<String> messages() { return messages; }

    @Override public String getName() { return "CONSOLE"; }

    @Override public void sendMessage(String message) { receive(ChatColor.stripColor(message)); }

    @Override public boolean hasPermission(String name) { return true; }

    @Override public CommandSender.Spigot spigot() { return spigot; }
}
