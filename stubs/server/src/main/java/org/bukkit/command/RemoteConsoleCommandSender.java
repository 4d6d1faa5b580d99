package org.bukkit.command;

/** Stand-in of Bukkit's RemoteConsoleCommandSender (the host has no RCON; plug-ins only test for it). */
public interface RemoteConsoleCommandSender extends CommandSender { }
