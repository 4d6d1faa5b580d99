/*
 * Decides whether a command sender may use admin actions and gives each sender a string key. The
 * local and remote consoles are always admins, players are admins only if they are operators, and
 * any other sender type is not.
 */
package com.zendeno.pickguard.punish;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;

public final class SenderPermissions {

    public static boolean isAdmin(CommandSender sender) {
        if (sender instanceof ConsoleCommandSender || sender instanceof RemoteConsoleCommandSender) return true;
        if (!(sender instanceof Player)) return false;
        try {
            // Any runtime exception from isOp is treated as not an admin.
            return ((Player) sender).isOp();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static String senderId(CommandSender sender) {
        // Every non-player sender maps to the same "console" key, so they share whatever is keyed
        // on it.
        return sender instanceof Player ? ((Player) sender).getUniqueId().toString() : "console";
    }

}
