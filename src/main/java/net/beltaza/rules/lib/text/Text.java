/*
 * Text helpers: fills %key% placeholders and turns & colour codes into the server's § form.
 */
package net.beltaza.rules.lib.text;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Text {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([\\w.-]+)%");
    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    private Text() {}

    /**
     * Fills %key% for the keys in the map, in one pass, so inserted values are not filled again;
     * every other %…% stays as it is.
     */
    public static String apply(String text, Map<String, String> placeholders) {
        return PLACEHOLDER.matcher(text).replaceAll(found -> Matcher.quoteReplacement(
                placeholders.getOrDefault(found.group(1), found.group())));
    }

    /** &x colour codes and &#RRGGBB become §x and §x§R§R§G§G§B§B. */
    public static String chat(String text) {
        String hex = HEX.matcher(text).replaceAll(found -> "§x" + found.group(1).replaceAll("(.)", "§$1"));
        return CODE.matcher(hex).replaceAll("§$1");
    }
}
