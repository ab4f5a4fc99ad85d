/*
 * Jobs 12 and 13: acceptances kept across a restart, and the %skrules_…% placeholders.
 */
package net.beltaza.rules;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ConsentTest extends ServerTest {

    @Test
    void acceptancesSurviveARestartAndBrokenRowsAreSkipped() throws IOException {
        startAccepting();
        run("join Alice", "wait 25", "click Alice 29");
        stop();
        Files.writeString(file("data.yml"), "  not-a-uuid:\n    name: X\n", StandardOpenOption.APPEND);
        String log = start();
        assertTrue(log.contains("[INFO] [SKRules] Rules accepted by 1 players (1 unreadable entries skipped)."), log);
        assertFalse(run("join Alice", "wait 25").contains("[open Alice]"));
    }

    @Test
    void placeholdersAnswerFromThePlugin() throws IOException {
        write("data.yml", "consent:\n  " + UUID.nameUUIDFromBytes("OfflinePlayer:Old".getBytes(StandardCharsets.UTF_8))
                + ":\n    version: abc\n");
        startAccepting();
        String log = run("join Alice", "papi parse Alice %skrules_books% %skrules_rules% %skrules_rules_CHAT% "
                + "[%skrules_rules_nope%] %skrules_version% %skrules_accept_enabled% %skrules_accepted_total%",
                "papi parse Alice %skrules_accepted% %skrules_accepted_ever% [%skrules_accepted_version%]",
                "papi parse Old %skrules_accepted% %skrules_accepted_ever% %skrules_accepted_version% %skrules_accepted_at_raw%");
        assertTrue(log.contains("[papi Alice] 3 7 2 [] 1 true 1"), log);
        assertTrue(log.contains("[papi Alice] false false []"), log);
        assertTrue(log.contains("[papi Old] false true 0 0"), "unreadable fields read as 0\n" + log);

        log = run("Alice /rules accept", "papi parse Alice %skrules_accepted% %skrules_accepted_version% %skrules_accepted_at%");
        assertTrue(log.matches("(?s).*\\[papi Alice] true 1 \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\n.*"), log);
    }
}
