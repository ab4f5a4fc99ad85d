/*
 * Common base for the plugin's life cycle. onEnable loads settings.yml, then runs start; if start
 * throws, it logs the config path and disables the plugin. onDisable only calls stop. message
 * reads texts from the same settings under messages., puts the prefix in front and fills
 * placeholders.
 */
package net.beltaza.rules;

import java.util.Map;

import net.beltaza.rules.lib.SKModule;
import net.beltaza.rules.lib.config.ConfigFile;
import net.beltaza.rules.lib.platform.Startup;
import net.beltaza.rules.lib.text.Text;

import org.bukkit.command.CommandSender;

/**
 * Gemeinsame Grundlage: Einstellungen, Start und Stopp sowie Nachrichten. Die
 * eigentliche Logik trägt die Konkretion ({@link RulesPlugin}).
 */
public abstract class RulesBase extends SKModule {

    private ConfigFile config;

    /** Startet die Konkretion – Fehler darin werden in {@link #onEnable()} abgefangen. */
    protected abstract void start() throws Exception;

    /**
     * Räumt beim Stopp auf; von der Konkretion zu überschreiben.
     */
    protected void stop() {}

    @Override
    public final void onEnable() {
        // Loaded before start, so config() and message already work inside start.
        this.config = new ConfigFile(this, "settings.yml").load(true);
        try {
            start();
            // erst nach erfolgreichem Start melden
            Startup.melde(this);
        } catch (Exception failed) {
            getLogger().severe("Startup failed - check plugins/" + getName() + "/" + config.realPath());
            failed.printStackTrace();
            disableSelf();           // kaputte Config ≠ hängender Boot
        }
    }

    @Override
    public final void onDisable() {
        // Also called after a failed start, so stop must cope with a partly started state.
        stop();
    }

    protected ConfigFile config() {
        return config;
    }

    /** Eine Nachricht aus den {@code messages:} – fehlt sie oder ist sie leer, wird nichts gesendet. */
    protected void message(CommandSender to, String key, Map<String, String> placeholders) {
        String text = config.yaml().getString("messages." + key, "");
        if (text == null || text.isEmpty()) {
            return;
        }
        // The prefix is joined before substitution, so placeholders inside the prefix are filled
        // too. Text.chat is then applied to the whole line.
        to.sendMessage(Text.chat(Text.apply(config.yaml().getString("prefix", "") + text, placeholders)));
    }

    protected void message(CommandSender to, String key) {
        message(to, key, Map.of());
    }
}
