package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** Stand-in of Vault's Economy: the common player-account members. */
public interface Economy {
    /**
     * Vault's Economy also declares bank and per-world methods, which this stub leaves out.
     */
    boolean isEnabled();
    String getName();
    int fractionalDigits();
    String format(double amount);
    String currencyNamePlural();
    String currencyNameSingular();
    boolean hasAccount(OfflinePlayer player);
    boolean createPlayerAccount(OfflinePlayer player);
    double getBalance(OfflinePlayer player);
    boolean has(OfflinePlayer player, double amount);
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
    @Deprecated double getBalance(String playerName);
    @Deprecated boolean has(String playerName, double amount);
    @Deprecated EconomyResponse withdrawPlayer(String playerName, double amount);
    @Deprecated EconomyResponse depositPlayer(String playerName, double amount);
}
