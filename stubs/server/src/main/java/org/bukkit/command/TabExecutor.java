package org.bukkit.command;

/** Stand-in of Bukkit's TabExecutor. */
public interface TabExecutor extends TabCompleter, CommandExecutor { }
