package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

/** Stand-in of Bukkit's PluginCommand: a plugin.yml command run by its executor (the plug-in by default). */
public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
        this.executor = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws CommandException for a disabled plug-in; this stub messages the sender and
        // returns true.
        if (!owningPlugin.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + owningPlugin.getName() + " - plugin is disabled.");
            return true;
        }
        if (!testPermission(sender)) return true;
        boolean ok;
        try {
            ok = executor.onCommand(sender, this, label, args);
        } catch (Throwable t) {
            owningPlugin.getLogger().log(java.util.logging.Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + owningPlugin.getName(), t);
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
            return true;
        }
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter c = completer != null ? completer : (executor instanceof TabCompleter ? (TabCompleter) executor : null);
        return c == null ? null : c.onTabComplete(sender, this, alias, args);
    }

    public Plugin getPlugin() { return owningPlugin; }
    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor == null ? owningPlugin : executor; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
