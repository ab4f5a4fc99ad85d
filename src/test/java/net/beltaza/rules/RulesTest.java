/*
 * The rules the jobs rest on, without a server: rule numbering, the book merge of the migration,
 * placeholders and the slot-to-book lookup.
 */
package net.beltaza.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.rules.lib.gui.MenuConfig;
import net.beltaza.rules.lib.text.Text;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.junit.jupiter.api.Test;

/**
 * Runs the rule logic on in-memory sections with no server, so lore lines and lookups can be
 * checked as plain values.
 */
class RulesTest {
    private static final Logger LOG = Logger.getLogger("test");

    /**
     * Loads a book from books.<id> with display name %book% and line format "%index%/%total%
     * %rule% %player%", so rule 1 of 2 for Alice reads "1/2 A Alice".
     */
    private static RuleBook book(String id, String symbol, List<String> rules) {
        ConfigurationSection section = new MemoryConfiguration().createSection("books." + id,
                Map.of("symbol", symbol, "name", "%book%", "rules", rules));
        return RuleBook.load(section, id, RuleBook.Formatting.from(null).forBook(
                new MemoryConfiguration().createSection("x", Map.of("line-format", "%index%/%total% %rule% %player%"))), LOG);
    }

    @Test
    void rulesAreNumberedWithoutContinuationsRawAndEmptyLines() {
        // Only A and B are numbered, so the count is 2: ">more" is expected as an indented
        // continuation, null as no line at all, and "|&7raw %index%" as raw text with &7 made §7
        // and %index% left unfilled.
        RuleBook book = book("b", "R", Arrays.asList("A", ">more", "", null, "|&7raw %index%", "B"));
        assertEquals(2, book.ruleCount());
        assertEquals(List.of("1/2 A Alice", "§7   more", "", "§7raw %index%", "2/2 B Alice"),
                book.build(Map.of("player", "Alice")).getItemMeta().getLore());
        assertNull(book("c", "", List.of("A")), "a book without a symbol is skipped");
    }

    @Test
    void legacyBooksWinKeyByKeyAndOnlyTheyRemain() {
        MemoryConfiguration legacy = new MemoryConfiguration();
        legacy.createSection("books", Map.of("a", Map.of("name", "X")));
        MemoryConfiguration existing = new MemoryConfiguration();
        existing.createSection("books", Map.of("a", Map.of("name", "Y", "icon", "Z"), "b", Map.of("name", "B")));
        // Legacy a {name X} over existing a {name Y, icon Z} is expected to give {name X, icon Z};
        // b, found only in the existing section, is dropped.
        Map<String, Object> merged = RulesPlugin.mischeBuecher(legacy.getConfigurationSection("books"),
                existing.getConfigurationSection("books"));
        assertEquals(Map.of("a", Map.of("name", "X", "icon", "Z")), merged);
        // deckungsgleich is expected to hold when each key of the first map has an equal value in
        // the second, with nested maps compared likewise and extra keys ignored.
        assertTrue(RulesPlugin.deckungsgleich(Map.of("a", Map.of("n", 1)), Map.of("a", Map.of("n", 1, "m", 2), "b", 3)));
        assertFalse(RulesPlugin.deckungsgleich(Map.of("a", Map.of("n", 1)), Map.of("a", Map.of("n", 2))));
        assertFalse(RulesPlugin.deckungsgleich(Map.of("a", Map.of("n", 1)), Map.of("a", 5)));
    }

    @Test
    void applyFillsOnlyKnownKeysAndNeverItsOwnValues() {
        // Trace: %player% becomes "%rule%", which is not filled again; the lone % of 100% stays;
        // %name% becomes Bob; the unknown %other% stays.
        assertEquals("%rule% 100% Bob %other%",
                Text.apply("%player% 100% %name% %other%", Map.of("player", "%rule%", "name", "Bob")));
    }

    @Test
    void slotsMapToTheFirstBookOfTheirSymbol() {
        MemoryConfiguration menu = new MemoryConfiguration();
        menu.set("menu.layout", List.of("#R#", "R"));
        MenuConfig config = MenuConfig.load(menu, "menu.layout", LOG);
        RuleBook first = book("first", "R", List.of());
        List<RuleBook> books = List.of(first, book("second", "R", List.of()));
        // Both books use R and the first in list order is expected; with rows of 9 slots, slot 9
        // is row two's only cell, slot 10 lies past it and slot 0 holds #.
        assertSame(first, Books.at(config, books, 9));
        assertNull(Books.at(config, books, 10), "a slot beyond a short row");
        assertNull(Books.at(config, books, 0), "a symbol no book has");
    }
}
