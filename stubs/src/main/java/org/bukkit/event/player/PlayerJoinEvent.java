/* Bukkit API stand-in: a player joins. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends org.bukkit.event.Event {
    private final Player player;
    public PlayerJoinEvent(Player player) { this.player = player; }
    public Player getPlayer() { return player; }
}
