/*
 * Jobs 12 and 13: acceptances kept across a restart, and the %skrules_…% placeholders.
 */
package net.beltaza.rules;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Logger;

import net.beltaza.rules.lib.storage.Storage;

import org.bukkit.plugin.Plugin;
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

    @Test
    void aSaveThatFailsWhileShutdownDrainsTheQueueIsWrittenAgain() {
        Map<String, Map<String, String>> saved = new ConcurrentHashMap<>();
        AtomicBoolean failed = new AtomicBoolean();
        Storage storage = new Storage() {
            public Map<String, Map<String, String>> readAll(String namespace) { return Map.of(); }
            public void write(String namespace, String key, Map<String, String> fields) {
                if (failed.compareAndSet(false, true)) {
                    LockSupport.parkNanos(300_000_000L); // fails only once shutdown has begun
                    throw new IllegalStateException("disk busy");
                }
                saved.put(key, fields);
            }
            public void delete(String namespace, String key) {}
            public void flush() {}
            public void close() {}
        };
        Plugin plugin = (Plugin) Proxy.newProxyInstance(Plugin.class.getClassLoader(), new Class<?>[] {Plugin.class},
                (proxy, method, args) -> Logger.getLogger("SKRules"));
        ConsentStore store = new ConsentStore(plugin, storage);
        UUID alice = UUID.randomUUID();
        store.accept(alice, "Alice", 1);
        store.shutdown();
        assertTrue(saved.containsKey(alice.toString()), "the acceptance was lost");
    }
}
