/*
 * Turns one book section of the config into a ready item template. Header lines, formatted rule
 * lines and footer lines become the lore of an ItemSpec, and the rule count, symbol, click command
 * and close flag are kept beside it. load does the text work once when the config is read. build
 * then fills per-viewer placeholders, plus total and book, each time a menu draws the book.
 * Formatting carries the global defaults, and forBook lets each book override them.
 */
package net.beltaza.rules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.rules.lib.gui.ItemSpec;
import net.beltaza.rules.lib.text.Text;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Ein Regelbuch, das über sein Symbol in Felder des Menü-Layouts gelegt wird.
 */
public final class RuleBook {
    private final String id;
    private final char symbol;
    private final ItemSpec spec;
    private final int ruleCount;
    private final String clickCommand;
    private final boolean closeOnClick;

    /**
     * Wie Regel-Zeilen im Buch stehen und womit eine Zeile beginnen muss, um
     * als Fortsetzung erkannt oder als Rohzeile ausgeliefert zu werden.
     */
    public record Formatting(String lineFormat, String continuationFormat,
                             String continuationMarker, String rawMarker, int warnAboveLines) {
        public static Formatting from(ConfigurationSection section) {
            if (section == null) {
                // Same values as the fallbacks below, so a missing section and missing keys behave
                // alike.
                return new Formatting("&#00B5FF▶ &f%rule%", "&7   %rule%", ">", "|", 30);
            }
            return new Formatting(
                    section.getString("line-format", "&#00B5FF▶ &f%rule%"),
                    section.getString("continuation-format", "&7   %rule%"),
                    section.getString("continuation-marker", ">"),
                    section.getString("raw-marker", "|"),
                    section.getInt("warn-above-lines", 30));
        }

        Formatting forBook(ConfigurationSection section) {
            // Keys set in the book override the global values. warnAboveLines always comes from
            // the global settings.
            return new Formatting(
                    section.getString("line-format", lineFormat),
                    section.getString("continuation-format", continuationFormat),
                    section.getString("continuation-marker", continuationMarker),
                    section.getString("raw-marker", rawMarker),
                    warnAboveLines);
        }
    }

    private RuleBook(String id, char symbol, ItemSpec spec, int ruleCount,
                     String clickCommand, boolean closeOnClick) {
        this.id = id;
        this.symbol = symbol;
        this.spec = spec;
        this.ruleCount = ruleCount;
        this.clickCommand = clickCommand;
        this.closeOnClick = closeOnClick;
    }

    public static RuleBook load(ConfigurationSection section, String id, Formatting defaults,
                                Logger log) {
        // Only the first character is used as the symbol: "AB" places the book at 'A'.
        String symbol = section.getString("symbol", "");
        if (symbol.isEmpty()) {
            log.warning("Book '" + id + "' has no `symbol:` - it cannot be placed in the layout and was skipped.");
            // Callers must skip a null result.
            return null;
        }
        Formatting formatting = defaults.forBook(section);

        // Kopfzeilen, gerenderte Regeln und Fußzeilen bilden zusammen die Lore.
        List<String> rules = section.getStringList("rules");
        List<String> lines = new ArrayList<>(section.getStringList("header"));
        // Rule lines are appended after the header, and the footer is added afterwards, giving the
        // order header, rules, footer.
        int ruleCount = render(rules, formatting, lines);

        lines.addAll(section.getStringList("footer"));

        // Minecraft zeigt lange Tooltips über den oberen Bildschirmrand hinaus.
        if (formatting.warnAboveLines() > 0 && lines.size() > formatting.warnAboveLines()) {
            log.warning("Book '" + id + "' has " + lines.size() + " lines of text. "
                    + "Minecraft draws long tooltips off the top of the screen - consider splitting it into a second book, "
                    + "or raise formatting.warn-above-lines if you know your players can read it.");
        }

        // The click command is trimmed, so a blank value becomes "", which both menus treat as no
        // command.
        return new RuleBook(id, symbol.charAt(0), buildSpec(section, id, lines, log), ruleCount,
                section.getString("click-command", "").trim(),
                section.getBoolean("close-on-click", false));
    }

    /**
     * Führt die Regeln in die Zeilenliste, wie sie erscheinen müssen. {@code %index%}
     * zählt nur die Regeln, nicht die Fortsetzungen.
     *
     * @return wie viele Regeln entstanden, für {@code %total%}
     */
    private static int render(List<String> rules, Formatting formatting, List<String> lines) {
        // Counted before rendering, so %total% is already correct on the first rule line.
        int total = countRules(rules, formatting);
        int index = 0;
        for (String rule : rules) {
            // Null entries vanish, while empty strings keep a blank lore line.
            if (rule == null) {
                continue;
            }
            if (rule.isEmpty()) {
                lines.add("");
                continue;
            }
            // The raw marker is tested first: with markers "|" and ">", the line "|>x" is taken as
            // raw and becomes ">x".
            if (isMarked(rule, formatting.rawMarker())) {
                /* unverändert übernommen: hier stehen fertige Farben und
                 * Formatierungen. Nur für den, der weiß, was er tut. */
                lines.add(rule.substring(formatting.rawMarker().length()));
                continue;
            }
            if (isMarked(rule, formatting.continuationMarker())) {
                // A continuation reuses the index of the rule before it. For "A", ">more", "B",
                // the indexes are 1, 1 and 2, with total 2.
                lines.add(fill(formatting.continuationFormat(),
                        rule.substring(formatting.continuationMarker().length()), index, total));
                continue;
            }
            index++;
            lines.add(fill(formatting.lineFormat(), rule, index, total));
        }
        return total;
    }

    /** Wie viele Regeln entstehen – Fortsetzungen, Rohzeilen und Leerzeilen werden nicht gezählt. */
    private static int countRules(List<String> rules, Formatting formatting) {
        int count = 0;
        for (String rule : rules) {
            if (rule == null || rule.isEmpty()
                    || isMarked(rule, formatting.rawMarker())
                    || isMarked(rule, formatting.continuationMarker())) {
                continue;
            }
            count++;
        }
        return count;
    }

    /** Eine leere Markierung kommt als {@code startsWith} immer durch und darf nie fangen. */
    private static boolean isMarked(String rule, String marker) {
        // startsWith("") is true for every string, hence the emptiness check.
        return !marker.isEmpty() && rule.startsWith(marker);
    }

    /** Setzt Nummer, Gesamtzahl und Regeltext in das Zeilenformat ein. */
    private static String fill(String format, String rule, int index, int total) {
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("index", String.valueOf(index));
        placeholders.put("total", String.valueOf(total));
        placeholders.put("rule", rule);
        return Text.apply(format, placeholders);
    }

    private static ItemSpec buildSpec(ConfigurationSection section, String id, List<String> lore, Logger log) {
        // Kopie des Abschnitts mit der fertigen Lore, damit ItemSpec sie wie jedes andere Item liest.
        String path = section.getCurrentPath() == null || section.getCurrentPath().isEmpty()
                ? id : section.getCurrentPath();
        ConfigurationSection copy = new MemoryConfiguration().createSection(path,
                section.getValues(false));
        // Only the copy's lore is replaced. The rendered lines take the place of any lore key the
        // book had, and the source section keeps its values.
        copy.set("lore", lore);
        return ItemSpec.from(copy, id, log);
    }

    /** Baut das fertige Buch für einen Spieler. */
    public ItemStack build(Map<String, String> placeholders) {
        Map<String, String> all = new LinkedHashMap<>(placeholders);
        // Put after the caller's map, so total and book replace caller keys of the same name.
        all.put("total", String.valueOf(ruleCount));
        all.put("book", id);
        return spec.build(all);
    }

    public String id() {
        return id;
    }

    public char symbol() {
        return symbol;
    }

    public int ruleCount() {
        return ruleCount;
    }

    public String clickCommand() {
        return clickCommand;
    }

    public boolean closeOnClick() {
        return closeOnClick;
    }
}
