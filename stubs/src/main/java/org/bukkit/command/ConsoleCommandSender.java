/* Bukkit API stand-in: the console as a sender. */
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {}
