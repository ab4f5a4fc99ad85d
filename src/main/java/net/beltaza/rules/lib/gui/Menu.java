/*
 * Base of a chest menu for one viewer. open builds the inventory with rows()*9 slots and the
 * coloured title, lets the menu draw into it and opens it. MenuListener hands clicks and closes in
 * that inventory to onClick and onClose.
 */
package net.beltaza.rules.lib.gui;

import net.beltaza.rules.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class Menu implements InventoryHolder {
    protected final Player viewer;
    private Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
    }

    protected abstract String title();

    protected abstract int rows();

    protected abstract void draw();

    protected abstract void onClick(InventoryClickEvent event);

    /** Nothing happens on close unless a menu overrides this. */
    protected void onClose(InventoryCloseEvent event) {}

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void open() {
        inventory = Bukkit.createInventory(this, rows() * 9, Text.chat(title()));
        draw();
        viewer.openInventory(inventory);
    }

    /** True only for clicks on the menu's own slots, not the player's inventory below. */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        return event.getClickedInventory() == inventory;
    }

    public boolean isOwnedBy(Plugin plugin) {
        return JavaPlugin.getProvidingPlugin(getClass()) == plugin;
    }
}
