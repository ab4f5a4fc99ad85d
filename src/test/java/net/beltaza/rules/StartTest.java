/*
 * Jobs 1, 2 and 6: start, migration of books out of an older menu file, reload with its book checks.
 */
package net.beltaza.rules;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Each test gets its own temporary server folder through ServerTest's TempDir field, so files
 * written by one test do not reach another.
 */
class StartTest extends ServerTest {

    @Test
    void startWritesTheDefaultFilesAndReportsTheCounts() {
        String log = start();
        // The default files are expected to hold 3 books with 7 rules in total.
        assertTrue(log.contains("[INFO] [SKRules] SKRules ready - 3 book(s), 7 rules."), log);
        assertTrue(log.contains("SKRules v1.0.0 enabled."), log);
        for (String name : new String[]{"rules.yml", "lang/EN/settings.yml", "lang/EN/menu-rules.yml", "lang/EN/menu-confirm.yml"}) {
            assertTrue(Files.isRegularFile(file(name)), name);
        }
    }

    @Test
    void aBrokenFileEndsTheStartAndDisablesThePlugin() throws Exception {
        // An unclosed flow list makes menu-rules.yml unreadable YAML; the start is expected to
        // fail, disable the plug-in and print no enabled line.
        write("lang/EN/menu-rules.yml", "menu: [\n");
        String log = start();
        assertTrue(log.contains("[SEVERE] [SKRules] Startup failed - check plugins/SKRules/lang/EN/settings.yml"), log);
        assertTrue(log.contains("Disabling SKRules"), log);
        assertFalse(log.contains("enabled."), log);
    }

    @Test
    void booksOfAnOlderMenuFileMoveIntoRulesYml() throws Exception {
        // An older menu file whose books section holds one book of two rules, with symbol O used
        // by the layout row.
        write("lang/EN/menu-rules.yml", "menu:\n  layout: ['#O#']\nbooks:\n  old:\n    symbol: O\n    rules: [a, b]\n");
        String log = start();
        assertTrue(log.contains("Copied 1 rule book(s) out of menu-rules.yml into rules.yml"), log);
        assertTrue(log.contains("SKRules ready - 1 book(s), 2 rules."), log);
        assertTrue(Files.readString(file("rules.yml")).contains("old:"));
        // No leftover warning at first start, since the copied book matches rules.yml.
        assertFalse(log.contains("still has a `books:` section"), "the copy matches rules.yml");

        // Changing rule a in rules.yml makes the menu file's book differ from it, so the next
        // reload is expected to warn about the leftover section.
        edit("rules.yml", "- a", "- changed");
        log = run("rules reload");
        assertTrue(log.contains("[WARNING] [SKRules] lang/EN/menu-rules.yml still has a `books:` section."), log);
        // A second reload must not copy again because rules.yml exists, so the count stays at 1
        // book with 2 rules.
        log = run("rules reload");
        assertFalse(log.contains("Copied"), "rules.yml exists now");
        assertTrue(log.contains("Reloaded: §b1 §7book(s), §b2 §7rules."), "books gone from rules.yml stay away");
    }

    @Test
    void reloadClosesMenusAnswersWithNewCountsAndChecksTheBooks() throws Exception {
        start();
        // Alice opens the menu so that the reload has an open menu to close.
        run("join Alice", "Alice /rules");
        // Adds a rule after "No advertising." and five books, each built to trip one of the checks
        // listed below.
        edit("rules.yml", "      - \"No advertising.\"\n", """
                      - "No advertising."
                      - "One more."
                  nosymbol:
                    rules: [x]
                  twin:
                    symbol: G
                  filler:
                    symbol: "#"
                  lost:
                    symbol: Z
                  button:
                    symbol: A
                """);
        // Lowering the limit to 6 lets the book general, reported with 9 lines, trip the length
        // warning.
        edit("rules.yml", "warn-above-lines: 30", "warn-above-lines: 6");
        // A text missing from settings.yml comes from the jar's copy.
        edit("lang/EN/settings.yml", "  reloaded:", "  renamed:");
        String log = run("rules reload");
        assertTrue(log.contains("[close Alice]"), log);
        assertTrue(log.contains("[to console] §8[§bRules§8] §7Reloaded: §b6 §7book(s), §b8 §7rules."), log);
        for (String warning : new String[]{
                "Book 'nosymbol' has no `symbol:`",
                "Book 'twin' reuses symbol 'G'",
                "Book 'filler' uses the filler symbol '#'",
                "Book 'lost' uses symbol 'Z' which appears in no layout",
                "Book 'button' uses symbol 'A', which menu-confirm.yml already gives to the 'accept' button",
                "Book 'general' has 9 lines of text"}) {
            assertTrue(log.contains(warning), warning + "\n" + log);
        }
    }
}
