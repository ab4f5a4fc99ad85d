/* Bukkit API stand-in: a human that looks into inventories. */
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.*;

public interface HumanEntity extends CommandSender {
    InventoryView openInventory(Inventory inventory);
    InventoryView getOpenInventory();
    void closeInventory();
}
