/* Bukkit API stand-in: completes a command. */
package org.bukkit.command;

public interface TabCompleter {
    java.util.List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
