package com.zendeno.pickguard;

import org.bukkit.entity.Player;

/**
 * Clickable, hoverable chat components via the Spigot chat-component API
 * ({@code Player.spigot().sendMessage(BaseComponent[])}).
 *
 * <p>Feature detection is total: every entry point returns false when the component API or
 * the {@code COPY_TO_CLIPBOARD} action is unavailable — callers then send their plain chat
 * line. Nothing throws at a caller.</p>
 */
final class Chat {

    /**
     * Volatile so a failure latched on one thread stops every other thread too. Nothing in this
     * class ever clears it.
     */
    private static volatile boolean disabled;   // latched after the first failure: stop retrying

    private Chat() {}

    /**
     * Send {@code legacyText} (chat-format codes already resolved) to {@code p} carrying a
     * COPY_TO_CLIPBOARD click of {@code copyValue} plus a SHOW_TEXT hover of
     * {@code hoverLegacy}. Returns false — sending nothing — when components or the
     * clipboard action are unavailable; the caller must then send its own plain message.
     */
    static boolean sendCopyable(Player p, String legacyText, String copyValue, String hoverLegacy) {
        if (disabled || p == null) return false;
        try {
            // Impl is loaded only on this first call. If the BungeeCord classes are missing, the
            // resulting linkage error is caught below as a Throwable.
            return Impl.send(p, legacyText, copyValue, hoverLegacy);
        } catch (Throwable t) { // API drift mid-call: degrade for the rest of the session
            disabled = true;
            return false;
        }
    }

    /** Isolated so the BungeeCord-typed signatures only bind when the classes exist. */
    private static final class Impl {
        /**
         * Resolved once when Impl initialises. A null here makes every later send return false.
         */
        private static final net.md_5.bungee.api.chat.ClickEvent.Action COPY = find();

        private static net.md_5.bungee.api.chat.ClickEvent.Action find() {
            try {
                return net.md_5.bungee.api.chat.ClickEvent.Action.valueOf("COPY_TO_CLIPBOARD");
            } catch (Throwable t) {
                return null;   // BungeeCord chat API too old, or the enum constant absent
            }
        }

        static boolean send(Player p, String legacyText, String copyValue, String hoverLegacy) {
            // Also latches disabled, so later calls return before reaching Impl.
            if (COPY == null) { disabled = true; return false; }

            net.md_5.bungee.api.chat.BaseComponent[] parts =
                    net.md_5.bungee.api.chat.TextComponent.fromLegacyText(legacyText);
            net.md_5.bungee.api.chat.ClickEvent click =
                    new net.md_5.bungee.api.chat.ClickEvent(COPY, copyValue);
            // A null hoverLegacy sends the click action without any hover.
            net.md_5.bungee.api.chat.HoverEvent hover = (hoverLegacy == null) ? null
                    : new net.md_5.bungee.api.chat.HoverEvent(
                            net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                            net.md_5.bungee.api.chat.TextComponent.fromLegacyText(hoverLegacy));

            // Stamp every part: a message can arrive as several components.
            for (net.md_5.bungee.api.chat.BaseComponent b : parts) {
                b.setClickEvent(click);
                if (hover != null) b.setHoverEvent(hover);
            }
            p.spigot().sendMessage(parts);
            return true;
        }
    }
}
