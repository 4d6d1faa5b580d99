/*
 * Fixes the chat settings at construction time. For most settings a non-null value from the
 * heartbeat's ChatSettings wins, and otherwise the config.yml key with a built-in default is used.
 * localPrefix and spyFormat come only from config.yml. Per-channel formats and cooldowns live in
 * arrays indexed by ChatChannel ordinal and are read through getFormat and getCooldownMs.
 * getMessage still reads the live FileConfiguration at call time.
 */
package com.zendeno.pickguard.chat;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * config.yml 값을 파싱해서 들고 있는 스냅샷. heartbeat가 내려주는 값이 있으면
 * 그쪽이 우선하고, 없으면 config.yml 기본값을 쓴다.
 */
final class ChatConfig {

    final ChatChannel defaultChannel;
    final int localRadius;
    final boolean localEmptyNotice;
    final String localPrefix;
    final String globalPrefix;
    final String tradePrefix;
    final String spyFormat;

    /**
     * Three slots, one for each of LOCAL, GLOBAL and TRADE; their ordinals must stay within 0..2
     * for these arrays and the getters.
     */
    private final String[] formats = new String[3];
    private final long[] cooldownsMs = new long[3];
    private final FileConfiguration config;

    ChatConfig(FileConfiguration c, LinkProtocol.ChatSettings h) {
        this.config = c;

        // An unknown heartbeat key does not fall back to config.yml; fromKey returns null and the
        // channel becomes LOCAL directly.
        ChatChannel ch = ChatChannel.fromKey(h != null && h.defaultChannel != null
            ? h.defaultChannel : c.getString("default-channel", "local"));
        this.defaultChannel = ch != null ? ch : ChatChannel.LOCAL;
        // Floored at 1, so a configured radius of 0 or less becomes 1.
        this.localRadius = Math.max(1, h != null && h.localRadius != null
            ? h.localRadius : c.getInt("local.radius", 100));
        this.localEmptyNotice = h != null && h.localEmptyNotice != null
            ? h.localEmptyNotice : c.getBoolean("local.empty-notice", true);
        this.localPrefix = c.getString("prefix.local", "");
        this.globalPrefix = h != null && h.prefixGlobal != null ? h.prefixGlobal : c.getString("prefix.global", "!");
        this.tradePrefix = h != null && h.prefixTrade != null ? h.prefixTrade : c.getString("prefix.trade", "$");
        this.spyFormat = c.getString("spy-format", "&8[감시:지역 {world}] {player}: {message}");

        // Unlike the prefixes, a blank heartbeat format is ignored in favour of config.yml,
        // because pick treats an empty or whitespace-only string as absent.
        formats[ChatChannel.LOCAL.ordinal()] = pick(h != null && h.formats != null ? h.formats.local : null,
            c.getString("local.format", "&7[지역] &f{player}&7: &f{message}"));
        formats[ChatChannel.GLOBAL.ordinal()] = pick(h != null && h.formats != null ? h.formats.global : null,
            c.getString("global.format", "&6[전체] &f{player}&7: &f{message}"));
        formats[ChatChannel.TRADE.ordinal()] = pick(h != null && h.formats != null ? h.formats.trade : null,
            c.getString("trade.format", "&a[거래] &f{player}&7: &f{message}"));

        // Configured in seconds: 5 becomes 5000 ms, and negative values become 0.
        cooldownsMs[ChatChannel.LOCAL.ordinal()] = Math.max(0,
            h != null && h.cooldown != null && h.cooldown.local != null ? h.cooldown.local : c.getInt("local.cooldown", 0)) * 1000L;
        cooldownsMs[ChatChannel.GLOBAL.ordinal()] = Math.max(0,
            h != null && h.cooldown != null && h.cooldown.global != null ? h.cooldown.global : c.getInt("global.cooldown", 5)) * 1000L;
        cooldownsMs[ChatChannel.TRADE.ordinal()] = Math.max(0,
            h != null && h.cooldown != null && h.cooldown.trade != null ? h.cooldown.trade : c.getInt("trade.cooldown", 30)) * 1000L;
    }

    private static String pick(String a, String b) {
        return a == null || a.trim().isEmpty() ? b : a;
    }

    String getFormat(ChatChannel ch) { return formats[ch.ordinal()]; }
    long getCooldownMs(ChatChannel ch) { return cooldownsMs[ch.ordinal()]; }
    String getMessage(String key, String fallback) { return config.getString("messages." + key, fallback); }
}
