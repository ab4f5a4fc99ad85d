/* Bukkit API stand-in: a command declared in a plugin.yml. */
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) { super(name); this.owner = owner; }
    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public boolean execute(CommandSender sender, String label, String[] args) {
        if (owner.isEnabled()) return executor != null && executor.onCommand(sender, this, label, args);
        // Bukkit throws a CommandException for a disabled plugin; this stub messages the sender
        // and returns false.
        sender.sendMessage("Cannot execute command '" + label + "' in plugin " + owner.getName() + " - plugin is disabled.");
        return false;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> r = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return r == null ? List.of() : r;
    }
}
