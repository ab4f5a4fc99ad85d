/*
 * Plays the sound that sounds.<event> names to a player; a missing or empty entry plays nothing.
 */
package net.beltaza.rules.lib.sound;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class Sounds {
    private ConfigurationSection section;

    public Sounds(ConfigurationSection section) {
        this.section = section;
    }

    /** Takes the new section in place, so holders of this instance keep working. */
    public void reload(ConfigurationSection section) {
        this.section = section;
    }

    public void play(Player player, String event) {
        String sound = section == null ? "" : section.getString(event, "");
        if (sound == null || sound.isEmpty()) {
            return;
        }
        player.playSound(player.getLocation(), sound, 1f, 1f);
    }
}
