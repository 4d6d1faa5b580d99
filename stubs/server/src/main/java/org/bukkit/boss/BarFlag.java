package org.bukkit.boss;

/** Stand-in of Bukkit's BarFlag. */
public enum BarFlag { DARKEN_SKY, PLAY_BOSS_MUSIC, CREATE_FOG }
