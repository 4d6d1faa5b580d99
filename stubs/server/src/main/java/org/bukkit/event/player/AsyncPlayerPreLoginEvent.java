package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;
import org.bukkit.event.Event;

/** Stand-in of Bukkit's AsyncPlayerPreLoginEvent (fired off the main thread). */
public class AsyncPlayerPreLoginEvent extends Event {
    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }

    private final String name;
    private final InetAddress address;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private String message = "";

    public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uniqueId) {
        super(true);
        this.name = name; this.address = address; this.uniqueId = uniqueId;
    }

    public Result getLoginResult() { return result; }
    public void setLoginResult(Result result) { this.result = result; }
    public String getKickMessage() { return message; }
    public void setKickMessage(String message) { this.message = message; }
    public void allow() { result = Result.ALLOWED; message = ""; }
    public void disallow(Result result, String message) { this.result = result; this.message = message; }
    public String getName() { return name; }
    public InetAddress getAddress() { return address; }
    public UUID getUniqueId() { return uniqueId; }
}
