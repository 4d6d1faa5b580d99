/*
 * Handles the verify command and its tab completion. onCommand routes on the first argument. Admin
 * keywords go to lookup and help keywords to help. For a player with a paired service, no argument
 * or an again keyword requests a six-digit link code, and anything else shows help. Both network
 * calls run inside plugin.async tasks that message the sender when they finish. The shared lastUse
 * map limits each player to one code request per COOLDOWN_MS.
 */
package com.zendeno.pickguard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * 인증 명령 — 인증 코드 발급, 관리자 조회, 도움말. CommandExecutor + TabCompleter.
 *
 * 네트워킹은 동기로 하지 않고 plugin.async 로 넘긴다.
 */
public final class VerifyCommand implements CommandExecutor, TabCompleter {

    /**
     * 플레이어당 사용 쿨다운.
     */
    static final long COOLDOWN_MS = 3_000L;

    private final PickGuardPlugin plugin;
    /**
     * Concurrent because onCommand writes it while async tasks are in flight; clearing it once it
     * passes 1000 entries also resets every player's cooldown at once.
     */
    private final ConcurrentHashMap<UUID, Long> lastUse = new ConcurrentHashMap<UUID, Long>();

    VerifyCommand(PickGuardPlugin plugin) {
        this.plugin = plugin;
    }

    /** "다시/again/new/re" → 이미 연동돼 있어도 새 코드 발급 */
    static boolean isAgain(String sub) {
        // Callers pass the first argument already trimmed and lowercased, so the English keywords
        // match in any case; the escaped literal is one more accepted word.
        return "\ub2e4\uc2dc".equals(sub) || "again".equals(sub)
                || "new".equals(sub) || "re".equals(sub);
    }

    /**
     * 관리자 조회 키워드 — 한글/영문 모두 첫 인자로 받는다.
     */
    static boolean isAdmin(String sub) {
        // onTabComplete uses this test as well, to decide whether the second argument should
        // suggest online player names.
        return "\uad00\ub9ac".equals(sub) || "admin".equals(sub)
                || "lookup".equals(sub) || "\uc870\ud68c".equals(sub);
    }

    /** 도움말 키워드 */
    static boolean isHelp(String sub) {
        // "?" is accepted too, so a bare question mark prints help like the word keywords do.
        return "\ub3c4\uc6c0".equals(sub) || "\ub3c4\uc6c0\ub9d0".equals(sub)
                || "help".equals(sub) || "?".equals(sub);
    }

    @Override
    public boolean onCommand(final CommandSender sender, Command cmd, String label, final String[] args) {
        final Messages m = plugin.messages();
        // No arguments gives an empty sub, which means a plain code request; trimming and
        // lowercasing with Locale.ROOT lets inputs like " HELP" match the keyword tests.
        String sub = args.length > 0 ? args[0].trim().toLowerCase(Locale.ROOT) : "";

        // 관리자 조회 — 콘솔/권한자.
        if (isAdmin(sub)) {
            lookup(sender, args);
            return true;
        }

        // 도움말 — 콘솔 포함이라 플레이어 가드보다 앞에 둔다.
        if (isHelp(sub)) {
            help(sender);
            return true;
        }

        // Checked only after admin and help so the console can still use both; a code request
        // needs a Player for its UUID and chat output.
        if (!(sender instanceof Player)) {
            sender.sendMessage(m.format("players-only"));
            return true;
        }
        Player p = (Player) sender;

        final PickGuardService svc = plugin.service();
        // A null or unpaired service stops the request here, before any cooldown is recorded.
        if (svc == null || !svc.isPaired()) {
            p.sendMessage(m.format("not-paired"));
            return true;
        }

        // 모르는 서브명령은 코드 발급 대신 도움말로 떨어진다.
        if (!sub.isEmpty() && !isAgain(sub)) {
            help(sender);
            return true;
        }
        final boolean again = isAgain(sub);

        // 쿨다운은 요청을 보내기 전에 기록한다 — 실패한 요청도 창을 소비한다.
        UUID id = p.getUniqueId();
        long now = System.currentTimeMillis();
        Long last = lastUse.get(id);
        // The remaining time is rounded up to whole seconds with a floor of 1: a last use 1200 ms
        // ago leaves 1800 ms, and (1800 + 999) / 1000 gives 2 seconds.
        if (last != null && now - last < COOLDOWN_MS) {
            long sec = Math.max(1L, (COOLDOWN_MS - (now - last) + 999L) / 1000L);
            p.sendMessage(m.format("cooldown", "sec", sec));
            return true;
        }
        lastUse.put(id, now);
        // 맵이 무한히 자라지 않게 일정 크기를 넘으면 비운다
        if (lastUse.size() > 1000) lastUse.clear();

        // Captured before the task is scheduled; inside the task the player is fetched again only
        // by UUID.
        final Models.PlayerInfo info = PickGuardService.playerInfo(p);
        plugin.async(new Runnable() {
            @Override
            public void run() {
                Messages mm = plugin.messages();
                // Re-fetched by UUID, and every send below first checks that the player is still
                // online, so someone who logged out during the request gets no messages.
                Player target = Bukkit.getPlayer(id);
                try {
                    // Only ApiException is caught below; any other exception from the request
                    // leaves this task without a message to the player.
                    Models.CodeReply r = svc.requestCode(info);
                    if (target == null || !target.isOnline()) return;

                    // An already-linked account without the again keyword gets its Discord display
                    // name, or the tag when the name is blank, plus a relink hint instead of a new
                    // code.
                    if (r.linked != null && !again) {
                        String who = Texts.isBlank(r.linked.discordName)
                                ? r.linked.discordTag : r.linked.discordName;
                        target.sendMessage(mm.format("already-linked", "discord", who));
                        target.sendMessage(mm.format("relink-hint"));
                        return;
                    }

                    // Anything but exactly six digits, such as "12345" or null, is treated as a
                    // malformed reply and sent down the same ApiException path as network errors.
                    if (r.code == null || !r.code.matches("\\d{6}")) {
                        throw new ApiException(200, "bad_response", null);
                    }
                    // The reply derives the minutes left before the code expires from the
                    // service's settings and the current time.
                    int ttl = r.ttlMinutes(svc.settings(), System.currentTimeMillis());

                    String line = mm.codeLine(r.discordHint, r.code, ttl);
                    String hover = mm.format("code-copy-hover", "code", r.code);
                    // The raw code is the copy payload and appears in the hover text, while the
                    // formatted line is what the player sees.
                    if (!Chat.sendCopyable(target, line, r.code, hover)) {
                        target.sendMessage(line);  // 클릭 가능한 메시지를 못 보내면 평문으로
                    }
                    // The guild name from this reply is preferred, then the one the service holds;
                    // nothing is printed when both are blank.
                    String guild = !Texts.isBlank(r.guildName) ? r.guildName : svc.guildName();
                    if (!Texts.isBlank(guild)) {
                        target.sendMessage(mm.format("code-guild", "guild", guild));
                    }
                } catch (ApiException e) {
                    if (target != null && target.isOnline()) {
                        target.sendMessage(mm.error(e));
                    }
                }
            }
        });
        // Returns right away; the code or the error reaches the player later from the async task.
        return true;
    }

    /**
     * 도움말. 관리자 명령 안내는 권한자에게만 보인다.
     */
    private void help(CommandSender sender) {
        Messages mm = plugin.messages();
        sender.sendMessage(mm.format("verify-help"));
        if (sender.hasPermission("pickguard.admin")) {
            sender.sendMessage(mm.format("verify-help-admin"));
        }
    }

    /**
     * 관리자 조회 — 콘솔도 받으므로 sender 는 Player 가 아닐 수 있다.
     * 권한(pickguard.admin)이 없으면 즉시 return.
     */
    private void lookup(final CommandSender sender, String[] args) {
        Messages m = plugin.messages();
        // The checks run as permission, pairing, argument presence, then argument format; each
        // failure sends one message and stops before any network call.
        if (!sender.hasPermission("pickguard.admin")) {
            sender.sendMessage(m.format("no-permission"));
            return;
        }
        final PickGuardService svc = plugin.service();
        if (svc == null || !svc.isPaired()) {
            sender.sendMessage(m.format("not-paired"));
            return;
        }
        if (args.length < 2 || Texts.isBlank(args[1])) {
            sender.sendMessage(m.format("lookup-usage"));
            return;
        }
        final String q = args[1].trim();

        // 이름/UUID 형식이 아닌 입력은 네트워킹 없이 not-found 로 닫는다.
        if (!Texts.isLookupName(q) && !Texts.isUuid(q)) {
            sender.sendMessage(m.format("lookup-not-found", "name", q));
            return;
        }

        plugin.async(new Runnable() {
            @Override
            public void run() {
                Messages mm = plugin.messages();
                try {
                    // A null view means the service found no match, and the not-found message
                    // echoes the trimmed query.
                    Models.LookupView v = svc.lookup(q);
                    if (v == null) {
                        sender.sendMessage(mm.format("lookup-not-found", "name", q));
                        return;
                    }
                    // A new TimeFmt per lookup uses the messages and time zone current at that
                    // moment, so a reload between lookups takes effect.
                    TimeFmt t = new TimeFmt(mm, plugin.cfg().timeZone);
                    // Each formatted line is sent separately, with relative times measured from
                    // the moment the reply arrived.
                    for (String line : LookupFormatter.format(v, mm, t, System.currentTimeMillis())) {
                        sender.sendMessage(line);
                    }
                } catch (ApiException e) {
                    sender.sendMessage(mm.error(e));
                }
            }
        });
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Admin-only suggestions depend on the same permission that lookup checks.
        boolean admin = sender.hasPermission("pickguard.admin");
        if (args.length == 1) {
            List<String> opts = new ArrayList<String>();
            opts.add("\ub2e4\uc2dc"); // 다시 — 항상 노출
            if (admin) opts.add("\uad00\ub9ac"); // 관리 — 권한자에게만
            return filter(opts, args[0]);
        }
        // Names are suggested only for the second argument after an admin keyword, and only to
        // admins; the keyword is lowercased the same way as in onCommand.
        if (args.length == 2 && admin && isAdmin(args[0].trim().toLowerCase(Locale.ROOT))) {
            List<String> names = new ArrayList<String>();
            try {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    names.add(p.getName());
                }
            } catch (RuntimeException ignored) {
                // 조회 실패가 콘솔에 예외로 쏟아지지 않게
            }
            // Sorted case-insensitively so capitalization does not change the order of
            // suggestions.
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            return filter(names, args[1]);
        }
        return Collections.emptyList();
    }

    /**
     * Keeps options whose lowercase form starts with the lowercase prefix, in input order, and
     * stops at 100 results; a null prefix matches everything. With prefix "ab", "Abc1" is kept and
     * "xab" dropped.
     */
    static List<String> filter(List<String> opts, String prefix) {
        String p = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<String>();
        for (String o : opts) {
            if (o.toLowerCase(Locale.ROOT).startsWith(p)) out.add(o);
            if (out.size() >= 100) break; // 자동완성 응답 상한
        }
        return out;
    }
}
