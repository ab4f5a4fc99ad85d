/*
 * Answers PlaceholderAPI requests under the skrules identifier by reading plugin state at the
 * moment of each request. Global keys need no player; rules_<id> gives one book's rule count; the
 * remaining keys look up the player's stored acceptance. Unknown keys and missing data give "".
 * The constructor is private, so register is the only way in.
 */
package net.beltaza.rules;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * Meldet {@code %skrules_…%} bei PlaceholderAPI an.
 *
 * <p>Ein Placeholder zeigt nur an; er ändert keinen Konsens. Jeder Wert wird im
 * Augenblick der Anfrage gelesen.</p>
 */
final class RulesPlaceholders extends PlaceholderExpansion {

    private final RulesPlugin plugin;

    private RulesPlaceholders(RulesPlugin plugin) {
        this.plugin = plugin;
    }

    /** Ob die Anmeldung geklappt hat. */
    static boolean register(RulesPlugin plugin) {
        return new RulesPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() { return "skrules"; }

    @Override
    public String getAuthor() { return "Rulebook Team"; }

    @Override
    public String getVersion() { return plugin.getDescription().getVersion(); }

    /* Bleibt über ein Neuladen von PlaceholderAPI hinweg registriert. */
    @Override
    public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Lowercased once, so keys match in any case. Book ids are compared ignoring case as well.
        String key = params.toLowerCase(Locale.ROOT);
        return switch (key) {
            case "books" -> String.valueOf(plugin.books().size());
            case "rules" -> String.valueOf(plugin.totalRules());
            case "version" -> String.valueOf(plugin.consentVersion());
            case "accept_enabled" -> String.valueOf(plugin.consentEnabled());
            case "accepted_total" ->
                    String.valueOf(plugin.consent() == null ? 0 : plugin.consent().size());
            default -> {
                /* {@code rules_<id>} – die Regelanzahl eines einzelnen Buches */
                if (key.startsWith("rules_")) {
                    String id = key.substring("rules_".length());
                    for (RuleBook book : plugin.books()) {
                        if (book.id().equalsIgnoreCase(id)) {
                            yield String.valueOf(book.ruleCount());
                        }
                    }
                    // An unknown book id ends here with "" and never reaches the player keys.
                    yield "";
                }
                /* Spielerbezogen. Ohne Spieler oder ohne Konsens-Speicher leer. */
                if (player == null || plugin.consent() == null) {
                    yield "";
                }
                // Looked up once and shared by all per-player keys below.
                ConsentStore.Entry entry = plugin.consent().find(player.getUniqueId());
                yield switch (key) {
                    case "accepted" -> String.valueOf(
                            plugin.consent().accepted(player.getUniqueId(), plugin.consentVersion()));
                    case "accepted_ever" -> String.valueOf(entry != null);
                    case "accepted_version" -> entry == null ? "" : String.valueOf(entry.version());
                    case "accepted_at" -> entry == null ? "" : plugin.formatDate(entry.at());
                    // Milliseconds since the epoch as taken at acceptance, or 0 when the stored
                    // value was unreadable on load.
                    case "accepted_at_raw" -> entry == null ? "" : String.valueOf(entry.at());
                    default -> "";
                };
            }
        };
    }
}
