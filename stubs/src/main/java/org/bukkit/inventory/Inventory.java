/* Bukkit API stand-in: numbered slots of items. */
package org.bukkit.inventory;

/**
 * A class here, while Bukkit's Inventory is an interface.
 */
public class Inventory {
    final String title;
    private final InventoryHolder holder;
    private final ItemStack[] items;
    public Inventory(InventoryHolder holder, int size, String title) { this.holder = holder; this.title = title; items = new ItemStack[size]; }
    public int getSize() { return items.length; }
    public InventoryHolder getHolder() { return holder; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
}
