/*
 * Places rule books into an inventory and maps a clicked slot back to its book, both through the
 * layout's symbols, so drawing and click lookup agree on which slot holds which book. Both menus
 * call draw after rendering their config, and call at on each click.
 */
package net.beltaza.rules;

import java.util.List;
import java.util.Map;

import net.beltaza.rules.lib.gui.MenuConfig;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Zeichnet alle Bücher in ihre Felder aus dem Layout. Wird von der
 * Regel-Ansicht und von der Bestätigungsansicht gemeinsam genutzt.
 */
final class Books {
    private Books() {}

    /**
     * Gibt ein Buch in jedes Feld, dessen Symbol im Layout auftaucht.
     */
    static void draw(Inventory inventory, MenuConfig config, List<RuleBook> books,
                     Map<String, String> placeholders) {
        for (RuleBook book : books) {
            // Each book is built once per draw, and the same stack goes into every slot that
            // carries its symbol.
            ItemStack stack = book.build(placeholders);
            for (Integer slot : config.layout().slotsOf(book.symbol())) {
                inventory.setItem(slot, stack);
            }
        }
    }

    /**
     * Welches Buch liegt in diesem Feld – ohne Symbol oder bei unbekanntem Symbol {@code null}.
     */
    static RuleBook at(MenuConfig config, List<RuleBook> books, int slot) {
        char symbol = config.layout().symbolAt(slot);
        // A slot the layout gives no symbol reads as '\0'. Otherwise the first book in list order
        // with that symbol wins.
        if (symbol == '\0') {
            return null;
        }
        for (RuleBook book : books) {
            if (book.symbol() == symbol) {
                return book;
            }
        }
        return null;
    }
}
