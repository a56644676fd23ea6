// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.configuration;

/** A configuration's text could not be read as configuration. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) { super(message); }

    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
