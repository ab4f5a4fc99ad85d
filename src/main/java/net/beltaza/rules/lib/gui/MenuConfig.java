/*
 * A menu file read once: the title, the layout (rows of up to 9 symbols), the filler symbol and one
 * item per symbol, optionally with an action such as accept or decline. render puts each symbol's
 * item into the slots that carry the symbol.
 */
package net.beltaza.rules.lib.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class MenuConfig {
    private final String title;
    private final Layout layout;
    private final char fillerSymbol;
    private final Map<Character, ItemSpec> items;
    private final Map<Character, String> actions;

    /** The layout rows, at most six; a slot outside them or on a space has no symbol. */
    public record Layout(List<String> lines) {
        public List<Integer> slotsOf(char symbol) {
            List<Integer> slots = new ArrayList<>();
            for (int slot = 0; slot < lines.size() * 9; slot++) {
                if (symbolAt(slot) == symbol) {
                    slots.add(slot);
                }
            }
            return slots;
        }

        public char symbolAt(int slot) {
            int row = slot / 9;
            if (slot < 0 || row >= lines.size() || slot % 9 >= lines.get(row).length()) {
                return '\0';
            }
            char symbol = lines.get(row).charAt(slot % 9);
            return symbol == ' ' ? '\0' : symbol;
        }
    }

    private MenuConfig(String title, Layout layout, char fillerSymbol,
                       Map<Character, ItemSpec> items, Map<Character, String> actions) {
        this.title = title;
        this.layout = layout;
        this.fillerSymbol = fillerSymbol;
        this.items = items;
        this.actions = actions;
    }

    /** Reads the layout at {@code layoutPath}; title, filler and items stand beside it. */
    public static MenuConfig load(ConfigurationSection yaml, String layoutPath, Logger log) {
        int dot = layoutPath.lastIndexOf('.');
        String base = dot < 0 ? "" : layoutPath.substring(0, dot + 1);
        List<String> lines = yaml.getStringList(layoutPath);
        Layout layout = new Layout(List.copyOf(lines.subList(0, Math.min(6, lines.size()))));
        String filler = yaml.getString(base + "filler", "#");

        Map<Character, ItemSpec> items = new LinkedHashMap<>();
        Map<Character, String> actions = new LinkedHashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection(base + "items");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ConfigurationSection item = section.getConfigurationSection(key);
                if (item == null || key.isEmpty()) continue;
                items.put(key.charAt(0), ItemSpec.from(item, key, log));
                String action = item.getString("action", "");
                if (!action.isEmpty()) actions.put(key.charAt(0), action);
            }
        }
        return new MenuConfig(yaml.getString(base + "title", ""), layout,
                filler.isEmpty() ? '#' : filler.charAt(0), items, actions);
    }

    public void render(Inventory inventory, Map<String, String> placeholders) {
        for (Map.Entry<Character, ItemSpec> item : items.entrySet()) {
            ItemStack stack = item.getValue().build(placeholders);
            for (Integer slot : layout.slotsOf(item.getKey())) {
                inventory.setItem(slot, stack);
            }
        }
    }

    /** The action of the item in this slot, or null when it has none. */
    public String actionAt(int slot) {
        return actions.get(layout.symbolAt(slot));
    }

    public String title() {
        return title;
    }

    /** As many rows as the layout has, at least one. */
    public int rows() {
        return Math.max(1, layout.lines().size());
    }

    public Layout layout() {
        return layout;
    }

    public char fillerSymbol() {
        return fillerSymbol;
    }
}
