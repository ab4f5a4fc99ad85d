/* Bukkit API stand-in: a view was closed. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.*;

/**
 * Extends Event directly, not InventoryEvent as in Bukkit.
 */
public class InventoryCloseEvent extends org.bukkit.event.Event {
    private final InventoryView view;
    private final HumanEntity player;
    public InventoryCloseEvent(InventoryView view, HumanEntity player) { this.view = view; this.player = player; }
    public InventoryView getView() { return view; }
    public Inventory getInventory() { return view.getTopInventory(); }
    public HumanEntity getPlayer() { return player; }
}
