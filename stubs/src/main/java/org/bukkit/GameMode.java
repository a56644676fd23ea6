// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
