/*
 * Jobs 3, 4, 5, 11 and 14: the rules menu, book clicks, opening for another player, tab completion
 * and closing the menus on stop.
 */
package net.beltaza.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MenuTest extends ServerTest {

    @Test
    void rulesShowsTheBooksInTheirLayoutSlots() throws Exception {
        start();
        String shown = run("join Alice", "Alice /rules", "view Alice");
        assertTrue(shown.contains("[open Alice] \"§8Server rules §7- 3 books\" (27 slots)"), shown);
        assertTrue(shown.contains("[sound Alice] block.chest.open"), shown);
        assertTrue(shown.contains("  slot 0: GRAY_STAINED_GLASS_PANE \" \""), shown);
        assertTrue(shown.contains(String.join("\n",
                "  slot 10: WRITTEN_BOOK \"§b§lGeneral\"",
                "      §73 rules for everyone, Alice.",
                "      ",
                "      §x§0§0§B§5§F§F1. §fBe friendly to everyone.",
                "      §x§0§0§B§5§F§F2. §fNo cheats or hacked clients.",
                "      §7   That includes x-ray packs.",
                "      §x§0§0§B§5§F§F3. §fListen to the staff.",
                "      §8Asked twice? Ask a staff member.",
                "      ",
                "      §8Book: general")), shown);
        assertTrue(shown.contains("  slot 13: BOOK \"§e§lChat\""), shown);

        assertTrue(run("rules").contains("[to console] §8[§bRules§8] §7Only players can open the rules."));
        edit("lang/EN/settings.yml", "permission: skrules.use", "permission: skrules.staff");
        String denied = run("rules reload", "Alice /rules");
        assertTrue(denied.contains("[to Alice] §8[§bRules§8] §7§cYou are not allowed to do that."), denied);
        assertTrue(denied.contains("[sound Alice] block.note_block.bass"), denied);
        assertFalse(denied.contains("[open Alice]"), denied);
    }

    @Test
    void clickingABookRunsItsCommandAsThePlayer() {
        start();
        run("join Alice", "Alice /rules");
        String own = run("click Alice 43", "click Alice 0");
        assertFalse(own.contains("/spawn"), "a click in the player's own inventory");
        assertFalse(own.contains("[take"), "clicks in the menu are cancelled");
        String clicked = run("click Alice 16");
        assertTrue(clicked.indexOf("[close Alice]") < clicked.indexOf("[command Alice] /spawn"), clicked);
        assertTrue(clicked.contains("[sound Alice] ui.button.click"), clicked);
    }

    @Test
    void staffOpensTheRulesForAnotherPlayer() {
        start();
        String log = run("op Alice", "join Alice", "join Bob", "Alice /rules Bob");
        assertTrue(log.contains("[open Bob]"), log);
        assertTrue(log.contains("[to Alice] §8[§bRules§8] §7Opened the rules for Bob."), log);
        assertTrue(log.contains("[to Bob] §8[§bRules§8] §7Alice opened the rules for you."), log);
        log = run("Alice /rules Carl", "Bob /rules Alice");
        assertTrue(log.contains("[to Alice] §8[§bRules§8] §7§cCarl is not online."), log);
        assertTrue(log.contains("[to Bob] §8[§bRules§8] §7§cYou are not allowed to do that."), log);
    }

    @Test
    void tabCompletesWhatTheSenderMayUse() {
        start();
        run("op Alice", "join Alice", "join Bob");
        assertEquals("[tab Alice] reload, reset, Alice, Bob", line(run("tab Alice /rules "), "[tab"));
        assertEquals("[tab Alice] reload, reset", line(run("tab Alice /rules re"), "[tab"));
        assertEquals("[tab Alice] Bob", line(run("tab Alice /rules reset B"), "[tab"));
        assertEquals("[tab Bob]", line(run("tab Bob /rules "), "[tab").trim());
    }

    @Test
    void stopClosesOurMenus() {
        start();
        run("join Alice", "Alice /rules");
        assertTrue(stop().contains("[close Alice]"));
    }

    private static String line(String output, String start) {
        return output.lines().filter(l -> l.startsWith(start)).findFirst().orElse("");
    }
}
