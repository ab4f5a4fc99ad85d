/* Bukkit API stand-in: a player, implemented by the stand-in server. */
package org.bukkit.entity;

import org.bukkit.*;

public interface Player extends HumanEntity, OfflinePlayer {
    boolean isOp();
    boolean canSee(Player player);
    boolean performCommand(String command);
    void kickPlayer(String message);
    Location getLocation();
    void playSound(Location location, String sound, float volume, float pitch);
}
