/*
 * Keeps balances in memory by player UUID, where unknown players read as zero and name lookups go
 * through the host's offline players.
 */
package standin.server;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.OfflinePlayer;

/** Stand-in of a Vault economy plug-in: balances in memory by player UUID (set with the console word {@code money}). */
public class StandinEconomy implements Economy {
    private final Host host;
    final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    StandinEconomy(Host host) { this.host = host; }

    @Override public boolean isEnabled() { return true; }
    @Override public String getName() { return "StandinEconomy"; }
    @Override public int fractionalDigits() { return 2; }
    @Override public String format(double amount) { return String.format(Locale.ROOT, "%,.2f", amount); }
    @Override public String currencyNamePlural() { return "coins"; }
    @Override public String currencyNameSingular() { return "coin"; }
    @Override public boolean hasAccount(OfflinePlayer player) { return true; }
    @Override public boolean createPlayerAccount(OfflinePlayer player) { return balances.putIfAbsent(player.getUniqueId(), 0.0) == null; }
    @Override public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }
    @Override public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot withdraw negative funds");
        if (balance < amount) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
        balances.put(player.getUniqueId(), balance - amount);
        return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot deposit negative funds");
        balances.put(player.getUniqueId(), balance + amount);
        return new EconomyResponse(amount, balance + amount, ResponseType.SUCCESS, null);
    }

    @Override public double getBalance(String playerName) { return getBalance(host.getOfflinePlayer(playerName)); }
    @Override public boolean has(String playerName, double amount) { return has(host.getOfflinePlayer(playerName), amount); }
    @Override public EconomyResponse withdrawPlayer(String playerName, double amount) { return withdrawPlayer(host.getOfflinePlayer(playerName), amount); }
    @Override public EconomyResponse depositPlayer(String playerName, double amount) { return depositPlayer(host.getOfflinePlayer(playerName), amount); }
}
