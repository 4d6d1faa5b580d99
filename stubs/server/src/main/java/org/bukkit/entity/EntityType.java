package org.bukkit.entity;

/** Stand-in of Bukkit's EntityType: the kinds the host spawns or reports. */
public enum EntityType { PLAYER, VILLAGER, ITEM, ARMOR_STAND, ZOMBIE, ARROW, WITHER, ITEM_FRAME, MINECART }
