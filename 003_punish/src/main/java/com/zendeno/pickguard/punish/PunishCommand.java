/*
 * Runs the OP-only punishment commands (ban, temp ban, unban, warn, unwarn, history), the
 * confirmation command, the admin command and their tab completion. onCommand checks the sender,
 * parsed arguments, bot state and cooldown on the calling thread, fills a PunishRequest and passes
 * process to plugin.runAsync; there handle resolves the target, applies the self and OP-target
 * checks and sends the matching API request. A pending confirmation is created either locally for
 * an OP target or from a confirm_required or ip_only API answer, and a later CONFIRM command
 * consumes it by sender id and code and replays its stored fields with confirmed set. The
 * cooldowns, the pending confirmations and the recent-target map are shared between command, async
 * and tab-completion calls, and pruneExpired clears their expired entries.
 */
package com.zendeno.pickguard.punish;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * 처벌 명령어와 관리자 명령어의 실행과 탭 완성을 담당한다.
 *
 * <p>파서가 인자를 ParsedPunishment 로 넘기면, 여기서 OP/쿨다운/2단계 확인(/처벌확인) 검문을 거쳐
 * 비동기로 PickGuard API 를 호출하고 결과를 출력한다. */
public final class PunishCommand implements CommandExecutor, TabCompleter {

    private final PickGuardPunishPlugin plugin;
    /**
     * Keyed by SenderPermissions.senderId, the same key used for pending confirmations, so one
     * sender shares a single cooldown across all punishment commands.
     */
    private final RateLimiter cooldowns = new RateLimiter();
    /**
     * Holds at most what createPending stored per sender id; consume and findCode look entries up
     * by that same id together with the current time.
     */
    private final PendingConfirmations pendingConfirms = new PendingConfirmations();

    /** 최근 처벌 대상 이름 → 기록 시각 — 탭 완성 "최근 처벌 대상" 후보용. 최대 100개, 30분이 지나면 지운다. */
    private final Map<String, Long> recentTargets = new LinkedHashMap<>();

    /**
     * The plugin supplies the API client, bot state, seen store, ban cache and schedulers used by
     * every other method here.
     */
    public PunishCommand(PickGuardPunishPlugin plugin) {
        this.plugin = plugin;
    }

    /** 만료된 쿨다운, 확인대기, 최근 처벌 대상을 비운다. */
    public void pruneExpired(long now) {
        // now is in epoch milliseconds, the same clock every other call in this class passes to
        // these stores.
        cooldowns.removeStale(now);
        pendingConfirms.purgeExpired(now);
        // Locked because rememberTarget runs from the async request path and getRecentTargets runs
        // during tab completion.
        synchronized (recentTargets) {
            for (Iterator<Map.Entry<String, Long>> it = recentTargets.entrySet().iterator(); it.hasNext(); ) {
                // 30 * 60_000 is 1,800,000 ms; an entry stored at t is kept while now - t is at
                // most that value and dropped once it is strictly larger.
                if (now - it.next().getValue() > 30 * 60_000L) it.remove();
            }
        }
    }

    // ---------- 명령 실행 ----------

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The action comes from the registered command name rather than the typed label, so every
        // alias maps to the same action; null means this executor does not own the command and
        // returning false lets Bukkit print its usage.
        PunishMessages.Action action = PunishMessages.Action.parse(command.getName());
        if (action == null) return false;
        // The admin check runs before parsing, so a non-admin never sees argument errors or usage
        // text.
        if (!SenderPermissions.isAdmin(sender)) {
            sender.sendMessage("§c이 명령은 OP 만 쓸 수 있어요.");
            return true;
        }
        PunishmentParser.ParsedPunishment parsed = PunishmentParser.parse(action, args);
        if (!parsed.isValid()) {
            // Only the three specific errors get a dedicated message; any other parse error falls
            // to the default branch and shows the usage lines built from the typed label.
            switch (parsed.error) {
                case BAD_NAME:
                    sender.sendMessage("§8[§6픽가드§8] §r§c닉네임을 알아보지 못했어요. 마크 닉네임이나 UUID 를 적어 주세요.");
                    break;
                case BAD_DURATION:
                    sender.sendMessage("§8[§6픽가드§8] §r§c기간을 알아보지 못했어요. §f30분§c, §f12시간§c, §f7일§c, §f2주§c 처럼 적어 주세요 (1분 ~ 365일).");
                    break;
                case BAD_REASON:
                    sender.sendMessage("§8[§6픽가드§8] §r§c사유를 적어 주세요 (200자까지).");
                    break;
                default:
                    for (String line : PunishMessages.usageLines(action, label)) sender.sendMessage(line);
                    break;
            }
            return true;
        }
        // The admin command returns before the bot-state and cooldown checks, so reload, sync and
        // the status report still work while the bot reports a problem.
        if (action == PunishMessages.Action.ADMIN) {
            handleAdminCommand(sender, parsed.subcommand);
            return true;
        }
        // A non-null user message means the bot state currently blocks punishments, and that
        // message is shown instead of running anything.
        String dead = plugin.getBotState().getUserMessage();
        if (dead != null) {
            // 서버 연결 실패는 전용 안내줄로 보내고, 그 외 안내는 그대로 보낸다.
            if (dead.equals("§8[§6픽가드§8] §r§c픽가드 서버에 연결할 수 없어요. 잠시 뒤 다시 해 주세요.")) {
                for (String line : PunishMessages.connectFailedLines()) sender.sendMessage(line);
            } else {
                sender.sendMessage(dead);
            }
            return true;
        }
        String cooldownKey = SenderPermissions.senderId(sender);
        // Any positive number of seconds left rejects the command; the CONFIRM command passes
        // through this check too, since it is handled below it.
        long cdLeft = cooldowns.secondsUntilAllowed(cooldownKey, System.currentTimeMillis());
        if (cdLeft > 0) {
            sender.sendMessage(PunishMessages.cooldownMessage(cdLeft));
            return true;
        }

        // Players are recorded by UUID string and name; any other sender becomes the console
        // actor, whose uuid the self-punish check treats as absent.
        PunishModel.Actor actor = sender instanceof Player
                ? PunishModel.Actor.ofPlayer(((Player) sender).getUniqueId().toString(), ((Player) sender).getName())
                : PunishModel.Actor.ofConsole();
        // The console flag is true for any non-Player sender and later picks plain-text
        // confirmation hints over clickable ones.
        PunishRequest req = new PunishRequest(sender, cooldownKey, actor, !(sender instanceof Player));

        if (action == PunishMessages.Action.CONFIRM) {
            PendingConfirmations.ConfirmResult result =
                    pendingConfirms.consume(cooldownKey, parsed.confirmCode, System.currentTimeMillis());
            if (result.status == PendingConfirmations.ConfirmStatus.EXPIRED) {
                sender.sendMessage("§8[§6픽가드§8] §r§c확인 시간이 지났어요. 명령을 처음부터 다시 입력해 주세요.");
                return true;
            }
            // Covers every status other than EXPIRED and MATCH, such as no pending entry or a
            // different code.
            if (result.status != PendingConfirmations.ConfirmStatus.MATCH) {
                sender.sendMessage("§8[§6픽가드§8] §r§c확인할 처벌이 없거나 코드가 달라요. 안내에 나온 코드를 그대로 적어 주세요.");
                return true;
            }
            PendingConfirmations.PendingConfirmation pending = result.pending;
            // 확인 대기에 저장해 둔 대상·처벌 내용으로 처벌을 마저 진행한다.
            req.action = pending.action;
            req.resolvedUuid = pending.targetUuid;
            req.resolvedName = pending.targetName;
            req.durationMs = pending.durationMs;
            req.durationMinutes = pending.durationMinutes;
            req.reason = pending.reason;
            req.confirmToken = pending.confirmToken;
            // confirmed makes handle skip the OP-target confirmation, so a confirmed OP punishment
            // is not asked for again.
            req.confirmed = true;
            // Called with the uuid only, so an online target gets its current addresses in
            // playerIps for the ban address hints.
            resolveOnlinePlayer(req, pending.targetUuid, null);
            // The API work runs through plugin.runAsync; onCommand returns at once and all replies
            // come later from process.
            plugin.runAsync(new Runnable() {
                @Override public void run() { process(req); }
            });
            return true;
        }

        req.action = action;
        req.label = PunishMessages.commandLabel(label, action);
        req.rawTarget = parsed.targetName;
        // targetUuid is set when the argument was a UUID; resolveOnlinePlayer and resolveTarget
        // use it ahead of the name.
        req.targetUuid = parsed.targetUuid;
        req.durationMs = parsed.durationMillis;
        req.durationMinutes = parsed.durationMinutes;
        req.reason = parsed.reason;
        req.warnNo = parsed.warnNumber;
        // Looks the target up by uuid when one was given, otherwise by case-insensitive name among
        // online players.
        resolveOnlinePlayer(req, parsed.targetUuid, parsed.targetName);
        plugin.runAsync(new Runnable() {
            @Override public void run() { process(req); }
        });
        return true;
    }

    /** 비동기 처리 + 동기화 예외 안내. 409/401 이나 재시도할 오류면 하트비트를 깨운다. */
    private void process(PunishRequest request) {
        // Only ApiException is turned into chat lines here; any other exception leaves this method
        // uncaught.
        try {
            handle(request);
        } catch (ApiException ex) {
            replyAll(request.sender, errorLines(ex));
            // The error is shown to the sender first. A 409, a 401 or a retryable failure then
            // also wakes the heartbeat.
            if (ex.status == 409 || ex.status == 401 || ex.isRetryable()) plugin.wakeHeartbeat();
        }
    }

    private void handle(PunishRequest request) throws ApiException {
        // resolvedUuid is only set beforehand on the confirm path; otherwise a target that cannot
        // be resolved stops here after resolveTarget has already replied.
        if (request.resolvedUuid == null && !resolveTarget(request)) return;
        // Every resolved target is recorded for tab completion, including history lookups and
        // requests that are later refused.
        rememberTarget(request.resolvedName);
        PunishMessages.Action action = request.action;
        if (action == PunishMessages.Action.WARNS) {
            showWarns(request);
            return;
        }
        // Only warn, ban and temp ban are blocked on oneself or gated for OP targets; unban,
        // unwarn and history are not.
        boolean punishesSelf = action == PunishMessages.Action.WARN
                || action == PunishMessages.Action.BAN
                || action == PunishMessages.Action.TEMPBAN;
        // The console actor has no uuid, so this check never applies to it; the comparison ignores
        // case because both sides are UUID strings.
        if (punishesSelf && request.actor.uuid != null && request.actor.uuid.equalsIgnoreCase(request.resolvedUuid)) {
            reply(request.sender, "§8[§6픽가드§8] §r§c자기 자신은 처벌할 수 없어요.");
            return;
        }
        // An OP target needs a local confirmation first: the pending entry has origin OP_TARGET,
        // no server token and a 60,000 ms lifetime.
        if (punishesSelf && !request.confirmed
                && PickGuardPunishPlugin.isOperator(ChatText.parseUuid(request.resolvedUuid))) {
            PendingConfirmations.PendingConfirmation pending = pendingConfirms.createPending(
                    request.senderId, PendingConfirmations.Origin.OP_TARGET, action, request.resolvedUuid,
                    request.resolvedName, request.durationMs, request.durationMinutes, request.reason, null,
                    60_000L, System.currentTimeMillis());
            sendWithConfirmHint(request, PunishMessages.opWarningLines(request.resolvedName, pending.confirmCode, request.console),
                    pending.confirmCode);
            return;
        }
        // WARNS already returned above, and any other action, such as CONFIRM or ADMIN, does
        // nothing here.
        switch (action) {
            case BAN:
            case TEMPBAN:
                applyBan(request);
                break;
            case UNBAN:
                applyUnban(request);
                break;
            case WARN:
                applyWarn(request);
                break;
            case UNWARN:
                applyUnwarn(request);
                break;
            default:
                break;
        }
    }

    /** 접속 중인 대상을 uuid 나 이름으로 찾아 uuid·이름·접속주소를 request 에 채운다. */
    private void resolveOnlinePlayer(PunishRequest request, String uuid, String name) {
        // found stays null when neither uuid nor name is given, and the method then leaves the
        // request unchanged.
        Player found = null;
        try {
            if (uuid != null) {
                // UUID.fromString throws IllegalArgumentException for a malformed string, which
                // the catch below turns into "not online".
                found = Bukkit.getPlayer(UUID.fromString(uuid));
            } else if (name != null) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.getName().equalsIgnoreCase(name)) { found = p; break; }
                }
            }
        } catch (RuntimeException ignored) {
            found = null;
        }
        // An offline or missing target leaves uuid and playerName null, so resolveTarget falls
        // back to the usercache and the API.
        if (found == null || !found.isOnline()) return;
        request.uuid = found.getUniqueId().toString();
        request.playerName = found.getName();
        // 접속 중이면 접속주소를 같이 보낼 힌트로 모아 둔다.
        request.playerIps = plugin.getPlayerIpKeys(found);
    }

    /** 대상을 uuid/이름으로 확정해 request 에 채운다. 확정하면 true.
     *  uuid 없이 이름만 있으면 usercache.json 을 먼저 보고, 없으면 API 로 조회한다. */
    private boolean resolveTarget(PunishRequest request) {
        // An online match from resolveOnlinePlayer wins and needs no lookup.
        if (request.uuid != null) {
            request.resolvedUuid = request.uuid;
            request.resolvedName = request.playerName;
            return true;
        }
        // usercache.json in the world container is read only for name targets; a UUID target
        // always goes to the API.
        if (request.targetUuid == null) {
            File cache = new File(Bukkit.getWorldContainer(), "usercache.json");
            ProfileLookup.Profile cached = ProfileLookup.findProfileInFile(cache, request.rawTarget);
            if (cached != null) {
                request.resolvedUuid = cached.uuid;
                request.resolvedName = cached.name;
                return true;
            }
        }
        // The second argument tells the API whether the first is a UUID (true) or a name (false).
        PunishModel.ResolveResponse res = plugin.getApiClient().resolvePlayer(
                request.targetUuid != null ? request.targetUuid : request.rawTarget, request.targetUuid != null);
        // A success still counts only if the returned uuid normalizes to a value; otherwise the
        // not_found path below runs.
        if (res != null && res.isOk() && ChatText.normalizeUuid(res.uuid) != null) {
            request.resolvedUuid = ChatText.normalizeUuid(res.uuid);
            // A blank name from the API falls back to the typed target; a returned name is cut to
            // 32 characters.
            request.resolvedName = ChatText.isBlank(res.name) ? request.rawTarget : ChatText.truncate(res.name, 32);
            return true;
        }
        // The code defaults to not_found when there is no response, when it carries no code, or
        // when it was ok but had no usable uuid.
        String code = res != null && !res.isOk() && res.code != null ? res.code : "not_found";
        // Targets starting with '.' or '*' that are not found get the unseen-account message
        // instead of the generic error.
        boolean bedrockArg = request.rawTarget.startsWith(".") || request.rawTarget.startsWith("*");
        if ("not_found".equals(code) && bedrockArg) {
            reply(request.sender, PunishMessages.unseenAccountMessage(request.rawTarget));
        } else {
            reply(request.sender, PunishMessages.errorMessage(code,
                    res == null ? null : res.message, res == null ? null : res.retryAfterSec,
                    request.rawTarget, null));
        }
        return false;
    }

    /** 밴에 같이 보낼 접속주소 힌트 — 접속 중 주소(playerIps)와 서버 접속기록을 합쳐 최대 6개. */
    private List<String> collectIpHints(PunishRequest request) {
        // Starts from the online addresses so they always keep the first slots, then appends
        // seen-store addresses not already in the list.
        List<String> hints = new ArrayList<>(request.playerIps);
        for (String ip : plugin.getSeenStore().recentIps(request.resolvedUuid, System.currentTimeMillis())) {
            if (!hints.contains(ip)) hints.add(ip);
        }
        // Example: 2 online addresses plus 5 new seen ones make 7, so only the first 6 are sent; a
        // copy is taken so the result does not depend on the larger list.
        return hints.size() > 6 ? new ArrayList<>(hints.subList(0, 6)) : hints;
    }

    private void applyBan(final PunishRequest request) {
        final boolean isTemp = request.action == PunishMessages.Action.TEMPBAN;
        PunishModel.BanRequest body = new PunishModel.BanRequest();
        // The id is made once per command and the same body object is reused by a retry in
        // callWithRetry, so both attempts carry the same requestId.
        body.requestId = UUID.randomUUID().toString();
        body.actor = request.actor;
        body.action = isTemp ? "tempban" : "ban";
        body.target = PunishModel.PlayerTarget.of(request.resolvedUuid, request.resolvedName);
        // Permanent bans send a null duration; temp bans send the parsed milliseconds.
        body.durationMs = isTemp ? Long.valueOf(request.durationMs) : null;
        body.reason = request.reason;
        body.confirmToken = request.confirmToken;
        body.ops = PickGuardPunishPlugin.listOperators();
        List<String> hints = collectIpHints(request);
        // An empty hint list is sent as null rather than as an empty list, and the same rule
        // applies to seenOthers below.
        body.targetPks = hints.isEmpty() ? null : hints;
        // 같은 접속주소로 서버 접속기록에 남은 다른 계정 (최대 50개).
        List<PunishModel.SeenPlayer> seenOthers = plugin.getSeenStore().findSharedAccounts(hints, request.resolvedUuid, 50,
                System.currentTimeMillis());
        body.seenOthers = seenOthers.isEmpty() ? null : seenOthers;
        body.serverName = plugin.getServerName();

        PunishModel.BanResponse res = callWithRetry(new ApiCall<PunishModel.BanResponse>() {
            @Override public PunishModel.BanResponse call() { return plugin.getApiClient().submitBan(body); }
        });
        // A missing response is raised as a status-200 bad_response error, which process turns
        // into the generic error line.
        if (res == null) throw new ApiException(200, "bad_response", null);
        if (!res.isOk()) {
            // The server asked for confirmation: its token is stored with origin BOT so the later
            // CONFIRM replays this ban with that token attached.
            if ("confirm_required".equals(res.code) && res.confirmToken != null) {
                // Example: a ttlSec of 90 gives a 90,000 ms ticket; with no ttlSec the ticket
                // lasts 60,000 ms.
                long ticketMs = res.ttlSec == null ? 60_000L : res.ttlSec * 1000L;
                PendingConfirmations.PendingConfirmation pending = pendingConfirms.createPending(
                        request.senderId, PendingConfirmations.Origin.BOT, request.action, request.resolvedUuid,
                        request.resolvedName, request.durationMs, request.durationMinutes, request.reason,
                        res.confirmToken, ticketMs, System.currentTimeMillis());
                sendWithConfirmHint(request, buildPreviewLines(res.preview, pending.confirmCode, request.console),
                        pending.confirmCode);
            } else if ("already_perm".equals(res.code) && res.existing != null && res.existing.no > 0) {
                reply(request.sender, PunishMessages.alreadyBannedMessage(request.resolvedName, res.existing.no));
            } else {
                reply(request.sender, PunishMessages.errorMessage(res.code, res.message, res.retryAfterSec,
                        request.resolvedName, null));
            }
            return;
        }
        PunishModel.BanView ban = res.ban;
        // A successful response without a ban view is treated like a malformed response.
        if (ban == null) throw new ApiException(200, "bad_response", null);
        long now = System.currentTimeMillis();
        TimeFormatter format = plugin.getTimeFormatter();
        String duration = DurationParser.format(request.durationMinutes);
        List<String> lines = new ArrayList<>();
        if (isTemp) {
            String until = ban.until == null ? "-" : format.formatDateTime(ban.until, now);
            lines.add(PunishMessages.tempBanMessage(request.resolvedName, duration, ban.no, until));
        } else {
            lines.add(PunishMessages.permanentBanMessage(request.resolvedName, ban.no));
        }
        int boundOnce = ban.pks == null ? 0 : ban.pks.size();
        // ipCount wins when present and is clamped at 0, so -3 becomes 0; without it, the count of
        // returned addresses is used, for example 4 addresses give 4.
        int boundIps = ban.ipCount != null ? Math.max(0, ban.ipCount) : boundOnce;
        // The account count is never below 1, because the target itself is always covered even
        // when uuids is null or empty.
        lines.add(PunishMessages.scopeSummary(ban.uuids == null ? 1 : Math.max(1, ban.uuids.size()),
                boundIps, ban.ipPending == null ? 0 : ban.ipPending));
        if (ban.ipTunnel != null && ban.ipTunnel > 0) lines.add(PunishMessages.tunnelIpMessage(ban.ipTunnel));
        if (ban.discord != null && ban.discord.text != null) lines.add(PunishMessages.discordMessage(ban.discord.text));
        if (res.replaced != null) lines.add(PunishMessages.replacedTempBanMessage(res.replaced.no));
        replyAll(request.sender, lines);

        String name = ChatText.truncate(request.resolvedName, 32);
        plugin.getLogger().info(isTemp
                ? name + " 님을 임시 차단했어요 (#" + ban.no + ", " + duration + ")"
                : name + " 님을 영구 차단했어요 (#" + ban.no + ", 처리자 " + ChatText.truncate(request.actor.name, 32) + ")");
        // 로컬 제재 목록에 바로 넣고, 지금 접속 중인 대상에게 적용한다.
        PunishModel.BanRecord copy = copyBan(ban);
        // The copy, not the API view, is stored and enforced, so later use of the view cannot
        // change the local record.
        plugin.addBan(copy);
        plugin.enforceBan(copy);
    }

    /** BanView → BanRecord 복사 (로컬 저장/적용용). */
    static PunishModel.BanRecord copyBan(PunishModel.BanView view) {
        // Scalar fields are copied as they are; the lists get fresh ArrayList containers, and a
        // null list in the view leaves the record's own field untouched.
        PunishModel.BanRecord record = new PunishModel.BanRecord();
        record.id = view.id;
        record.no = view.no;
        record.kind = view.kind;
        record.until = view.until;
        record.at = view.at;
        record.reason = view.reason;
        record.actor = view.actor;
        if (view.uuids != null) record.uuids = new ArrayList<>(view.uuids);
        if (view.names != null) record.names = new ArrayList<>(view.names);
        if (view.pks != null) record.pks = new ArrayList<>(view.pks);
        if (view.exempt != null) record.exempt = new ArrayList<>(view.exempt);
        return record;
    }

    /** 처벌 미리보기(연결 계정·공유 계정·예외 계정)를 확인 안내줄로 만든다. */
    static List<String> buildPreviewLines(PunishModel.BanPreview preview, String confirmCode, boolean console) {
        // With a null preview every list stays empty and both counts stay 0.
        List<String> linked = new ArrayList<>();
        List<String> sharedNames = new ArrayList<>();
        List<String> exemptNames = new ArrayList<>();
        List<String> discordNames = new ArrayList<>();
        int otherShared = 0;
        int discordCount = 0;
        if (preview != null) {
            if (preview.group != null) {
                for (PunishModel.PlayerInfo info : preview.group) {
                    if (info != null && info.name != null) linked.add(info.name);
                }
            }
            // Exempt names are collected before the shared list is walked, because the shared
            // filter below checks names against this list.
            if (preview.exempt != null) {
                for (PunishModel.ExemptEntry entry : preview.exempt) {
                    if (entry != null && entry.name != null) exemptNames.add(entry.name);
                }
            }
            if (preview.shared != null) {
                for (PunishModel.PlayerInfo info : preview.shared) {
                    if (info == null) continue;
                    boolean isOpStaff = Boolean.TRUE.equals(info.staff) || Boolean.TRUE.equals(info.op)
                            || (info.name != null && exemptNames.contains(info.name));
                    // 스태프·OP·예외 계정은 공유 계정 목록에서 뺀다
                    if (info.name != null && !isOpStaff) sharedNames.add(info.name);
                    // 디스코드 표시명
                    if (Boolean.TRUE.equals(info.discordBan) && info.discordName != null) discordNames.add(info.discordName);
                }
            }
            // sharedMore counts shared accounts beyond the listed ones and stays 0 when absent.
            if (preview.sharedMore != null) otherShared = preview.sharedMore;
            // The server's shared count wins; without it, the count is the number of Discord names
            // gathered above.
            discordCount = preview.discord != null && preview.discord.sharedCount != null
                    ? preview.discord.sharedCount : discordNames.size();
        }
        // publicIp is false both when the preview is missing and when the flag is absent.
        return PunishMessages.linkedAccountsWarning(linked, sharedNames, otherShared, exemptNames, discordNames,
                discordCount, preview != null && Boolean.TRUE.equals(preview.publicIp), confirmCode, console);
    }

    private void applyUnban(PunishRequest request) {
        PunishModel.UnbanRequest body = new PunishModel.UnbanRequest();
        body.requestId = UUID.randomUUID().toString();
        body.actor = request.actor;
        body.target = PunishModel.PlayerTarget.of(request.resolvedUuid, request.resolvedName);
        // A blank reason is sent as null because unban reasons are optional.
        body.reason = ChatText.isBlank(request.reason) ? null : request.reason;
        body.confirmToken = request.confirmToken;
        body.serverName = plugin.getServerName();

        PunishModel.UnbanResult res = callWithRetry(new ApiCall<PunishModel.UnbanResult>() {
            @Override public PunishModel.UnbanResult call() { return plugin.getApiClient().submitUnban(body); }
        });
        if (res == null) throw new ApiException(200, "bad_response", null);
        if (!res.isOk()) {
            // ip_only with a token means the unban would only lift an address block, so a pending
            // entry with origin IP_ONLY and the server token is created.
            if ("ip_only".equals(res.code) && res.confirmToken != null) {
                long ticketMs = res.ttlSec == null ? 60_000L : res.ttlSec * 1000L;
                PendingConfirmations.PendingConfirmation pending = pendingConfirms.createPending(
                        request.senderId, PendingConfirmations.Origin.IP_ONLY, request.action, request.resolvedUuid,
                        request.resolvedName, -1L, -1L, request.reason, res.confirmToken, ticketMs, System.currentTimeMillis());
                // Without a sanction object the warning is shown with number 0.
                int targetNo = res.sanction == null ? 0 : res.sanction.no;
                sendWithConfirmHint(request, PunishMessages.sharedIpWarningLines(request.resolvedName, targetNo,
                        pending.confirmCode, request.console), pending.confirmCode);
            } else {
                reply(request.sender, PunishMessages.errorMessage(res.code, res.message, res.retryAfterSec,
                        request.resolvedName, null));
            }
            return;
        }
        // An exempted-address answer ends here with one message; no local ban is removed.
        if (res.ipExempted != null) {
            reply(request.sender, PunishMessages.ipExemptedMessage(request.resolvedName, res.ipExempted.no));
            return;
        }
        // 풀린 제재번호 — 로컬 제재 목록에서 지울 키, 안내용 "#no, #no..." 문자열
        List<Integer> freedNos = new ArrayList<>();
        StringBuilder noText = new StringBuilder();
        if (res.revoked != null) {
            for (PunishModel.RevokedBan revoked : res.revoked) {
                if (revoked == null) continue;
                freedNos.add(revoked.no);
                // Example: revoked numbers 12 and 15 give "12, #15", and the log line below adds
                // the leading "#".
                if (noText.length() > 0) noText.append(", #");
                noText.append(revoked.no);
            }
        }
        List<String> lines = new ArrayList<>();
        lines.add(PunishMessages.banReleasedMessage(request.resolvedName, noText.toString()));
        if (res.discord != null) {
            for (PunishModel.DiscordStatus status : res.discord) {
                if (status != null && status.text != null) lines.add(PunishMessages.discordMessage(status.text));
            }
        }
        replyAll(request.sender, lines);
        plugin.getLogger().info(ChatText.truncate(request.resolvedName, 32) + " 님의 차단을 풀었어요 (#" + noText + ")");
        // Removes exactly the revoked numbers from the local list; with none revoked, an empty
        // list is passed.
        plugin.removeBans(freedNos);
    }

    private void applyWarn(PunishRequest request) {
        PunishModel.WarnRequest body = new PunishModel.WarnRequest();
        body.requestId = UUID.randomUUID().toString();
        body.actor = request.actor;
        body.target = PunishModel.PlayerTarget.of(request.resolvedUuid, request.resolvedName);
        body.reason = request.reason;
        body.serverName = plugin.getServerName();

        PunishModel.WarnActionResponse res = callWithRetry(new ApiCall<PunishModel.WarnActionResponse>() {
            @Override public PunishModel.WarnActionResponse call() { return plugin.getApiClient().submitWarn(body); }
        });
        if (res == null) throw new ApiException(200, "bad_response", null);
        // A response without a warning is reported like a failure, using whatever code and message
        // it carries.
        if (!res.isOk() || res.warning == null) {
            reply(request.sender, PunishMessages.errorMessage(res.code, res.message, res.retryAfterSec,
                    request.resolvedName, null));
            return;
        }
        int total = res.count == null ? 0 : res.count;
        List<String> lines = new ArrayList<>();
        lines.add(PunishMessages.warnSentMessage(request.resolvedName, res.warning.no, total));
        if (res.escalation != null) {
            PunishModel.BanSummary applied = res.escalation.applied;
            if (applied != null) {
                // Permanent escalations pass null, a missing until passes an empty string, and
                // otherwise the minutes from the warning time to until, at least 1: 90,000 ms
                // gives 1 and 30,000 ms gives 0, raised to 1.
                String untilOrDuration = "ban".equals(applied.kind) ? null
                        : applied.until != null ? DurationParser.format(
                        Math.max(1L, (applied.until - res.warning.at) / 60_000L)) : "";
                lines.add(PunishMessages.banAfterWarnsMessage(total, untilOrDuration, applied.no));
            } else if (res.escalation.skipped != null) {
                lines.add(PunishMessages.warnSkippedMessage(total));
            }
        }
        replyAll(request.sender, lines);
        plugin.getLogger().info(ChatText.truncate(request.resolvedName, 32)
                + " 님을 경고했어요 (경고 #" + res.warning.no + ", 누적 " + total + "회)");
        // The target is told the new total and, when the response has a next step, that step's
        // count and label.
        notifyPlayer(request.resolvedUuid, PunishMessages.warnReceivedLines(total, request.reason,
                res.next == null ? null : res.next.count, res.next == null ? null : res.next.label));
    }

    private void applyUnwarn(PunishRequest request) throws ApiException {
        PunishModel.WarnRequest body = new PunishModel.WarnRequest();
        body.requestId = UUID.randomUUID().toString();
        body.actor = request.actor;
        body.target = PunishModel.PlayerTarget.of(request.resolvedUuid, request.resolvedName);
        // The warning number comes from the parsed command and may be null when none was given.
        body.warnNo = request.warnNo;

        PunishModel.WarnActionResponse res = callWithRetry(new ApiCall<PunishModel.WarnActionResponse>() {
            @Override public PunishModel.WarnActionResponse call() { return plugin.getApiClient().submitUnwarn(body); }
        });
        if (res == null) throw new ApiException(200, "bad_response", null);
        if (!res.isOk() || res.warning == null) {
            // The requested warning number is passed so the error text can name it.
            reply(request.sender, PunishMessages.errorMessage(res.code, res.message, res.retryAfterSec,
                    request.resolvedName, request.warnNo));
            return;
        }
        int remaining = res.count == null ? 0 : res.count;
        replyAll(request.sender, Collections.singletonList(
                PunishMessages.warnCancelledForUserMessage(request.resolvedName, res.warning.no, remaining)));
        // The target gets a separate line telling them which warning was cancelled and how many
        // remain.
        notifyPlayer(request.resolvedUuid, Collections.singletonList(PunishMessages.warnCancelledMessage(res.warning.no, remaining)));
    }

    /** 이력조회 — 제재상태 1줄 + 경고는 최근 5건만, 전체기록은 대시보드에서 본다는 안내를 함께. */
    private void showWarns(PunishRequest request) throws ApiException {
        // Unlike the apply methods, this lookup is not wrapped in callWithRetry, so a status-0
        // failure reaches process at once.
        PunishModel.WarnsResponse res = plugin.getApiClient().fetchWarns(request.resolvedUuid, request.resolvedName);
        if (res == null) throw new ApiException(200, "bad_response", null);
        if (!res.isOk()) {
            reply(request.sender, PunishMessages.errorMessage(res.code, res.message, res.retryAfterSec, request.resolvedName, null));
            return;
        }
        long now = System.currentTimeMillis();
        TimeFormatter format = plugin.getTimeFormatter();
        List<String> lines = new ArrayList<>();
        lines.add(PunishMessages.historyHeader(request.resolvedName));
        // Each missing part becomes null or 0, which the status line reads as "none".
        lines.add(PunishMessages.banStatusLine(res.ban == null ? null : res.ban.kind,
                res.ban == null ? 0 : res.ban.no,
                res.ban == null || res.ban.until == null ? null : format.formatDateTime(res.ban.until, now),
                res.ipBlocked == null ? 0 : res.ipBlocked.no));
        lines.add(PunishMessages.warnStatusLine(res.count == null ? 0 : res.count, res.total == null ? 0 : res.total));
        if (res.items != null) {
            int shown = 0;
            // Null items are skipped without counting, so at most 5 non-null items are listed.
            for (PunishModel.WarnItem item : res.items) {
                if (item == null) continue;
                if (shown >= 5) break;
                lines.add(PunishMessages.historyEntry(item.no, item.reason, item.actor,
                        format.formatDateTime(item.at, now), item.status));
                shown++;
            }
        }
        lines.add("§7더 많은 기록은 픽가드 대시보드에서 볼 수 있어요.");
        replyAll(request.sender, lines);
    }

    /** status 0 이면 5초 뒤 한 번 더 시도한다. no_api_base 와 그 외 오류는 바로 던진다. */
    static <T> T callWithRetry(ApiCall<T> call) {
        // Only status 0 is retried, once, after 5 seconds; the sleep blocks the calling worker
        // thread, and a second failure propagates as it is.
        try {
            return call.call();
        } catch (ApiException ex) {
            // Status 0 with code no_api_base is not retried, since calling again would fail the
            // same way.
            if (ex.status == 0 && !"no_api_base".equals(ex.code)) {
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the first error is thrown without a
                    // retry.
                    Thread.currentThread().interrupt();
                    throw ex;
                }
                return call.call();
            }
            throw ex;
        }
    }

    // ---------- 관리자 명령어 ----------

    private void handleAdminCommand(CommandSender sender, String sub) {
        // reload rereads the config before refreshing the link, so the refresh uses the new
        // settings.
        if ("reload".equals(sub)) {
            plugin.loadConfig();
            plugin.getLinkClient().refreshLink(true);
            sender.sendMessage("§8[§6픽가드§8] §r§aconfig.yml 을 다시 읽었어요.");
        } else if ("sync".equals(sub)) {
            plugin.restartSync();
            sender.sendMessage("§8[§6픽가드§8] §r§a픽가드에 지금 상태와 차단 목록을 다시 물어볼게요.");
        } else {
            // Any subcommand other than reload and sync, including none, shows the status report.
            long lastSync = plugin.getLastSyncTime();
            // 0 or less means no sync is known and no elapsed text is shown.
            String lagText = lastSync > 0 ? TimeFormatter.formatElapsed(System.currentTimeMillis() - lastSync) : null;
            List<String> lines = PunishMessages.punishReportLines(
                    plugin.getDescription().getVersion(), plugin.getLinkClient().getStatusLabel(),
                    plugin.getLinkVersion(), plugin.getBotState().getStatusLabel(),
                    plugin.getBanCache().size(), plugin.getBanCache().getRevision(), lagText,
                    plugin.getBanCache().getWhitelist().size(), plugin.getServerName());
            String inviteUrl = plugin.getBotState().getInviteUrl();
            // The reinvite line is added only when the bot state has an invite link.
            if (inviteUrl != null) lines.add("§7봇 다시 초대하기: §f" + inviteUrl);
            for (String line : lines) sender.sendMessage(line);
        }
    }

    // ---------- 탭 자동완성 ----------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Non-admins get no suggestions, matching the OP check in onCommand.
        if (!SenderPermissions.isAdmin(sender)) return Collections.emptyList();
        PunishMessages.Action action = PunishMessages.Action.parse(command.getName());
        // The sender id is captured once so getConfirmCode can look up this sender's pending code.
        final String senderId = SenderPermissions.senderId(sender);
        return TabSuggestions.suggest(action, label, args, new TabSuggestions.CompletionSource() {
            @Override public Collection<String> getKnownNames() {
                List<String> names = new ArrayList<>();
                // Only online players are suggested as known names, sorted ignoring case.
                for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
                Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
                return names;
            }
            @Override public Collection<String> getBannedNames() {
                // Bans are listed against the bot's server time so expired ones are left out.
                return plugin.getBanCache().listNames(plugin.getBotState().toServerMillis(System.currentTimeMillis()));
            }
            @Override public Collection<String> getRecentTargets() {
                List<String> names;
                synchronized (recentTargets) {
                    // The keys are copied under the lock, then reversed: the map keeps insertion
                    // order oldest first, so the reversed list is newest first.
                    names = new ArrayList<>(recentTargets.keySet());
                    Collections.reverse(names); // 최신순
                }
                return names;
            }
            @Override public String getConfirmCode() {
                // Returns the code only while this sender's pending confirmation has not expired
                // at the current time.
                return pendingConfirms.findCode(senderId, System.currentTimeMillis());
            }
        });
    }

    /** 처벌대상 기록 — 다시 넣어 가장 최근으로 올리고, 100개를 넘으면 오래된 것부터 지운다. */
    private void rememberTarget(String name) {
        // A null name is possible when the usercache profile or confirm path carried no name, and
        // nothing is recorded.
        if (name == null) return;
        synchronized (recentTargets) {
            // Removing first matters, because put on an existing key keeps its old position in a
            // LinkedHashMap.
            recentTargets.remove(name);
            recentTargets.put(name, System.currentTimeMillis());
            // The first key is the oldest; example: a 101st name evicts exactly one, the least
            // recent entry.
            while (recentTargets.size() > 100) {
                Iterator<String> it = recentTargets.keySet().iterator();
                it.next();
                it.remove();
            }
        }
    }

    // ---------- 출력 ----------

    private void reply(CommandSender sender, String line) {
        // All output goes through plugin.sendMessages, which this method and replyAll both use for
        // delivery from the async path.
        plugin.sendMessages(sender, Collections.singletonList(line));
    }

    private void replyAll(CommandSender sender, List<String> lines) {
        plugin.sendMessages(sender, lines);
    }

    /** 확인 안내 송출 — 플레이어 발신자면 [확인] 줄을 클릭할 수 있는 메시지로 보낸다. 콘솔은 일반 송출. */
    private void sendWithConfirmHint(final PunishRequest request, final List<String> lines, final String confirmCode) {
        // Any non-Player sender gets the lines as plain text, including the typed confirmation
        // code.
        if (!(request.sender instanceof Player)) {
            plugin.sendMessages(request.sender, lines);
            return;
        }
        final Player player = (Player) request.sender;
        // The lines are sent through plugin.runForPlayer for this player instead of directly from
        // the async thread.
        plugin.runForPlayer(player, new Runnable() {
            @Override public void run() {
                for (String line : lines) {
                    // Only lines containing the green [확인] marker are tried as clickable; if
                    // sendConfirmMessage returns false the line is sent as plain text.
                    if (line.contains("§a[확인]") && ClickableMessages.sendConfirmMessage(player, line, "/처벌확인 " + confirmCode)) {
                        continue; // 이 줄은 클릭 메시지로 보냈다
                    }
                    player.sendMessage(line);
                }
            }
        });
    }

    /** 대상이 온라인이면 개인 안내를 보낸다. */
    private void notifyPlayer(String targetUuid, final List<String> lines) {
        // An unparseable target uuid skips the notice entirely.
        final UUID uuid = ChatText.parseUuid(targetUuid);
        if (uuid == null) return;
        // The player lookup runs through plugin.runGlobal, since this is called from the async
        // request path.
        plugin.runGlobal(new Runnable() {
            @Override public void run() {
                // An offline target gets nothing; the notice is not queued.
                Player player = Bukkit.getPlayer(uuid);
                if (player != null && player.isOnline()) plugin.sendMessages(player, lines);
            }
        });
    }

    // ---------- 동기화 예외 안내 ----------

    static List<String> errorLines(ApiException ex) {
        // The checks run in order: unauthorized, 409 with bot_absent before plain 409, then 429,
        // then retryable; anything else shows the detail or the code.
        if (ex.isUnauthorized()) {
            return Collections.singletonList("§8[§6픽가드§8] §r§cPickGuardLink 가 디스코드 서버와 연결돼 있지 않아요. 콘솔에서 §fpickguard link <코드>§c 로 먼저 연결해 주세요.");
        }
        if (ex.status == 409 && "bot_absent".equals(ex.code)) {
            return Collections.singletonList("§8[§6픽가드§8] §r§c디스코드 서버에 픽가드 봇이 없어서 지금은 쓸 수 없어요. 봇을 다시 초대해 주세요.");
        }
        if (ex.status == 409) {
            return Collections.singletonList("§8[§6픽가드§8] §r§c픽가드 대시보드에서 마크 서버 연결 확인이 아직 안 끝났어요.");
        }
        if (ex.status == 429) {
            // A 429 always shows a fixed 10-second cooldown, whatever retry time the server sent.
            return Collections.singletonList(PunishMessages.cooldownMessage(10L));
        }
        if (ex.isRetryable()) {
            return PunishMessages.connectFailedLines();
        }
        // When no detail is present the code is embedded in a generic fallback sentence.
        return Collections.singletonList(PunishMessages.plainMessage(ex.detail != null ? ex.detail : "요청을 처리하지 못했어요 (" + ex.code + ")"));
    }

    /** 명령 1건의 입력과 확정된 대상을 담는다. */
    static final class PunishRequest {
        /**
         * The sender, sender id, actor and console flag are fixed when the request is created;
         * everything else is filled by onCommand and the resolve steps.
         */
        final CommandSender sender;
        final String senderId;
        final PunishModel.Actor actor;
        final boolean console;
        PunishMessages.Action action;
        String label;
        String rawTarget;
        String targetUuid;
        /**
         * -1 in either duration field means the action has no duration, as in permanent bans and
         * unbans.
         */
        long durationMs = -1L;
        long durationMinutes = -1L;
        /**
         * Defaults to an empty string so a request without a reason never carries null.
         */
        String reason = "";
        Integer warnNo;
        /**
         * Set only on the confirm path, from the token the server returned with confirm_required
         * or ip_only.
         */
        String confirmToken;
        boolean confirmed;
        String uuid;        // 접속 중인 대상
        String playerName;
        /**
         * Starts empty so collectIpHints can copy it without a null check when the target is
         * offline.
         */
        List<String> playerIps = Collections.emptyList();

        /**
         * Filled by resolveTarget or by the confirm path; handle treats a non-null value as
         * already resolved.
         */
        String resolvedUuid;
        String resolvedName;

        /**
         * Only the fixed fields are set here, so the action and target fields stay null until
         * onCommand fills them.
         */
        PunishRequest(CommandSender sender, String senderId, PunishModel.Actor actor, boolean console) {
            this.sender = sender;
            this.senderId = senderId;
            this.actor = actor;
            this.console = console;
        }
    }

    /** 재시도할 수 있게 API 호출 하나를 감싼다. */
    interface ApiCall<T> {
        /**
         * An ApiException may escape from call(); callWithRetry retries only status 0.
         */
        T call();
    }
}
