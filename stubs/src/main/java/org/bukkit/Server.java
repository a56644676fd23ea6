// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server. */
public interface Server {
    String getName();

    String getBukkitVersion();

    /** The server's log, parent of every plug-in's logger. */
    Logger getLogger();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    Messenger getMessenger();

    boolean isPrimaryThread();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    /** The online player with exactly this name, ignoring case. */
    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    World getWorld(String name);

    Inventory createInventory(InventoryHolder owner, int size, String title);

    /** Runs a command line (without the slash); false when no command has that name. */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    ConsoleCommandSender getConsoleSender();

    <T extends Keyed> Registry<T> getRegistry(Class<T> type);
}
