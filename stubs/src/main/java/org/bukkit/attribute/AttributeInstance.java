// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.attribute;

/** An entity's value of one attribute. */
public interface AttributeInstance {
    double getValue();
}
