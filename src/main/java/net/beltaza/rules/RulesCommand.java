/*
 * Handles /rules. The first argument picks reload, accept or reset; any other word is taken as a
 * player name to open the rules for; no argument opens the rules for the sender. Each branch
 * checks its own permission through the plugin and answers with plugin messages. Tab completion
 * offers only the subcommands and names the sender can use.
 */
package net.beltaza.rules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * {@code /rules}: öffnen, neu laden, annehmen, zurücksetzen und für andere öffnen.
 */
public final class RulesCommand implements CommandExecutor, TabCompleter {
    private final RulesPlugin plugin;

    public RulesCommand(RulesPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length > 0) {
            // Lowercased with Locale.ROOT, so "RELOAD" matches on any server locale. Any word that
            // is not a subcommand, a typo included, falls to the player-name branch.
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "reload" -> {
                    reload(sender);
                    return true;
                }
                case "accept" -> {
                    accept(sender);
                    return true;
                }
                case "reset" -> {
                    reset(sender, args.length > 1 ? args[1] : null);
                    return true;
                }
                default -> {
                    openForOther(sender, args[0]);
                    return true;
                }
            }
        }

        // The console without arguments is told the command is for players only.
        if (!(sender instanceof Player player)) {
            plugin.tell(sender, "players-only");
            return true;
        }
        if (!plugin.allowed(sender, plugin.usePermission())) {
            plugin.denied(sender);
            return true;
        }
        plugin.openRules(player);
        return true;
    }

    private void reload(CommandSender sender) {
        if (!plugin.allowed(sender, plugin.reloadPermission())) {
            plugin.denied(sender);
            return;
        }
        // Returns the number of books loaded. totalRules is read afterwards, so the message shows
        // the new counts.
        int books = plugin.reload();
        if (sender instanceof Player player) {
            plugin.playSound(player, "reload");
        }
        plugin.tell(sender, "reloaded", Map.of(
                "books", String.valueOf(books),
                "rules", String.valueOf(plugin.totalRules())));
    }

    /** Nimmt die Regeln an – ohne Berechtigungsprüfung. */
    private void accept(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            plugin.tell(sender, "players-only");
            return;
        }
        // Checks run in this order: consent switched off, then already accepted, and only then
        // accept.
        if (!plugin.consentEnabled()) {
            plugin.tell(sender, "accept-off");
            return;
        }
        if (!plugin.needsConsent(player)) {
            plugin.tell(sender, "already-accepted");
            return;
        }
        plugin.accept(player);
        // ein noch offenes Menü nach dem Annehmen schließen
        player.closeInventory();
    }

    /** Setzt eine Hinnahme zurück, damit der Spieler erneut gefragt wird. */
    private void reset(CommandSender sender, String name) {
        if (!plugin.allowed(sender, plugin.resetPermission())) {
            plugin.denied(sender);
            return;
        }
        if (name == null || name.isEmpty()) {
            plugin.tell(sender, "reset-usage");
            return;
        }
        // Online genügt der Name, offline wird die gespeicherte Liste gefragt.
        Player online = Bukkit.getPlayerExact(name);
        // Offline players are found by the name stored at acceptance. A player, online or not,
        // with no stored acceptance ends in reset-unknown, because reset returns false.
        UUID uuid = online != null ? online.getUniqueId() : plugin.consent().uuidOf(name);
        if (uuid == null || !plugin.consent().reset(uuid)) {
            plugin.tell(sender, "reset-unknown", Map.of("player", name));
            return;
        }
        plugin.tell(sender, "reset-done", Map.of("player", name));

        // Ist der Spieler online, wird er sofort erneut gefragt.
        if (online != null) {
            // The view reopens only after a successful reset.
            plugin.reopenConfirm(online);
        }
    }

    /** Öffnet einem anderen Spieler die Regeln. */
    private void openForOther(CommandSender sender, String name) {
        if (!plugin.allowed(sender, plugin.othersPermission())) {
            plugin.denied(sender);
            return;
        }
        Player target = Bukkit.getPlayerExact(name);
        if (target == null) {
            plugin.tell(sender, "target-not-found", Map.of("player", name));
            return;
        }
        plugin.openRules(target);
        plugin.tell(sender, "opened-for-target", Map.of("player", target.getName()));
        // The target is told only when the setting is on and the target is not the sender.
        if (plugin.notifyTarget() && !target.equals(sender)) {
            plugin.tell(target, "opened-by-staff", Map.of("player", sender.getName()));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> options = new ArrayList<>();
        // The first argument mixes subcommands and player names. The second completes names only
        // after reset. Anything else gets no suggestions.
        if (args.length == 1) {
            if (plugin.allowed(sender, plugin.reloadPermission())) {
                options.add("reload");
            }
            // Offered with no permission check, matching accept itself, but only to players.
            if (plugin.consentEnabled() && sender instanceof Player) {
                options.add("accept");
            }
            if (plugin.allowed(sender, plugin.resetPermission())) {
                options.add("reset");
            }
            if (plugin.allowed(sender, plugin.othersPermission())) {
                options.addAll(visiblePlayers(sender));
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("reset")
                && plugin.allowed(sender, plugin.resetPermission())) {
            options.addAll(visiblePlayers(sender));
        } else {
            return Collections.emptyList();
        }

        /* Nur Vorschläge, die mit dem bisher Getippten beginnen. */
        String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(typed)) {
                matches.add(option);
            }
        }
        return matches;
    }

    /** Namen der Online-Spieler, die der Absender sehen kann. */
    private List<String> visiblePlayers(CommandSender sender) {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The console sees every online player; a player sees only those canSee allows.
            if (sender instanceof Player viewer && !viewer.canSee(player)) {
                continue;
            }
            names.add(player.getName());
        }
        return names;
    }
}
