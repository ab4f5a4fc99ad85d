/* Bukkit API stand-in: an item's name and lore. */
package org.bukkit.inventory.meta;

import java.util.*;

/**
 * Holds only name and lore; Bukkit's ItemMeta interface holds more.
 */
public class ItemMeta implements Cloneable {
    private String name;
    private List<String> lore;

    public String getDisplayName() { return name; }
    public void setDisplayName(String name) { this.name = name; }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    public ItemMeta clone() {
        ItemMeta m = new ItemMeta();
        m.name = name;
        m.setLore(lore);
        return m;
    }
}
