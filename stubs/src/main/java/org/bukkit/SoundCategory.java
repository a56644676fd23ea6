// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit;

/** The volume slider a sound plays under. */
public enum SoundCategory { MASTER }
