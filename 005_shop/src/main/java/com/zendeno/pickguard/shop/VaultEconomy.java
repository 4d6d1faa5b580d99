/*
 * Reaches an economy service through reflection, so the class compiles without the Vault API.
 * hook() loads the Economy class, asks the Bukkit ServicesManager for its registered provider,
 * caches four Method handles and only then stores the provider. Every other method reads provider
 * once into a local and falls back to 0, false or a locally formatted number when it is null.
 * Invocation failures fall back the same way. hook() can be called again at any time, and it
 * clears the provider when none is found.
 */
package com.zendeno.pickguard.shop;

import java.lang.reflect.Method;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Vault 경제 연결 — Vault API 없이 컴파일되도록 ServicesManager 의 Economy 서비스를 리플렉션으로 부른다.
 * 경제 플러그인이 늦게 켜질 수 있어서 {@link #hook()} 은 여러 번 불러도 된다.
 */
final class VaultEconomy {

    /**
     * This field is written last in a successful hook(), after the four Method fields, so readers
     * that see a non-null provider also see its methods; null means no economy.
     */
    private volatile Object provider;
    private volatile Method getBalance;
    private volatile Method withdrawPlayer;
    private volatile Method depositPlayer;
    private volatile Method formatMethod;

    /** Economy 서비스를 (다시) 찾는다. 찾았으면 true. */
    boolean hook() {
        try {
            Class<?> economyClass = Class.forName("net.milkbowl.vault.economy.Economy", true,
                    VaultEconomy.class.getClassLoader());
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(economyClass);
            Object found = registration == null ? null : registration.getProvider();
            // With no registration or a null provider, the cached provider is cleared so later
            // calls fall back, while the old Method fields stay as they were.
            if (found == null) {
                provider = null;
                return false;
            }
            // A missing method throws NoSuchMethodException, which the generic catch turns into a
            // null provider.
            getBalance = economyClass.getMethod("getBalance", OfflinePlayer.class);
            withdrawPlayer = economyClass.getMethod("withdrawPlayer", OfflinePlayer.class, double.class);
            depositPlayer = economyClass.getMethod("depositPlayer", OfflinePlayer.class, double.class);
            formatMethod = economyClass.getMethod("format", double.class);
            provider = found;
            return true;
        } catch (ClassNotFoundException ignored) {
            // Vault 가 없음.
        } catch (LinkageError ignored) {
        } catch (Exception ignored) {
        }
        // This point is reached only from a caught throwable: the class is absent, linking fails,
        // or a lookup or call throws.
        provider = null;
        return false;
    }

    boolean isAvailable() {
        return provider != null;
    }

    /** 경제 플러그인의 돈 표기. 경제가 없으면 소수 둘째 자리 숫자. */
    String format(double amount) {
        Object p = provider;
        if (p != null) {
            try {
                Object text = formatMethod.invoke(p, amount);
                if (text != null) return String.valueOf(text);
            } catch (Exception ignored) {
            }
        }
        // This fallback applies when there is no provider, when format throws or when it returns
        // null; Locale.ROOT with grouping gives 1200 as "1,200.00".
        return String.format(Locale.ROOT, "%,.2f", amount);
    }

    double getBalance(OfflinePlayer player) {
        Object p = provider;
        if (p == null) return 0;
        try {
            // A failed invoke or a non-Number result throws and returns 0, the same value as when
            // no economy is hooked.
            return ((Number) getBalance.invoke(p, player)).doubleValue();
        } catch (Exception e) {
            return 0;
        }
    }

    boolean withdraw(OfflinePlayer player, double amount) {
        return transact(withdrawPlayer, player, amount);
    }

    boolean deposit(OfflinePlayer player, double amount) {
        return transact(depositPlayer, player, amount);
    }

    /** EconomyResponse.transactionSuccess() 가 true 일 때만 성공. */
    private boolean transact(Method method, OfflinePlayer player, double amount) {
        Object p = provider;
        if (p == null) return false;
        try {
            Object response = method.invoke(p, player, amount);
            if (response == null) return false;
            // transactionSuccess is looked up on the response's runtime class; any result other
            // than Boolean.TRUE, including null, counts as failure.
            Object ok = response.getClass().getMethod("transactionSuccess").invoke(response);
            return Boolean.TRUE.equals(ok);
        } catch (Exception e) {
            return false;
        }
    }
}
