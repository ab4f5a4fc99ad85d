/*
 * Shows the acceptance view: the layout and books are drawn with player, book-count and rule-count
 * placeholders. Clicks on slots whose action is accept or decline become plugin calls, and a click
 * on a book runs its command. The decided flag links clicking to closing: after a choice, a close
 * ends the view; any other close asks the plugin to reopen it.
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
import org.bukkit.event.inventory.InventoryCloseEvent;

/**
 * Die Hinnahme-Ansicht. Sie verlangt eine bewusste Entscheidung: wer sie ohne
 * Wahl schließt, bekommt sie erneut geöffnet.
 */
public final class ConfirmMenu extends Menu {
    private final RulesPlugin plugin;
    private final MenuConfig config;
    private final List<RuleBook> books;

    /**
     * Wirklich entschieden? Ohne dieses Flag würde jedes Schließen – auch das nach
     * „Annehmen" – die Ansicht erneut öffnen.
     */
    private boolean decided;

    ConfirmMenu(RulesPlugin plugin, Player player) {
        super(player);
        this.plugin = plugin;
        // Config and book list are taken from the plugin once, when the menu is built, and the
        // fields keep those references for the life of the view.
        this.config = plugin.confirmConfig();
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
        // Rebuilt on every call, so title and draw each read the current counts, e.g. totalRules
        // at that moment.
        placeholders.put("player", viewer.getName());
        placeholders.put("books", String.valueOf(books.size()));
        placeholders.put("rules", String.valueOf(plugin.totalRules()));
        return placeholders;
    }

    @Override
    protected void draw() {
        Map<String, String> placeholders = placeholders();
        config.render(getInventory(), placeholders);
        // Books are set after the config render, so in a slot both fill, the book stays.
        Books.draw(getInventory(), config, books, placeholders);
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Only slots of the menu itself count. The player's own inventory below reuses slot
        // numbers and would otherwise hit actions.
        if (!clickedTopInventory(event)) {
            return;
        }
        String action = config.actionAt(event.getSlot());
        if ("accept".equals(action)) {
            // Set before closing, because the close handler checks it and would otherwise reopen
            // the view.
            decided = true;
            plugin.accept(viewer);
            viewer.closeInventory();
            return;
        }
        if ("decline".equals(action)) {
            // The view is not closed here. Because decided is already true, whatever close follows
            // will not reopen it.
            decided = true;
            // die Folgen des Ablehnens regelt das Plugin
            plugin.decline(viewer);
            return;
        }
        RuleBook book = Books.at(config, books, event.getSlot());
        // A book click is not a decision, so decided stays false. If closeOnClick closes the view,
        // onClose runs and calls reopenConfirm.
        if (book != null && !book.clickCommand().isEmpty()) {
            plugin.playSound(viewer, "click");
            if (book.closeOnClick()) {
                viewer.closeInventory();
            }
            // als Spieler, also ebenso durch dessen Rechte gefiltert
            String command = book.clickCommand();
            // The leading slash is dropped before performCommand: "/spawn" runs "spawn", and
            // "spawn" runs unchanged.
            viewer.performCommand(command.startsWith("/") ? command.substring(1) : command);
        }
    }

    @Override
    protected void onClose(InventoryCloseEvent event) {
        if (decided) {
            return;
        }
        // Reached for every close without a decision: Escape, a book closing the view, or any
        // other closeInventory.
        plugin.reopenConfirm(viewer);
    }
}
