// Stand-in for the host: part of the small Bukkit server that runs the plug-in for tries and tests.
package dev.brimedor.koban.stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.Permission;

/** A connected player, driven by host lines; what it receives is printed and kept. */
public final class StubPlayer implements Player {
    private final StubServer server;
    private final String name;
    private final UUID uuid;
    private volatile boolean op;
    private volatile boolean online = true;
    private volatile Location location;
    private volatile StubInventory open;
    private final Set<String> granted = ConcurrentHashMap.newKeySet();
    private final Map<String, MetadataValue> metadata = new ConcurrentHashMap<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final Player.Spigot spigot = new Player.Spigot() {
        @Override public void sendMessage(BaseComponent... components) { receive(BaseComponent.toPlainText(components)); }
    };

    StubPlayer(StubServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.uuid = offlineId(name);
        this.op = op;
        this.location = server.world.getSpawnLocation();
    }

    /** The id an offline-mode server gives a name. */
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void receive(String text) {
        messages.add(text);
        for (String line : text.split("\n", -1)) server.print("[to " + name + "] " + line);
    }

    /** The plain text of every message received, in order. */
    public List<String> messages() { return messages; }

    /** The inventory the player has open, or null. */
    public StubInventory openInventory() { return open; }

    public boolean isOp() { return op; }

    public void setOp(boolean op) { this.op = op; }

    /** Gives the player a permission node, as a permissions plug-in would. */
    public void grant(String node) { granted.add(node.toLowerCase(Locale.ROOT)); }

    void disconnect() { online = false; }

    @Override public String getName() { return name; }

    @Override public UUID getUniqueId() { return uuid; }

    @Override public boolean isOnline() { return online; }

    /**
     * Colour codes are stripped before the text is kept and printed, unlike Bukkit, which sends
     * them on to the client.
     */
    @Override public void sendMessage(String message) { receive(ChatColor.stripColor(message)); }

    @Override public Player.Spigot spigot() { return spigot; }

    /**
     * Granted nodes and the plug-ins' permission defaults for an operator or not, each with its
     * children; a node no plug-in declares is held by operators only.
     */
    @Override public boolean hasPermission(String node) {
        Map<String, Boolean> effective = new HashMap<>();
        for (Permission p : server.pluginManager.getPermissions()) if (p.getDefault().getValue(op)) set(effective, p.getName(), true);
        for (String g : granted) set(effective, g, true);
        Boolean value = effective.get(node.toLowerCase(Locale.ROOT));
        if (value != null) return value;
        return server.pluginManager.getPermission(node) == null && op;
    }

    private void set(Map<String, Boolean> effective, String node, boolean value) {
        if (effective.put(node.toLowerCase(Locale.ROOT), value) != null) return;
        Permission p = server.pluginManager.getPermission(node);
        if (p != null) p.getChildren().forEach((child, v) -> set(effective, child, v == value));
    }

    @Override public Location getLocation() { return location; }

    @Override public World getWorld() { return location.getWorld(); }

    /**
     * Game mode, health, every attribute and ping are fixed here (survival, 20, 20, 20), unlike
     * Bukkit, which reports live values and gives null for an attribute the player lacks.
     */
    @Override public GameMode getGameMode() { return GameMode.SURVIVAL; }

    @Override public double getHealth() { return 20.0; }

    @Override public AttributeInstance getAttribute(Attribute attribute) { return () -> 20.0; }

    @Override public int getPing() { return 20; }

    /**
     * Always succeeds and fires no event, unlike Bukkit, where a cancelled PlayerTeleportEvent
     * makes teleport return false.
     */
    @Override public boolean teleport(Location to) {
        location = to;
        server.print("[teleport " + name + "] " + to.getWorld().getName() + " " + to.getX() + ", " + to.getY() + ", " + to.getZ());
        return true;
    }

    @Override public void playSound(Location at, String sound, SoundCategory category, float volume, float pitch) {
        server.print("[sound " + name + "] " + sound + " (" + category.name().toLowerCase(Locale.ROOT) + ", volume " + volume + ", pitch " + pitch + ")");
    }

    @Override public void openInventory(Inventory inventory) {
        closeInventory();
        InventoryOpenEvent event = new InventoryOpenEvent(this, inventory);
        server.pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        open = (StubInventory) inventory;
        server.print("[menu " + name + "] opened \"" + open.title() + "\" (" + open.getSize() + " slots)");
        for (String line : open.describe()) server.print("  " + line);
    }

    @Override public void closeInventory() {
        StubInventory was = open;
        if (was == null) return;
        server.pluginManager.callEvent(new InventoryCloseEvent(this, was));
        if (open == was) open = null;
        server.print("[menu " + name + "] closed \"" + was.title() + "\"");
    }

    /** Hidden players are seen by operators only, as a vanish plug-in arranges. */
    @Override public boolean canSee(Player player) { return op || !(player instanceof StubPlayer p && p.vanished()); }

    boolean vanished() { return getMetadata("vanished").stream().anyMatch(MetadataValue::asBoolean); }

    @Override public List<MetadataValue> getMetadata(String key) {
        MetadataValue value = metadata.get(key);
        return value == null ? List.of() : List.of(value);
    }

    /**
     * One value per key, replaced by any later call, unlike Bukkit, which keeps one value per
     * owning plug-in and returns them all.
     */
    @Override public void setMetadata(String key, MetadataValue value) { metadata.put(key, value); }

    @Override public String toString() { return "StubPlayer{" + name + "}"; }
}
