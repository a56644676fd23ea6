// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.inventory;

/** Parts of an item's tooltip to hide. */
public enum ItemFlag { HIDE_ENCHANTS, HIDE_ATTRIBUTES }
