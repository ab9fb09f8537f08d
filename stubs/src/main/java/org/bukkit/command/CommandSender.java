/*
 * Stand-in for whoever types a command on the server: a player or the console.
 */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
