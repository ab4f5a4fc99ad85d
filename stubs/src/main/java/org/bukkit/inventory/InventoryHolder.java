/* Bukkit API stand-in: owns an inventory. */
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
