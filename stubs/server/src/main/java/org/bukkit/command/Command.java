package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of Bukkit's Command: name, aliases, usage, description, permission. */
public abstract class Command {
    private final String name;
    private String description = "";
    private String usageMessage;
    private String permission;
    private String permissionMessage;
    private List<String> aliases = new ArrayList<>();

    protected Command(String name) { this.name = name; this.usageMessage = "/" + name; }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() { return name; }
    /**
     * Bukkit keeps a settable label; here it is always the name.
     */
    public String getLabel() { return name; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }
    public String getDescription() { return description; }
    public Command setDescription(String description) { this.description = description == null ? "" : description; return this; }
    public String getUsage() { return usageMessage; }
    public Command setUsage(String usage) { this.usageMessage = usage == null ? "" : usage; return this; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
    public String getPermissionMessage() { return permissionMessage; }
    public Command setPermissionMessage(String message) { this.permissionMessage = message; return this; }

    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) if (target.hasPermission(p)) return true;
        return false;
    }
    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) return true;
        // With an empty permission message Bukkit sends nothing, and it splits messages at
        // newlines; this stub sends the default text as one line.
        target.sendMessage(permissionMessage != null && !permissionMessage.isEmpty()
                ? permissionMessage.replace("<permission>", permission)
                : "\u00A7cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is a mistake.");
        return false;
    }
    @Override public String toString() { return getClass().getName() + "(" + name + ")"; }
}
