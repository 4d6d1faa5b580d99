package org.bukkit.command;

/** Stand-in of Bukkit's ConsoleCommandSender. */
public interface ConsoleCommandSender extends CommandSender { }
