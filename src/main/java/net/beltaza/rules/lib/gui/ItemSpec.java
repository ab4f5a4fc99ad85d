/*
 * An item read from a config section (material, name, lore). build fills the placeholders and
 * colours name and lore.
 */
package net.beltaza.rules.lib.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.rules.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemSpec {
    private final Material material;
    private final String name;
    private final List<String> lore;

    private ItemSpec(Material material, String name, List<String> lore) {
        this.material = material;
        this.name = name;
        this.lore = lore;
    }

    /** An unknown material is logged and replaced by paper. */
    public static ItemSpec from(ConfigurationSection section, String id, Logger log) {
        String materialName = section.getString("material", "PAPER");
        Material material = Material.matchMaterial(materialName);
        if (material == null) {
            log.warning("Item '" + id + "' has an unknown material '" + materialName + "' - using PAPER.");
            material = Material.PAPER;
        }
        return new ItemSpec(material, section.getString("name", ""), section.getStringList("lore"));
    }

    public ItemStack build(Map<String, String> placeholders) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName(Text.chat(Text.apply(name, placeholders)));
        List<String> lines = new ArrayList<>();
        for (String line : lore) {
            lines.add(Text.chat(Text.apply(line, placeholders)));
        }
        meta.setLore(lines);
        stack.setItemMeta(meta);
        return stack;
    }
}
