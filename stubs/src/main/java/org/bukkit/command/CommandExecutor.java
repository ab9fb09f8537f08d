/*
 * Stand-in for the server's command handler type: the server calls it when its command is typed.
 */
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
