// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.entity;

import java.util.List;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.metadata.MetadataValue;

/** A player online on the server. */
public interface Player extends CommandSender, OfflinePlayer {
    Location getLocation();

    World getWorld();

    GameMode getGameMode();

    double getHealth();

    /** The player's instance of {@code attribute}, or null when the player has none. */
    AttributeInstance getAttribute(Attribute attribute);

    /** Round-trip time to the client, in milliseconds. */
    int getPing();

    /** Moves the player; false when the move did not happen. */
    boolean teleport(Location location);

    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);

    /** Shows {@code inventory} to the player, closing whatever they had open. */
    void openInventory(Inventory inventory);

    /** Closes the inventory the player has open, if any. */
    void closeInventory();

    boolean canSee(Player player);

    List<MetadataValue> getMetadata(String key);

    void setMetadata(String key, MetadataValue value);

    @Override Spigot spigot();

    /** Spigot's additions for players. */
    class Spigot extends CommandSender.Spigot {}
}
