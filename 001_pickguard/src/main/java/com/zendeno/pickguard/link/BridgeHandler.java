package com.zendeno.pickguard.link;

import com.zendeno.pickguard.PickGuardPlugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

final class BridgeHandler {
    private final PickGuardPlugin plugin;
    private final Logger logger;
    private long lastWarnTime;
    private int skippedCommands;

    BridgeHandler(PickGuardPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
    }

    // 역할: 받은 아이템 목록을 복사해 전역 컨텍스트에서 하나씩 처리한다.
    void handleItems(List<LinkJson.InboxItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        // The list is copied because the loop may run later on another thread, after the caller
        // has changed its list.
        final List<LinkJson.InboxItem> copy = new ArrayList<LinkJson.InboxItem>(items);
        runSafely(new Runnable() {
            @Override
            public void run() {
                for (LinkJson.InboxItem item : copy) {
                    // Each item is isolated, so one failure doesn't stop the rest. LinkageError
                    // covers server APIs that are absent on this version.
                    try {
                        dispatch(item);
                    } catch (RuntimeException ex) {
                        logger.log(Level.WARNING, "디스코드 연동 아이템을 처리하지 못했어요 ("
                            + BridgeText.itemType(item) + ")", ex);
                    } catch (LinkageError ex) {
                        logger.log(Level.WARNING, "디스코드 연동 아이템을 처리하지 못했어요 (이 서버 버전에서 지원하지 않는 기능)", ex);
                    }
                }
            }
        });
    }

    // 역할: 아이템 한 개를 종류에 맞게 처리한다(전역 태스크 컨텍스트에서 호출).
    private void dispatch(LinkJson.InboxItem item) {
        String type = BridgeText.itemType(item);
        if (type == null) {
            debugLog("모르는 아이템 종류: " + (item == null ? "null" : item.type));
            return;
        }
        if ("chat".equals(type)) {
            handleChat(item);
        } else if ("ban".equals(type)) {
            handleBan(item);
        } else if ("unban".equals(type)) {
            handleUnban(item);
        } else if ("kick".equals(type)) {
            handleKick(item);
        } else if ("cmd".equals(type)) {
            handleCommand(item);
        }
    }

    // 역할: 디스코드 채팅을 접속 중인 모든 플레이어에게 보내고 콘솔에도 남긴다.
    private void handleChat(LinkJson.InboxItem item) {
        String text = BridgeText.sanitize(item.text, 256);
        if (text == null) {
            return; // 내용이 비면 표시할 게 없다
        }
        Messages messages = plugin.getMessages();
        String author = BridgeText.sanitize(item.author, 32);
        if (author == null) {
            // The default author is translated and then stripped, so it carries no color codes
            // into the line.
            author = TextUtils.stripColorCodes(
                TextUtils.translateColorCodes(messages.lookup("bridge-author-default")));
        }
        String line = messages.formatKey("bridge-chat", "author", author, "text", text);
        // 한 플레이어에게 보내다 실패해도 나머지에게는 계속 보낸다.
        for (Player player : Bukkit.getOnlinePlayers()) {
            try {
                player.sendMessage(line);
            } catch (RuntimeException ignored) {
            }
        }
        // 색 코드를 벗겨서 콘솔에 남긴다.
        logger.info(TextUtils.stripColorCodes(line));
    }

    // 역할: 디스코드 차단을 이 서버의 이름 차단 목록에 넣고, 접속 중이면 내보낸다.
    private void handleBan(LinkJson.InboxItem item) {
        UUID uuid = parseUuid(item.uuid);
        String name = lookupName(uuid);
        if (name == null) {
            name = BridgeText.validNameOrNull(item.name);
        }
        if (name == null) {
            logger.warning("디스코드 차단 연동: 마크 닉네임을 알 수 없어서 차단하지 못했어요 (uuid "
                + (uuid == null ? "?" : uuid) + ")");
            return;
        }
        Messages messages = plugin.getMessages();
        String reason = BridgeText.orDefault(item.reason, defaultReason(messages));
        // A null expiry makes the ban permanent, and the source is recorded as "PickGuard".
        getBanList().addBan(name, reason, (Date) null, "PickGuard");
        logger.info("디스코드 차단 연동: " + name + " 님을 이 서버에서 차단했어요 (" + reason + ")");
        Player player = findOnlinePlayer(uuid, name);
        if (player != null) {
            // The ban entry is already written before the kick is queued on the player's context.
            kickOnMainThread(player, messages.formatKey("bridge-ban-kick", "reason", reason));
        }
    }

    // 역할: 디스코드에서 풀린 차단을 마크 서버 ban 목록에서도 해제한다.
    private void handleUnban(LinkJson.InboxItem item) {
        UUID uuid = parseUuid(item.uuid);
        String name = lookupName(uuid);
        String fallback = BridgeText.validNameOrNull(item.name);
        if (name == null && fallback == null) {
            logger.warning("디스코드 차단 해제 연동: 마크 닉네임을 알 수 없어서 해제하지 못했어요 (uuid "
                + (uuid == null ? "?" : uuid) + ")");
            return;
        }
        BanList list = getBanList();
        if (name != null) {
            // Both the UUID-resolved name and the supplied name are pardoned when they differ
            // (ignoring case), so an entry under either name is removed.
            list.pardon(name);
        }
        if (fallback != null && (name == null || !fallback.equalsIgnoreCase(name))) {
            list.pardon(fallback);
        }
        logger.info("디스코드 차단 해제 연동: " + (name != null ? name : fallback)
            + " 님의 차단을 풀었어요");
    }

    // 역할: 디스코드에서 보낸 추방을 접속 중인 대상에게 실행한다.
    private void handleKick(LinkJson.InboxItem item) {
        UUID uuid = parseUuid(item.uuid);
        String name = BridgeText.validNameOrNull(item.name);
        Player player = findOnlinePlayer(uuid, name);
        if (player == null) {
            debugLog("추방 연동: 접속 중이 아니에요 (" + item.name + ")");
            return;
        }
        Messages messages = plugin.getMessages();
        String reason = BridgeText.orDefault(item.reason, defaultReason(messages));
        logger.info("디스코드 처벌 연동: " + player.getName() + " 님을 내보내요 (" + reason + ")");
        kickOnMainThread(player, messages.formatKey("bridge-kick", "reason", reason));
    }

    // 역할: 차단 처리에 쓸 Bukkit 이름 차단 목록 핸들을 가져온다.
    private static BanList getBanList() {
        return Bukkit.getBanList(BanList.Type.NAME);
    }

    // 역할: 차단 사유가 없을 때 사용할 기본 문장을 현재 메시지 설정에서 만든다.
    private static String defaultReason(Messages messages) {
        return TextUtils.stripColorCodes(
            TextUtils.translateColorCodes(messages.lookup("bridge-reason-default")));
    }

    // 역할: 추방이 플레이어 컨텍스트에서 실행되게 한다.
    private void kickOnMainThread(final Player player, final String reason) {
        runForPlayer(player, new Runnable() {
            @Override
            public void run() {
                // The kick may run later, so the player's online state is checked again.
                if (player.isOnline()) {
                    player.kickPlayer(reason);
                }
            }
        });
    }

    // 역할: UUID 우선으로 접속 중 플레이어를 찾되, 이름으로만 들어온 경우도 안전하게 매칭한다.
    private static Player findOnlinePlayer(UUID uuid, String name) {
        Player found = null;
        if (uuid != null) {
            try {
                found = Bukkit.getPlayer(uuid);
            } catch (RuntimeException ignored) {
                // 조회 실패는 찾지 못한 것으로 본다.
            }
        }
        if (found == null && name != null) {
            try {
                found = Bukkit.getPlayerExact(name);
            } catch (RuntimeException ignored) {
            }
            // When a UUID is given, a name match for a different UUID is rejected.
            if (found != null && uuid != null && !uuid.equals(found.getUniqueId())) {
                found = null; // 같은 이름인데 다른 계정이면 엉뚱한 사람을 내보내지 않는다
            }
        }
        return (found != null && found.isOnline()) ? found : null;
    }

    // 역할: UUID로 마크 닉네임을 찾는다(접속 중 플레이어 → 오프라인 플레이어 순).
    private static String lookupName(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        try {
            Player online = Bukkit.getPlayer(uuid);
            if (online != null) {
                return BridgeText.validNameOrNull(online.getName());
            }
            OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
            // validNameOrNull turns a missing or malformed name into null.
            return offline == null ? null : BridgeText.validNameOrNull(offline.getName());
        } catch (RuntimeException ignored) {
            return null; // 이름 조회에 실패하면 null
        }
    }

    // 역할: 외부 문자열을 UUID로 안전하게 바꾼다. 잘못된 식별자면 null.
    private static UUID parseUuid(String raw) {
        String formatted = TextUtils.formatUuid(raw);
        if (formatted == null) {
            return null;
        }
        try {
            return UUID.fromString(formatted);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    // 역할: 원격 명령을 검사하고, 설정에서 허용된 경우에만 콘솔로 실행한다.
    private void handleCommand(LinkJson.InboxItem item) {
        String command = BridgeText.sanitizeCommand(item.command);
        if (command == null) {
            logger.warning("디스코드 역할 연동: 명령 모양이 잘못돼서 실행하지 않았어요"
                + " (줄바꿈 · 너무 긺 · 빈 명령)");
            return;
        }
        // The setting is read per command, so a reload applies to the next item.
        if (!plugin.getSettings().allowRemoteCommands) {
            // 거부 로그는 1분에 한 번만 남기고, 그동안 건너뛴 개수를 함께 적는다
            long now = System.currentTimeMillis();
            // lastWarnTime and skippedCommands are changed only inside tasks run through runSafely
            // from handleItems.
            skippedCommands++;
            // lastWarnTime starts at 0, so the first refusal always logs. The count includes the
            // command shown in the log.
            if (now - lastWarnTime >= 60_000L) {
                lastWarnTime = now;
                logger.warning("디스코드 역할 연동 명령을 실행하지 않았어요 ("
                    + skippedCommands + "개, 예: " + BridgeText.shortenForLog(command)
                    + "). 실행하려면 서버 주인이 config.yml 에 allow-remote-commands: true"
                    + " 를 넣고 /pickguard reload 해 주세요.");
                skippedCommands = 0;
            }
            return;
        }
        logger.info("디스코드 역할 연동 명령 실행: " + BridgeText.shortenForLog(command));
        // A false return means the server did not recognise the command.
        if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)) {
            logger.warning("디스코드 역할 연동 명령을 서버가 모른다고 했어요: "
                + BridgeText.shortenForLog(command));
        }
    }

    // 역할: 작업 중 오류를 잡아 경고 로그로 남기도록 감싼다.
    private Runnable wrapSafely(final Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable ex) {
                    logger.log(Level.WARNING, "디스코드 연동 작업 중 오류", ex);
                }
            }
        };
    }

    // 역할: 전역 컨텍스트 작업을 실행한다. Folia는 전역 스케줄러로, 그 밖에는 본 스레드면 바로·아니면 본 스레드 경유.
    void runSafely(Runnable task) {
        // Once the plugin is disabled, tasks are dropped without any log.
        if (!plugin.isEnabled()) {
            return;
        }
        final Runnable safe = wrapSafely(task);
        if (Reflect.isRegionized()) {
            if (!Reflect.runGlobal(Bukkit.getServer(), plugin, safe)) {
                logger.warning("Folia 전역 스케줄러에 작업을 넣지 못했어요 (디스코드 연동)");
            }
            return;
        }
        try {
            // On the primary thread the task runs synchronously before this returns. Otherwise it
            // waits for the next tick.
            if (Bukkit.isPrimaryThread()) {
                safe.run();
            } else {
                Bukkit.getScheduler().runTask(plugin, safe);
            }
        } catch (RuntimeException ignored) {
            // 스케줄 등록 실패는 무시한다
        }
    }

    // 역할: 플레이어 엔티티에 묶인 작업(추방 등)을 그 엔티티 컨텍스트에서 실행한다.
    void runForPlayer(Player player, Runnable task) {
        if (player == null || !plugin.isEnabled()) {
            return;
        }
        final Runnable safe = wrapSafely(task);
        if (Reflect.isRegionized()) {
            // The result of runTask is not checked here, unlike runGlobal in runSafely.
            Reflect.runTask(player, plugin, safe, null);
            return;
        }
        try {
            if (Bukkit.isPrimaryThread()) {
                safe.run();
            } else {
                Bukkit.getScheduler().runTask(plugin, safe);
            }
        } catch (RuntimeException ignored) {
            // 스케줄 등록 실패는 무시한다
        }
    }

    private void debugLog(String message) {
        PickGuardConfig current = plugin.getSettings();
        if (current != null && current.debug) {
            logger.info("[debug] " + message);
        }
    }
}
