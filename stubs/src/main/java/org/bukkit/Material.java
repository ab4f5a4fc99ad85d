/* Bukkit API stand-in: a few materials. */
package org.bukkit;


public enum Material {
    BOOK, WRITTEN_BOOK, WRITABLE_BOOK, ENCHANTED_BOOK, KNOWLEDGE_BOOK, PAPER, MAP, COMPASS, CLOCK, OAK_SIGN,
    BARRIER, STONE, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE,
    RED_STAINED_GLASS_PANE, LIME_CONCRETE, RED_CONCRETE, LIME_WOOL, RED_WOOL;

    /** Ignores case, a "minecraft:" prefix, spaces and dashes; null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.trim().toUpperCase(java.util.Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        try {
            return valueOf(n.replace(' ', '_').replace('-', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
