/* Bukkit API stand-in: a click into an open view. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.*;

public class InventoryClickEvent extends org.bukkit.event.Event {
    private final InventoryView view;
    private final int raw, top;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot) { this.view = view; raw = rawSlot; top = view.getTopInventory().getSize(); }
    public InventoryView getView() { return view; }
    public Inventory getInventory() { return view.getTopInventory(); }
    public int getRawSlot() { return raw; }
    /** The slot inside the clicked inventory. */
    public int getSlot() { return raw < top ? raw : raw - top; }
    /** The top inventory, the player's own one below it, or null outside both. */
    public Inventory getClickedInventory() {
        return raw < 0 ? null : raw < top ? view.getTopInventory() : raw < top + view.getBottomInventory().getSize() ? view.getBottomInventory() : null;
    }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
