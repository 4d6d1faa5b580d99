/*
 * Applies punishment records to players who are already online and relays announcement lines to
 * them. kickMatching and kickAllMatching run on the plugin's global scheduler. They look up each
 * online player in a BanCache by UUID, name, IP keys and operator flag at the server-adjusted
 * current time. They then queue the kick on that player's scheduler and report each match to an
 * optional callback. broadcastMessages truncates and filters the lines, logs them once, then
 * delivers them player by player; the static helpers turn runtime failures into empty or false
 * results.
 */
package com.zendeno.pickguard.punish;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Kicks online players that match punishments and relays announcement lines to online players.
 */
final class PunishBroadcaster {

    /**
     * Called once per kicked player with a punishment record and that player's UUID and name.
     */
    interface PunishCallback {
        void accept(PunishModel.BanRecord punishment, UUID uuid, String name);
    }

    private final PickGuardPunishPlugin plugin;

    PunishBroadcaster(PickGuardPunishPlugin plugin) {
        this.plugin = plugin;
    }

    void kickMatching(final PunishModel.BanRecord ban, final PunishCallback callback) {
        if (ban == null) {
            return;
        }
        plugin.runGlobal(new Runnable() {
            @Override
            public void run() {
                // A throwaway cache that holds only this one record, so the lookup can match
                // nothing else; it is given the shared cache's whitelist so both lookups see the
                // same whitelist.
                BanCache singleCache = new BanCache();
                singleCache.setWhitelist(plugin.getBanCache().getWhitelist());
                List<PunishModel.BanRecord> records = new ArrayList<PunishModel.BanRecord>(1);
                records.add(ban);
                singleCache.replaceAll(records, 0L);
                // The bot state converts the wall clock to server time; it is read once per pass
                // so every player is checked against the same instant.
                long now = plugin.getBotState().toServerMillis(System.currentTimeMillis());
                for (Player player : onlinePlayers()) {
                    BanCache.LookupResult lookup = singleCache.lookup(
                            player.getUniqueId().toString(), player.getName(),
                            ipKeysOf(player), isOperator(player), plugin.getUuidModeEnum(), now);
                    if (lookup.isMatched()) {
                        // The callback here gets the ban argument itself, whereas kickAllMatching
                        // passes the record that actually matched.
                        kickPlayer(player, plugin.formatBanMessage(lookup.match.ban, lookup.match.type));
                        if (callback != null) {
                            callback.accept(ban, player.getUniqueId(), player.getName());
                        }
                    }
                }
            }
        });
    }

    void kickAllMatching(final BanCache consolidated, final PunishCallback callback) {
        // A null or empty cache returns at once and schedules nothing.
        if (consolidated == null || consolidated.size() == 0) {
            return;
        }
        plugin.runGlobal(new Runnable() {
            @Override
            public void run() {
                long now = plugin.getBotState().toServerMillis(System.currentTimeMillis());
                for (Player player : onlinePlayers()) {
                    BanCache.LookupResult lookup = consolidated.lookup(
                            player.getUniqueId().toString(), player.getName(),
                            ipKeysOf(player), isOperator(player), plugin.getUuidModeEnum(), now);
                    if (lookup.isMatched()) {
                        kickPlayer(player, plugin.formatBanMessage(lookup.match.ban, lookup.match.type));
                        if (callback != null) {
                            callback.accept(lookup.match.ban, player.getUniqueId(), player.getName());
                        }
                    }
                }
            }
        });
    }

    void broadcastMessages(List<String> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        // The list is filled before any scheduling and not changed afterwards, so the queued
        // runnables read a fixed set of lines.
        final List<String> lines = new ArrayList<String>(messages.size());
        for (String message : messages) {
            // Each line is cut to at most 256 by ChatText.truncate; lines that come out empty are
            // dropped, and if none remain nothing is logged or sent.
            String safe = ChatText.truncate(message, 256);
            if (!safe.isEmpty()) {
                lines.add(safe);
            }
        }
        if (lines.isEmpty()) {
            return;
        }
        // Logged once, as a single sanitized line joined with " / ", rather than once per player.
        plugin.getLogger().info(ChatText.sanitize(joinWithSeparator(lines)));
        plugin.runGlobal(new Runnable() {
            @Override
            public void run() {
                for (final Player player : onlinePlayers()) {
                    // Each player's lines are sent on that player's scheduler; the isOnline check
                    // covers a player who leaves between the global pass and this task.
                    plugin.runForPlayer(player, new Runnable() {
                        @Override
                        public void run() {
                            if (!player.isOnline()) {
                                return;
                            }
                            for (String line : lines) {
                                player.sendMessage(line);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns an empty list when no IP key is set, when the address is unknown, or when deriving
     * the keys throws; the lookup then has no IP keys to match on.
     */
    List<String> ipKeysOf(Player player) {
        byte[] key = plugin.getIpKey();
        if (key == null) {
            return Collections.emptyList();
        }
        try {
            InetSocketAddress address = player.getAddress();
            if (address == null || address.getAddress() == null) {
                return Collections.emptyList();
            }
            return IpAddresses.hmacKeys(key, address.getAddress().getHostAddress());
        } catch (RuntimeException ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * The kick is deferred to the player's scheduler and skipped if the player has left by the
     * time it runs.
     */
    private void kickPlayer(final Player player, final String reason) {
        plugin.runForPlayer(player, new Runnable() {
            @Override
            public void run() {
                if (player.isOnline()) {
                    player.kickPlayer(reason);
                }
            }
        });
    }

    /**
     * Copies the online collection so iteration works on a fixed snapshot; a runtime failure
     * yields an empty list, so no player is processed.
     */
    static List<Player> onlinePlayers() {
        try {
            return new ArrayList<Player>(Bukkit.getOnlinePlayers());
        } catch (RuntimeException ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * A failing op check counts as not an operator.
     */
    static boolean isOperator(Player player) {
        try {
            return player.isOp();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * For example, ["a", "b"] gives "a / b"; an empty list gives "".
     */
    private static String joinWithSeparator(List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append(" / ");
            }
            builder.append(value);
        }
        return builder.toString();
    }
}
