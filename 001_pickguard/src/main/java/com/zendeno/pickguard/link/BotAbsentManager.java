/*
 * Keeps the current bot-absent state in memory and mirrors it to bot-absent.json, keyed by the
 * link token. restore is the startup entry and sets the token, applyHeartbeat then confirms,
 * updates or clears the state on each heartbeat, and onTokenChanged or clearBlock drop it. The
 * state is an immutable BotAbsentState swapped whole through a volatile field, so readers copy it
 * once to see one consistent value. kickPlayer, kickByUuid and report read that copy to refuse
 * joins, remove players and print status lines.
 */
package com.zendeno.pickguard.link;

import com.google.gson.Gson;
import com.zendeno.pickguard.PickGuardPlugin;

import java.io.File;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * 디스코드 서버에 픽가드 봇이 없는 상태(봇 부재)를 heartbeat 응답에서 받아 관리한다.
 *
 * <p>봇 부재 동안 인증 대기 모드와 디스코드 연동은 쉬고, 대시보드가 blockJoins 를 보내면 초대 링크와 함께 접속을 막는다.
 * 상태는 토큰별로 bot-absent.json 에 남겨 재시작 뒤에도 같은 토큰이면 되살린다.</p>
 */
final class BotAbsentManager {

    private final PickGuardPlugin plugin;
    private final Logger logger;
    private final File file;
    private final Gson gson = new Gson();

    /**
     * Starts as NONE and is only ever replaced, never changed in place; NONE is inactive, so
     * nothing is blocked until restore or a heartbeat sets an active state.
     */
    private volatile BotAbsentState state = BotAbsentState.NONE;
    /** 지금 상태가 속한 토큰. */
    private volatile String token;

    BotAbsentManager(PickGuardPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.file = new File(plugin.getDataFolder(), "bot-absent.json");
    }

    BotAbsentState getState() {
        return state;
    }

    /** 시작 때: 이 토큰의 봇 부재 기록이 있으면 (아직 확인 전 상태로) 되살리고, 다른 토큰의 기록은 지운다. */
    void restore(String token, boolean active) {
        // Set before the file is read so a later save writes this token even when no record
        // exists.
        this.token = token;
        Record record = read();
        if (record == null) {
            return;
        }
        // A record from another token, or any record when the link isn't active or has no token,
        // is discarded: state becomes NONE and the file is deleted.
        if (!active || token == null || !token.equals(record.token)) {
            clearBlock();
            return;
        }
        // Confirmed is false because only a heartbeat in this run confirms the state; blocking,
        // invite, message and start time come back from the file.
        state = new BotAbsentState(true, false, record.blockJoins, record.inviteUrl, record.message, record.since);
        logger.warning("지난번에 디스코드 서버에 픽가드 봇이 없었어요 — 다시 확인할 때까지 인증 대기 · 디스코드 연동을 쉬어요.");
    }

    /** 토큰이 바뀌었으면 이전 토큰의 봇 부재 상태를 버린다. */
    void onTokenChanged(String token) {
        // Null-safe comparison: null against null, or equal strings, keep the current state.
        if (token == null ? this.token == null : token.equals(this.token)) {
            return;
        }
        this.token = token;
        clearBlock();
    }

    void clearBlock() {
        state = BotAbsentState.NONE;
        // A failed delete only logs; memory is already NONE, but the old file stays for the next
        // read.
        if (file.exists() && !file.delete()) {
            logger.warning("bot-absent.json 을 지우지 못했어요");
        }
    }

    /** heartbeat 응답의 botAbsent, inviteUrl, blockJoins 를 반영한다. */
    void applyHeartbeat(LinkModels.HeartbeatResponse result, String token) {
        // Stored first because save writes this field into the record.
        this.token = token;
        BotAbsentState before = state;
        // Null and false both mean the bot is present; the log and delete run only when the
        // previous state was active, so ordinary heartbeats do nothing.
        if (!Boolean.TRUE.equals(result.botAbsent)) {
            if (before.isActive()) {
                logger.info("디스코드 서버에 픽가드 봇이 돌아왔어요 — 인증 대기 · 디스코드 연동을 다시 해요.");
                clearBlock();
            }
            return;
        }
        String invite = TextUtils.sanitizeLine(result.inviteUrl);
        invite = invite.startsWith("https://") || invite.startsWith("http://") ? invite : null;
        boolean block = Boolean.TRUE.equals(result.blockJoins);
        // The rejection message carries over, and the start time is kept while the absence
        // continues, so repeated heartbeats don't reset it; a new absence starts at the current
        // time.
        BotAbsentState next = new BotAbsentState(true, true, block, invite, before.getLastMessage(),
                before.isActive() ? before.getSince() : System.currentTimeMillis());
        state = next;
        // Warns on a new absence or when blocking flips; a state restored from file is already
        // active, so a matching heartbeat after restart adds no second warning.
        if (!before.isActive() || before.isBlockingJoins() != next.isBlockingJoins()) {
            logger.warning("디스코드 서버에 픽가드 봇이 없어요 — 봇을 다시 초대할 때까지 인증 대기 · 디스코드 연동을 쉬어요"
                    + (block ? " (그동안 접속도 막아요)" : "") + (invite != null ? ". 봇 다시 초대하기: " + invite : ""));
        }
        // Saved on every absent heartbeat, recording the current token and invite.
        save(next);
    }

    /** 접속 기록 응답이 추방을 요구하면 그 플레이어를 내보낸다. */
    void kickByUuid(String uuid, String message) {
        String canonical = TextUtils.formatUuid(uuid);
        // Nothing happens when TextUtils.formatUuid gives null for the input.
        if (canonical == null) {
            return;
        }
        // Built now from the state at call time, so the task only looks up and kicks.
        final String text = buildKickMessage(message);
        final UUID target = UUID.fromString(canonical);
        Runnable kick = new Runnable() {
            @Override
            public void run() {
                // Looked up again inside the task because the player may have left before it runs.
                Player player = Bukkit.getPlayer(target);
                if (player != null && player.isOnline()) {
                    player.kickPlayer(text);
                }
            }
        };
        try {
            Player player = Bukkit.getPlayer(target);
            // When Reflect.isRegionized() is true the kick goes through Reflect.runTask with the
            // player and is skipped if none was found; otherwise it runs now on the main thread or
            // goes to the Bukkit scheduler, which runs it there.
            if (Reflect.isRegionized()) {
                if (player != null) Reflect.runTask(player, plugin, kick, null);
            } else if (Bukkit.isPrimaryThread()) {
                kick.run();
            } else {
                Bukkit.getScheduler().runTask(plugin, kick);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /** 대시보드가 준 새 거절 문구를 기억한다. */
    void onMessageChanged(String message) {
        // The message is stored even while inactive, and applyHeartbeat carries it into the next
        // absent state; the file is written only when active.
        BotAbsentState next = state.withLastMessage(message);
        state = next;
        if (next.isActive()) {
            save(next);
        }
    }

    /** 거절 문구(없으면 기본 문구)와 봇 초대 링크로 추방 메시지를 만든다. */
    String buildKickMessage(String message) {
        Messages msgs = plugin.getMessages();
        // A blank message falls back to the default text key.
        String detail = TextUtils.isBlank(message) ? msgs.formatKey("kick-bot-absent-default")
                : TextUtils.sanitizeText(message);
        String text = msgs.formatKey("kick-bot-absent", "message", Messages.raw(detail));
        String invite = state.getInviteUrl();
        return invite == null ? text : text + "\n" + msgs.formatKey("kick-bot-absent-invite", "invite", invite);
    }

    /** 접속을 막는 중이면 막 들어온 플레이어를 내보낸다. */
    void kickPlayer(Player player) {
        // One read of the volatile field so the check and the message use the same state.
        BotAbsentState current = state;
        if (current.isBlockingJoins()) {
            player.kickPlayer(buildKickMessage(current.getLastMessage()));
        }
    }

    /** 상태 화면의 봇 부재 줄. */
    void report(CommandSender sender, Messages lang, TimeFormatter format, long now) {
        BotAbsentState current = state;
        if (!current.isActive()) {
            return;
        }
        sender.sendMessage(lang.formatKey("status-bot-absent",
                "time", Messages.raw(format.describeAgo(current.getSince(), now))));
        if (current.getInviteUrl() != null) {
            sender.sendMessage(lang.formatKey("status-bot-invite", "invite", current.getInviteUrl()));
        }
        sender.sendMessage(lang.formatKey("status-bot-block", "state", lang.stateLabel(current.isBlockingJoins())));
    }

    private Record read() {
        // A missing file means no record, so restore leaves the state as it was.
        if (!file.exists()) {
            return null;
        }
        try {
            return gson.fromJson(FileIO.readDecoded(file).text, Record.class);
        } catch (Exception e) {
            logger.warning("bot-absent.json 을 읽지 못했어요 (" + e.getClass().getSimpleName() + ")");
            return null;
        }
    }

    private void save(BotAbsentState current) {
        Record record = new Record();
        // The token comes from the field, whatever restore, onTokenChanged or applyHeartbeat last
        // set.
        record.token = token;
        record.inviteUrl = current.getInviteUrl();
        record.blockJoins = current.isBlockingJoins();
        record.message = current.getLastMessage();
        record.since = current.getSince();
        try {
            FileIO.writeAtomic(file, gson.toJson(record), FileIO.UTF8);
        } catch (Exception e) {
            logger.warning("bot-absent.json 을 저장하지 못했어요 (" + e.getClass().getSimpleName() + ")");
        }
    }

    /** bot-absent.json 의 내용. */
    static final class Record {
        /**
         * Gson fills these by field name; a key missing from the JSON leaves false or 0.
         */
        String token;
        String inviteUrl;
        boolean blockJoins;
        String message;
        long since;
    }
}
