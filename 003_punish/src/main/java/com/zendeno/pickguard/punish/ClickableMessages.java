/*
 * Splits a chat message around a fixed marker and sends it with the marker made clickable, so that
 * clicking runs the given command and hovering shows it. sendConfirmMessage does the cheap checks
 * and then hands off to the nested sender, which is the only code here that touches the BungeeCord
 * chat classes. Any Throwable on that path sets a shared flag, and from then on every call returns
 * false without trying again.
 */
package com.zendeno.pickguard.punish;

import org.bukkit.entity.Player;

/**
 * Sends a message whose "§a[확인]" marker runs a command when clicked.
 * Returns false when the marker is missing or the BungeeCord chat API is unavailable.
 */
public final class ClickableMessages {

    /**
     * Set after the first failure and never cleared, so clickable sending stays off for the rest
     * of the class's life; volatile so every thread sees it.
     */
    private static volatile boolean disabled;

    public static boolean sendConfirmMessage(Player player, String message, String command) {
        // The contains check guarantees that buildAndSend finds the marker, so its indexOf never
        // returns -1 and the substrings cannot go out of range for that reason.
        if (disabled || player == null || message == null || !message.contains("§a[확인]")) {
            return false;
        }
        try {
            return ClickableSender.buildAndSend(player, message, command);
        } catch (Throwable throwable) {
            disabled = true;
            return false;
        }
    }

    /** Nested holder so missing BungeeCord chat classes fail only on this path. */
    static final class ClickableSender {

        static boolean buildAndSend(Player player, String message, String command) {
            String marker = "§a[확인]";
            // Only the first occurrence becomes clickable; a repeated marker stays as plain text
            // in after. For example, "A§a[확인]B" gives before "A" and after "B".
            int idx = message.indexOf(marker);
            String before = message.substring(0, idx);
            String after = message.substring(idx + marker.length());

            java.util.List<net.md_5.bungee.api.chat.BaseComponent> components = new java.util.ArrayList<
                    net.md_5.bungee.api.chat.BaseComponent>();
            // Empty halves are skipped, so no empty components are sent.
            if (!before.isEmpty()) {
                components.addAll(java.util.Arrays.asList(
                        net.md_5.bungee.api.chat.TextComponent.fromLegacyText(before)));
            }
            net.md_5.bungee.api.chat.ClickEvent clickEvent = new net.md_5.bungee.api.chat.ClickEvent(
                    net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND, command);
            net.md_5.bungee.api.chat.HoverEvent hoverEvent = new net.md_5.bungee.api.chat.HoverEvent(
                    net.md_5.bungee.api.chat.HoverEvent.Action.SHOW_TEXT,
                    net.md_5.bungee.api.chat.TextComponent.fromLegacyText("§7" + command));
            // fromLegacyText may return several components for the marker, so each one gets the
            // same click and hover events.
            for (net.md_5.bungee.api.chat.BaseComponent component : net.md_5.bungee.api.chat.TextComponent
                    .fromLegacyText(marker)) {
                component.setClickEvent(clickEvent);
                component.setHoverEvent(hoverEvent);
                components.add(component);
            }
            if (!after.isEmpty()) {
                components.addAll(java.util.Arrays.asList(
                        net.md_5.bungee.api.chat.TextComponent.fromLegacyText(after)));
            }
            player.spigot().sendMessage(components.toArray(new net.md_5.bungee.api.chat.BaseComponent[0]));
            return true;
        }
    }
}
