// Stand-in for the host API (PlaceholderAPI): only the members the plug-in calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;

/** A set of placeholders, {@code %<identifier>_<params>%}, that a plug-in provides. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across PlaceholderAPI reloads. */
    public boolean persist() { return false; }

    /** The value of {@code %<identifier>_<params>%} for {@code player}, who may be null; null when unknown. */
    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** Registers this expansion with PlaceholderAPI; false when its identifier is taken. */
    public boolean register() { return PlaceholderAPI.registerExpansion(this); }

    public boolean unregister() { return PlaceholderAPI.unregisterExpansion(this); }
}
