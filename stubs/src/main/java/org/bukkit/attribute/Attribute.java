/*
 * Stand-in for the server's entity attributes: only the maximum health that the plug-in changes.
 */
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH
}
