package org.bukkit.advancement;

/** Stand-in of Bukkit's AdvancementDisplay. */
public interface AdvancementDisplay {
    String getTitle();
    boolean shouldAnnounceChat();
}
