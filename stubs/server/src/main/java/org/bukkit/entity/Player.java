/*
 * Declares a player's chat, titles, sounds, kick and tab-list footer calls, plus Spigot's
 * component messages through spigot().
 */
package org.bukkit.entity;

import java.net.InetSocketAddress;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/** Stand-in of Bukkit's Player: the members the plug-ins call. */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    String getDisplayName();
    void setDisplayName(String name);
    InetSocketAddress getAddress();
    void kickPlayer(String message);
    boolean performCommand(String command);
    void chat(String message);
    void sendTitle(String title, String subtitle);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void resetTitle();
    void playSound(Location location, String sound, float volume, float pitch);
    void playSound(Location location, org.bukkit.Sound sound, float volume, float pitch);
    void setPlayerListFooter(String footer);

    Spigot spigot();

    /** Stand-in of Player.Spigot: BaseComponent messages (chat or action bar). */
    class Spigot {
        public void sendMessage(BaseComponent... components) { throw new UnsupportedOperationException(); }
        public void sendMessage(BaseComponent component) { sendMessage(new BaseComponent[] {component}); }
        public void sendMessage(ChatMessageType position, BaseComponent... components) { throw new UnsupportedOperationException(); }
    }
}
