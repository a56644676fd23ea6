// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.enchantments;

/** An enchantment; the command library names the type when it sets up its parsers. */
public abstract class Enchantment {}
