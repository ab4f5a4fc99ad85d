/* Bukkit API stand-in: a player who may be offline. */
package org.bukkit;

public interface OfflinePlayer {
    java.util.UUID getUniqueId();
    String getName();
    boolean isOnline();
    boolean hasPlayedBefore();
}
