/*
 * Read-only rules view: draws the layout and books with player and book-count placeholders. A
 * click on a book in its own inventory runs that book's command as the viewer, closing the view
 * first if the book asks. Unlike ConfirmMenu it has no accept or decline actions, no decided state
 * and no onClose override.
 */
package net.beltaza.rules;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.rules.lib.gui.Menu;
import net.beltaza.rules.lib.gui.MenuConfig;
import net.beltaza.rules.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Die Nachschlage-Ansicht: Bücher ausliegen lassen und auf einen Klick antworten.
 */
public final class RulesMenu extends Menu {
    private final RulesPlugin plugin;
    private final MenuConfig config;
    private final List<RuleBook> books;

    RulesMenu(RulesPlugin plugin, Player player) {
        super(player);
        this.plugin = plugin;
        this.config = plugin.menuConfig();
        this.books = plugin.books();
    }

    @Override
    protected String title() {
        return Text.apply(config.title(), placeholders());
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    private Map<String, String> placeholders() {
        Map<String, String> placeholders = new HashMap<>();
        // Built fresh on each call, from the viewer and the book list taken at construction.
        placeholders.put("player", viewer.getName());
        placeholders.put("books", String.valueOf(books.size()));
        return placeholders;
    }

    @Override
    protected void draw() {
        Map<String, String> placeholders = placeholders();
        config.render(getInventory(), placeholders);
        // Books go in after the config render and so replace anything it put in the same slot.
        Books.draw(getInventory(), config, books, placeholders);
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Clicks in the player's own inventory share slot numbers with the menu and are ignored.
        if (!clickedTopInventory(event)) {
            return;
        }
        // in einer reinen Nachschlage-Ansicht liegt sonst nichts,
        // was klickbar wäre, nur Bücher, deren Auftrag ein Befehl ist.
        RuleBook book = Books.at(config, books, event.getSlot());
        if (book == null || book.clickCommand().isEmpty()) {
            return;
        }
        plugin.playSound(viewer, "click");
        if (book.closeOnClick()) {
            // The close happens before the command runs, so any screen the command opens is not
            // shut by this step.
            viewer.closeInventory();
        }
        /* Als Spieler, nicht von der Konsole: der Befehl darf nur, was der Spieler
         * ohnehin darf, und durch dieselben Rechte, die auch die direkte Eingabe
         * filtern. */
        String command = book.clickCommand();
        // "/spawn" and "spawn" both run "spawn".
        viewer.performCommand(command.startsWith("/") ? command.substring(1) : command);
    }
}
