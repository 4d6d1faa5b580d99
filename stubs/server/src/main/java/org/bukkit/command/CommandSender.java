package org.bukkit.command;

import org.bukkit.Server;

/** Stand-in of Bukkit's CommandSender. */
public interface CommandSender {
    void sendMessage(String message);
    void sendMessage(String... messages);
    String getName();
    boolean hasPermission(String name);
    boolean isOp();
    Server getServer();
}
