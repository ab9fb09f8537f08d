/*
 * Stand-in for the server's listener mark: a class whose @EventHandler methods receive events.
 */
package org.bukkit.event;

public interface Listener {
}
