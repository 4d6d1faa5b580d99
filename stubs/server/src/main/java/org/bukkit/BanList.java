package org.bukkit;

import java.util.Date;

/** Stand-in of Bukkit's BanList (NAME list kept in memory by the host). */
public interface BanList {
    enum Type { NAME, IP, PROFILE }
    Object addBan(String target, String reason, Date expires, String source);
    void pardon(String target);
    boolean isBanned(String target);
}
