/* PlaceholderAPI stand-in: fills %identifier_params% placeholders. */
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
    /** Stand-in internals: expansions by lower-case identifier; the server clears and prunes it. */
    public static final Map<String, PlaceholderExpansion> REGISTRY = new ConcurrentHashMap<>();
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]*)%");

    /** Unknown identifiers and null answers leave the placeholder as it is. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        StringBuilder b = new StringBuilder();
        Matcher m = PLACEHOLDER.matcher(text);
        int done = 0, at = 0;
        while (at < text.length() && m.find(at)) {
            PlaceholderExpansion e = REGISTRY.get(m.group(1).toLowerCase());
            String r = e == null ? null : e.onRequest(player, m.group(2));
            if (r == null) { at = m.end() - 1; continue; }
            b.append(text, done, m.start()).append(r);
            done = at = m.end();
        }
        return b.append(text.substring(done)).toString();
    }
}
