/*
 * Keeps each player's channel, muted-channel list and spy flag in one YAML tree under
 * players.<uuid>.<field>, loaded from the file at construction when the file exists. Every setter
 * writes the whole tree back through save, and each getter and setter is synchronized on the
 * store, so calls from different threads do not interleave.
 */
package com.zendeno.pickguard.chat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * 플레이어별 채널/spy/음소거 상태. Bukkit의 YamlConfiguration으로 들고 있다가
 * 변경 때마다 파일에 저장한다.
 */
final class PlayerDataStore {

    private final File file;
    private final YamlConfiguration yaml;

    PlayerDataStore(File file) {
        this.file = file;
        // A missing file starts an empty tree; the file is created by the first save.
        this.yaml = file.isFile() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
    }

    synchronized ChatChannel getChannel(UUID uuid, ChatChannel fallback) {
        ChatChannel ch = ChatChannel.fromKey(yaml.getString(path(uuid, "channel")));
        return ch != null ? ch : fallback;
    }

    synchronized void setChannel(UUID uuid, ChatChannel channel) {
        yaml.set(path(uuid, "channel"), channel.key);
        save();
    }

    synchronized boolean isMuted(UUID uuid, ChatChannel channel) {
        return yaml.getStringList(path(uuid, "muted")).contains(channel.key);
    }

    synchronized void setMuted(UUID uuid, ChatChannel channel, boolean muted) {
        // Removing before adding keeps each channel key in the list at most once, and an emptied
        // list is stored as null so the key disappears from the file.
        List<String> list = new ArrayList<String>(yaml.getStringList(path(uuid, "muted")));
        list.remove(channel.key);
        if (muted) {
            list.add(channel.key);
        }
        yaml.set(path(uuid, "muted"), list.isEmpty() ? null : list);
        save();
    }

    synchronized boolean isSpy(UUID uuid) {
        return yaml.getBoolean(path(uuid, "spy"), false);
    }

    synchronized void setSpy(UUID uuid, boolean spy) {
        // false is stored as null, which removes the key; isSpy then falls back to its false
        // default.
        yaml.set(path(uuid, "spy"), spy ? Boolean.TRUE : null);
        save();
    }

    private static String path(UUID uuid, String field) {
        return "players." + uuid + "." + field;
    }

    private void save() {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            // Writes the entire tree, so a later successful save also persists changes from an
            // earlier failed one.
            yaml.save(file);
        } catch (IOException ignored) {
            // 저장 실패는 무시한다 (상태는 메모리에 남아 있음)
        }
    }
}
