/*
 * Jobs 7 to 10: the accept screen on join, its buttons, /rules accept and /rules reset.
 */
package net.beltaza.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class AcceptTest extends ServerTest {
    private static final String PREFIX = "§8[§bRules§8] §7";

    @Test
    void joiningPlayersGetTheScreenAfterTheDelayUntilTheyChoose() throws IOException {
        startAccepting();
        assertFalse(run("op Bob", "join Alice", "join Bob", "wait 10").contains("[open"));
        String log = run("wait 15", "view Alice");
        assertTrue(log.contains("[open Alice] \"§8Accept the rules, Alice\" (36 slots)"), log);
        assertTrue(log.contains("  slot 29: LIME_CONCRETE \"§a§lAccept\"\n      §7I have read all 7 rules."), log);
        assertFalse(log.contains("[open Bob]"), "Bob has the bypass permission");
        assertTrue(run("close Alice", "wait 5").contains("[open Alice]"), "closed without a choice");
    }

    @Test
    void acceptStoresRunsTheCommandsAndDeclineKicksOrNotes() throws IOException {
        start();
        edit("lang/EN/settings.yml", "enabled: false", "enabled: true");
        edit("lang/EN/settings.yml", "commands-on-accept: []", "commands-on-accept: [\"/say %player% accepted\"]");
        run("rules reload", "join Alice", "join Bob", "wait 25");

        String log = run("click Alice 29", "wait 5");
        assertTrue(log.contains("[sound Alice] entity.player.levelup"), log);
        assertTrue(log.contains("[to Alice] " + PREFIX + "§aThank you, Alice - have fun!"), log);
        assertTrue(log.contains("[console command] /say Alice accepted"), log);
        assertTrue(log.contains("[close Alice]") && !log.contains("[open Alice]"), log);

        log = run("click Bob 33", "wait 2");
        assertTrue(log.contains("[sound Bob] entity.villager.no"), log);
        assertTrue(log.contains("[kick Bob] §cYou declined the server rules.\n§7Join again once you agree with them."), log);

        edit("lang/EN/settings.yml", "on-decline: kick", "on-decline: chat");
        log = run("rules reload", "join Carl", "wait 25", "click Carl 33", "wait 5");
        assertTrue(log.contains("[to Carl] " + PREFIX + "§cYou declined the rules."), log);
        assertFalse(log.contains("[kick Carl]"), log);

        stop();
        String stored = Files.readString(file("data.yml"));
        assertTrue(stored.contains("name: Alice") && !stored.contains("Bob"), stored);
    }

    @Test
    void acceptCommandAnswersByState() throws IOException {
        start();
        assertTrue(run("join Alice", "Alice /rules accept").contains(PREFIX + "There is nothing to accept on this server."));
        edit("lang/EN/settings.yml", "enabled: false", "enabled: true");
        String log = run("rules reload", "quit Alice", "join Alice", "wait 25", "Alice /rules accept", "wait 5");
        assertTrue(log.contains("[to Alice] " + PREFIX + "§aThank you, Alice - have fun!"), log);
        assertTrue(log.lastIndexOf("[close Alice]") > log.indexOf("Thank you"), "the open screen is closed");
        assertEquals(1, log.split("\\[open Alice]", -1).length - 1, "no reopen after accepting");
        assertTrue(run("Alice /rules accept").contains(PREFIX + "You have already accepted the rules."));
    }

    @Test
    void resetAsksAgainOnlineAndOffline() throws IOException {
        startAccepting();
        run("join Alice", "Alice /rules accept", "join Bob", "Bob /rules accept", "quit Bob", "wait 25");
        String log = run("rules reset Alice", "wait 5");
        assertTrue(log.contains("[to console] " + PREFIX + "Alice has to accept the rules again."), log);
        assertTrue(log.contains("[open Alice]"), log);
        assertTrue(run("rules reset").contains(PREFIX + "Usage: /rules reset <player>"));
        assertTrue(run("rules reset Nobody").contains(PREFIX + "§cNobody has not accepted the rules."));
        assertTrue(run("rules reset bob").contains(PREFIX + "bob has to accept the rules again."), "offline, by stored name");
        stop();
        assertFalse(Files.readString(file("data.yml")).contains("Bob"));
    }

    @Test
    void aRaisedVersionAsksAgainUnlessAskAgainIsOff() throws IOException {
        startAccepting();
        run("join Alice", "Alice /rules accept", "quit Alice");
        edit("lang/EN/settings.yml", "version: 1", "version: 2");
        edit("lang/EN/settings.yml", "ask-again: true", "ask-again: false");
        String log = run("rules reload", "join Alice", "join Dave", "wait 25");
        assertFalse(log.contains("[open Alice]"), "Alice played before");
        assertTrue(log.contains("[open Dave]"), log);
        edit("lang/EN/settings.yml", "ask-again: false", "ask-again: true");
        assertTrue(run("rules reload", "Alice /rules accept").contains("Thank you"), "version 1 is too old");
    }

    @Test
    void atMostOneOpenIsPendingPerPlayer() throws IOException {
        // An acceptance of version 0 is older than the required version 1.
        write("data.yml", "consent:\n  " + UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8))
                + ":\n    name: Alice\n    version: 0\n");
        startAccepting();
        String log = run("join Alice", "rules reset Alice", "wait 25");
        assertTrue(log.contains("Alice has to accept the rules again."), log);
        assertEquals(1, log.split("\\[open Alice]", -1).length - 1, log);
    }
}
