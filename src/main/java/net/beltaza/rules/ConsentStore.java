/*
 * Keeps each player's acceptance (time, name, version) in an in-memory map that load fills from
 * storage and that all lookups read. accept and reset change the map at once and queue the storage
 * write or delete on one background thread. A failed write marks the player for a retry. shutdown
 * must be called last: it queues a rewrite of marked entries behind the pending saves, lets the
 * queue drain for up to ten seconds, then closes storage.
 */
package net.beltaza.rules;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.beltaza.rules.lib.storage.Storage;

import org.bukkit.plugin.Plugin;

/**
 * Die Liste, wer die Regeln in welcher Fassung angenommen hat. Sie liegt im
 * Speicher und wird über die Storage-Schnittstelle aus der Bibliothek gesichert.
 */
public final class ConsentStore {
    /** Namensraum im Speicher. */
    private static final String NS = "consent";

    // Feldnamen eines Eintrags.
    private static final String AT = "accepted-at";
    private static final String NAME = "name";
    private static final String VERSION = "version";

    private final Plugin plugin;
    private final Storage storage;

    public record Entry(long at, String name, int version) {}

    /** Spieler ↔ angenommene Fassung. */
    private final Map<UUID, Entry> byPlayer = new ConcurrentHashMap<>();

    /** Schreibzugriffe laufen nacheinander auf einem eigenen Thread. */
    private final ExecutorService writer =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "SKRules-Save"));

    /**
     * Spieler, deren Hinnahme noch nicht zuverlässig geschrieben ist. Entsteht
     * aus einem fehlgeschlagenen Schreiben – und sorgt dafür, dass genau dieser
     * Eintrag beim Stopp erneut geschrieben wird, statt still zu verschwinden.
     */
    private final Set<UUID> nachzuholen = ConcurrentHashMap.newKeySet();

    public ConsentStore(Plugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /** Liest alle gespeicherten Hinnahmen neu ein. */
    public void load() {
        // Cleared first, so after load the map holds exactly the rows storage returned, minus
        // unreadable ones.
        byPlayer.clear();
        int unreadable = 0;
        for (Map.Entry<String, Map<String, String>> row : storage.readAll(NS).entrySet()) {
            UUID uuid;
            try {
                uuid = UUID.fromString(row.getKey());
            } catch (IllegalArgumentException e) {
                // eine zerhackte Zeile kostet genau einen Eintrag, nie die ganze Liste
                unreadable++;
                continue;
            }
            Map<String, String> entry = row.getValue();
            // Missing fields do not drop a row: absent time or version become 0 through zahl, and
            // an absent name becomes "". A version-0 row counts as accepted only when the required
            // version is 0 or less.
            byPlayer.put(uuid, new Entry(
                    zahl(entry.get(AT)),
                    entry.getOrDefault(NAME, ""),
                    (int) zahl(entry.get(VERSION))));
        }
        plugin.getLogger().info("Rules accepted by " + byPlayer.size() + " players"
                + (unreadable > 0 ? " (" + unreadable + " unreadable entries skipped)" : "") + ".");
    }

    /** Fehlende oder unlesbare Werte ergeben 0 – nie ein Abbruch. */
    private static long zahl(String text) {
        // Examples: null or "" gives 0, " 42 " gives 42 after trim, and "abc" gives 0.
        if (text == null || text.isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Entry find(UUID uuid) {
        return byPlayer.get(uuid);
    }

    /** Aktuell genug? Eine ältere Fassung steht als nicht angenommen da. */
    public boolean accepted(UUID uuid, int version) {
        Entry entry = byPlayer.get(uuid);
        // Stored version 2 with required 3 gives false; required 2 or 1 gives true.
        return entry != null && entry.version() >= version;
    }

    public int size() {
        return byPlayer.size();
    }

    /** Sucht die UUID zu einem gespeicherten Namen, ohne Rücksicht auf Groß-/Kleinschreibung. */
    public UUID uuidOf(String name) {
        // Linear scan over all entries. If two stored names differ only in case, whichever the map
        // yields first is returned.
        for (Map.Entry<UUID, Entry> entry : byPlayer.entrySet()) {
            if (entry.getValue().name().equalsIgnoreCase(name)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public void accept(UUID uuid, String name, int version) {
        // A null name is stored as "", so uuidOf and felder never see null.
        Entry entry = new Entry(System.currentTimeMillis(),
                name == null ? "" : name, version);
        byPlayer.put(uuid, entry);
        schreibe(uuid, entry);
    }

    /** Löscht die Hinnahme, damit der Spieler erneut gefragt wird. */
    public boolean reset(UUID uuid) {
        // Nothing in memory means nothing is queued, and the caller gets false.
        if (byPlayer.remove(uuid) == null) {
            return false;
        }
        writer.execute(() -> {
            try {
                storage.delete(NS, uuid.toString());
                storage.flush();
                // A successful delete also drops any retry mark. If the delete fails, the mark may
                // remain, but shutdown skips players missing from the map.
                nachzuholen.remove(uuid);
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE,
                        "Could not clear the rules acceptance of " + uuid + " - it is gone from memory but still on disk", e);
            }
        });
        return true;
    }

    /**
     * Schreibt asynchron; schlägt es fehl, wird der Eintrag beim Stopp erneut
     * versucht.
     */
    private void schreibe(UUID uuid, Entry entry) {
        // The fields are built on the caller's thread before queuing, from the entry as it was at
        // accept time.
        Map<String, String> fields = felder(entry);
        writer.execute(() -> {
            try {
                storage.write(NS, uuid.toString(), fields);
                storage.flush();
                // A later successful write clears the mark left by an earlier failure for the same
                // player.
                nachzuholen.remove(uuid);
            } catch (RuntimeException e) {
                nachzuholen.add(uuid);
                plugin.getLogger().log(Level.SEVERE,
                        "Could not save the rules acceptance of " + uuid + " - retrying when the server stops", e);
            }
        });
    }

    private static Map<String, String> felder(Entry entry) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put(AT, String.valueOf(entry.at()));
        fields.put(NAME, entry.name());
        fields.put(VERSION, String.valueOf(entry.version()));
        return fields;
    }

    /** Schreibt Offenes nach, fährt den Schreib-Thread herunter und schließt den Speicher. */
    public void shutdown() {
        // Queued behind the saves already waiting, so it runs on the writer thread after them and
        // also sees failures marked while the queue drains. Each retry writes whatever entry the
        // map holds then.
        writer.execute(() -> {
            for (UUID uuid : nachzuholen) {
                Entry entry = byPlayer.get(uuid);
                // Players reset since the failed write have no entry and are not written back.
                if (entry == null) {
                    continue;
                }
                try {
                    storage.write(NS, uuid.toString(), felder(entry));
                } catch (RuntimeException e) {
                    plugin.getLogger().log(Level.SEVERE,
                            "Rules acceptance of " + uuid + " is lost: " + e.getMessage(), e);
                }
            }
        });
        // Already queued tasks, the retries included, still finish. A later accept or reset would
        // have its execute call rejected with RejectedExecutionException.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Saving the rules acceptances did not finish within 10s.");
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and storage is closed anyway.
            Thread.currentThread().interrupt();
        }
        storage.close();
    }
}
