/* PlaceholderAPI stand-in: a plug-in's placeholders. */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();
    public boolean persist() { return false; }
    /**
     * Always null in this stub, unlike PlaceholderAPI, whose default hands online players to
     * onPlaceholderRequest.
     */
    public String onRequest(OfflinePlayer player, String params) { return null; }
    /** False when the identifier is taken. */
    public boolean register() { return PlaceholderAPI.REGISTRY.putIfAbsent(getIdentifier().toLowerCase(), this) == null; }
}
