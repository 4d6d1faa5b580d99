package com.zendeno.pickguard.shop;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** 상점 창 공용 — 효과음, 창 제목, lore 줄, 아래 줄 채우기. */
final class ShopMenus {

    /** 상점 효과음. */
    enum ShopSound {
        OPEN("block.chest.open"),
        PAGE("ui.button.click"),
        FAIL("entity.villager.no"),
        BUY("entity.experience_orb.pickup"),
        SELL("entity.player.levelup");

        /** 마인크래프트 소리 키 — 서버 버전마다 다른 Sound 상수 대신 키로 부른다. */
        final String soundKey;

        ShopSound(String soundKey) {
            this.soundKey = soundKey;
        }
    }

    /** 창 제목 최대 길이 (예전 서버는 32자를 넘으면 창을 만들지 못한다). */
    private static final int MAX_TITLE = 32;

    /** 소리를 내지 못해도 상점 동작은 계속한다. */
    static void playSound(PickGuardShopPlugin plugin, Player player, ShopSound sound) {
        try {
            player.playSound(player.getLocation(), sound.soundKey, 0.7f, 1.0f);
        } catch (Throwable e) {
            plugin.getLogger().fine("효과음 " + sound.soundKey + " 을 낼 수 없어요: " + e);
        }
    }

    /** &색 코드를 바꾸고 32자로 자른다 — 끝에 홀로 남은 § 는 뺀다. */
    static String trimTitle(String raw) {
        String title = ChatColor.translateAlternateColorCodes('&', raw);
        if (title.length() <= MAX_TITLE) return title;
        title = title.substring(0, MAX_TITLE);
        if (title.endsWith("\u00A7")) title = title.substring(0, MAX_TITLE - 1);
        return title;
    }

    static List<String> colorLines(String... lines) {
        List<String> out = new ArrayList<String>();
        for (String line : lines) out.add(ChatColor.translateAlternateColorCodes('&', line));
        return out;
    }

    /** 아래 조작 줄의 빈 칸을 유리판으로 채운다. */
    static void fillRow(Inventory inv, int firstSlot) {
        ItemStack pane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(" ");
            pane.setItemMeta(meta);
        }
        for (int slot = firstSlot; slot < firstSlot + 9 && slot < inv.getSize(); slot++) {
            ItemStack current = inv.getItem(slot);
            if (current == null || current.getType() == Material.AIR) inv.setItem(slot, pane.clone());
        }
    }
}
