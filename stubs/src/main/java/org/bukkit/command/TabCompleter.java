/*
 * Stand-in for the server's tab completion type: the server asks it for suggestions on Tab.
 */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
