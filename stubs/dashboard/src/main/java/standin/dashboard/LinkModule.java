/*
 * Answers the link routes from in-memory records; only /pair and /pickguard/claim are open, and
 * the others need a known token. Pairing strips a code to uppercase letters and digits, drops any
 * pair code that matches it with dashes ignored, and adds a fresh token to the dashboard. Join,
 * prelogin and redeem create or update per-uuid player records, and lookup and linked read them.
 * Each heartbeat stores the sent info for the claim step, returns a copy of the link state,
 * attaches the challenge until its deadline, and empties the queued notices. The inbox route is a
 * long poll that waits on the inbox list's monitor and is woken by the inbox operator word. Most
 * methods lock the module itself, but the inbox list is guarded by its own lock.
 */
package standin.dashboard;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Dashboard stand-in, PickGuardLink's routes: pairing, heartbeat, unpair, redeem, join, prelogin, lookup, the Discord bridge (events,
 * inbox) and the MarkPick claim, answered from what the operator set (`pair-code`, `verify-code`, `unlink`,
 * `set link {...}`, `notice`, `inbox`, `challenge`) and what the requests recorded.
 */
final class LinkModule implements Dashboard.Module {

    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final SecureRandom random = new SecureRandom();
    /** Pairing code (PG-XXXX-XXXX) → guild name it pairs with. */
    private final Map<String, String> pairCodes = new LinkedHashMap<>();
    /** 6-digit redeem code → Discord name it links to. */
    private final Map<String, String> verifyCodes = new LinkedHashMap<>();
    /** Player uuid → what joins, pre-logins and redeems recorded. */
    private final Map<String, JsonObject> players = new LinkedHashMap<>();
    /** Notices waiting for the next heartbeat. */
    private final List<JsonObject> notices = new ArrayList<>();
    private final Map<String, String> discordIds = new LinkedHashMap<>();
    /** Inbox items from Discord, in order; a cursor is the count a server has been given. Guarded by itself. */
    private final List<JsonObject> inbox = new ArrayList<>();
    /** Token → the last inbox cursor handed to that server (a poll without cursor resumes there). */
    private final Map<String, Integer> inboxCursors = new LinkedHashMap<>();
    /** The address-check challenge the heartbeats carry until it ends, or null. */
    private JsonObject challenge;
    /** The server info of the last heartbeat (name and port for the MarkPick claim). */
    private JsonObject lastInfo;
    /** MarkPick claim tokens that started and await their confirm. */
    private final Set<String> claims = new HashSet<>();

    @Override
    public void install(Dashboard dashboard) {
        dashboard.openRoute("POST", "/pair", req -> pair(dashboard, req));
        dashboard.route("POST", "/heartbeat", req -> heartbeat(dashboard, req));
        dashboard.route("POST", "/unpair", req -> {
            dashboard.tokens.remove(req.token);
            return Dashboard.ok(ok(true));
        });
        dashboard.route("POST", "/redeem", this::redeem);
        dashboard.route("POST", "/join", req -> join(dashboard, req));
        dashboard.route("POST", "/prelogin", req -> prelogin(dashboard, req));
        dashboard.route("GET", "/lookup", this::lookup);
        dashboard.route("POST", "/linked", this::linked);
        dashboard.route("POST", "/spawn", req -> {
            JsonObject freeze = new JsonObject();
            freeze.add("spawn", req.body.get("spawn"));
            JsonObject settings = new JsonObject();
            settings.add("freeze", freeze);
            JsonObject patch = new JsonObject();
            patch.add("settings", settings);
            synchronized (this) {
                Dashboard.merge(dashboard.state("link"), patch);
            }
            return Dashboard.ok(ok(true));
        });

        dashboard.route("POST", "/events", req -> events(dashboard, req));
        dashboard.route("POST", "/inbox", this::inbox);
        dashboard.openRoute("POST", "/pickguard/claim", req -> claim(dashboard, req));

        dashboard.operator("pair-code", (args, rest) -> {
            String code = "PG-" + randomCode(4) + "-" + randomCode(4);
            synchronized (this) {
                pairCodes.put(code, rest.isEmpty() ? "PickGuard" : rest);
            }
            return code;
        });
        dashboard.operator("verify-code", (args, rest) -> {
            if (rest.isEmpty()) return "usage: verify-code DISCORDNAME";
            String code;
            synchronized (this) {
                do {
                    code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
                } while (verifyCodes.containsKey(code));
                verifyCodes.put(code, rest);
            }
            return code;
        });
        dashboard.operator("unlink", (args, rest) -> {
            if (args.length < 1) return "usage: unlink NAME";
            synchronized (this) {
                JsonObject player = players.get(uuidOf(args[0]));
                return player == null || player.remove("link") == null ? args[0] + " has no Discord link"
                        : args[0] + " unlinked";
            }
        });
        dashboard.operator("notice", (args, rest) -> {
            if (args.length < 2) return "usage: notice NAME TEXT [kind]";
            boolean kinded = args.length > 2 && ("unlinked".equals(args[args.length - 1])
                    || "info".equals(args[args.length - 1]));
            String text = rest.substring(args[0].length()).trim();
            JsonObject notice = new JsonObject();
            notice.addProperty("uuid", uuidOf(args[0]));
            if (kinded) {
                text = text.substring(0, text.length() - args[args.length - 1].length()).trim();
                notice.addProperty("kind", args[args.length - 1]);
            }
            notice.addProperty("message", text);
            synchronized (this) {
                notices.add(notice);
            }
            return "notice for " + args[0] + " queued: " + notice;
        });
        dashboard.operator("inbox", (args, rest) -> {
            String usage = "usage: inbox chat AUTHOR TEXT | ban NAME REASON | unban NAME | kick NAME REASON | cmd COMMAND";
            if (args.length < 2) return usage;
            String type = args[0];
            String text = rest.substring(type.length()).trim();
            String after = text.substring(args[1].length()).trim();
            JsonObject item = new JsonObject();
            item.addProperty("type", type);
            switch (type) {
                case "chat":
                    item.addProperty("author", args[1]);
                    item.addProperty("text", after);
                    break;
                case "ban": case "unban": case "kick":
                    item.addProperty("uuid", uuidOf(args[1]));
                    item.addProperty("name", args[1]);
                    if (!after.isEmpty()) item.addProperty("reason", after);
                    break;
                case "cmd":
                    item.addProperty("command", text);
                    break;
                default:
                    return usage;
            }
            synchronized (inbox) {
                inbox.add(item);
                inbox.notifyAll();
                return "inbox #" + inbox.size() + " queued: " + item;
            }
        });
        dashboard.operator("challenge", (args, rest) -> {
            int seconds = args.length > 0 ? Integer.parseInt(args[0]) : 30;
            JsonObject c = new JsonObject();
            c.addProperty("maxPlayers", 1_000_000 + random.nextInt(9_000_000));
            c.addProperty("untilMs", System.currentTimeMillis() + seconds * 1000L);
            synchronized (this) {
                challenge = c;
            }
            return "challenge " + c.get("maxPlayers") + " for " + seconds + " s";
        });
    }

    /** A batch of bridge events: each is printed as the Discord channel would show it. */
    private Dashboard.Reply events(Dashboard dashboard, Dashboard.Request req) {
        JsonArray events = req.body.getAsJsonArray("events");
        if (events == null) return Dashboard.error(400, "bad_request", "events 가 없어요");
        for (JsonElement e : events) {
            JsonObject event = e.getAsJsonObject();
            String message = str(event, "message");
            dashboard.print("event " + str(event, "type") + " " + str(event, "name") + (message == null ? "" : ": " + message));
        }
        return Dashboard.ok(ok(true));
    }

    /** Long poll: the items after the cursor, waiting up to 20 s for one to be queued. */
    private Dashboard.Reply inbox(Dashboard.Request req) throws InterruptedException {
        String sent = str(req.body, "cursor");
        JsonArray items = new JsonArray();
        JsonObject reply = new JsonObject();
        synchronized (inbox) {
            int from = sent != null ? Integer.parseInt(sent) : inboxCursors.getOrDefault(req.token, 0);
            long deadline = System.currentTimeMillis() + 20_000L;
            while (inbox.size() <= from && System.currentTimeMillis() < deadline) {
                inbox.wait(Math.max(1L, deadline - System.currentTimeMillis()));
            }
            for (int i = from; i < inbox.size(); i++) items.add(inbox.get(i));
            inboxCursors.put(req.token, inbox.size());
            reply.addProperty("cursor", String.valueOf(inbox.size()));
        }
        reply.add("items", items);
        return Dashboard.ok(reply);
    }

    /**
     * The MarkPick claim: `start` hands out a nonce the server must show as its max players for the hold time,
     * `confirm` gives the server key for a token that started.
     */
    private synchronized Dashboard.Reply claim(Dashboard dashboard, Dashboard.Request req) {
        String token = str(req.body, "token");
        String step = str(req.body, "step");
        String name = lastInfo != null && str(lastInfo, "serverName") != null && !str(lastInfo, "serverName").isEmpty()
                ? str(lastInfo, "serverName") : "마크픽 서버";
        JsonObject reply = new JsonObject();
        if ("start".equals(step)) {
            int nonce = 1_000_000 + random.nextInt(9_000_000);
            claims.add(token);
            reply.addProperty("nonce", nonce);
            reply.addProperty("holdMs", 30_000);
            reply.addProperty("serverName", name);
            reply.addProperty("address", "127.0.0.1:" + (lastInfo != null && lastInfo.has("port") ? lastInfo.get("port").getAsInt() : 25565));
            dashboard.print("markpick start: nonce " + nonce);
        } else if ("confirm".equals(step) && claims.remove(token)) {
            String key = randomCode(32);
            reply.addProperty("serverKey", key);
            reply.addProperty("serverId", String.valueOf(Math.abs((long) token.hashCode())));
            reply.addProperty("serverName", name);
            dashboard.print("markpick confirmed: server key " + key);
        } else {
            return Dashboard.error(409, "not_started", "먼저 인증을 시작해 주세요");
        }
        return Dashboard.ok(reply);
    }

    private synchronized Dashboard.Reply pair(Dashboard dashboard, Dashboard.Request req) {
        String code = str(req.body, "code");
        String normalized = code == null ? "" : code.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        String guild = null;
        for (String known : new ArrayList<>(pairCodes.keySet())) {
            if (known.replace("-", "").equals(normalized)) guild = pairCodes.remove(known);
        }
        if (guild == null) return Dashboard.error(404, "invalid_code", "연결 코드가 맞지 않거나 이미 쓰였어요");
        String token = "pg_" + randomCode(40);
        dashboard.tokens.add(token);
        JsonObject reply = new JsonObject();
        reply.addProperty("token", token);
        reply.addProperty("guildId", String.valueOf(Math.abs((long) guild.hashCode())));
        reply.addProperty("guildName", guild);
        return Dashboard.ok(reply);
    }

    private synchronized Dashboard.Reply heartbeat(Dashboard dashboard, Dashboard.Request req) {
        lastInfo = req.body.getAsJsonObject("info");
        JsonObject reply = dashboard.state("link").deepCopy();
        if (challenge != null && System.currentTimeMillis() < challenge.get("untilMs").getAsLong()) {
            reply.add("challenge", challenge);
        }
        reply.addProperty("ok", true);
        JsonArray list = new JsonArray();
        notices.forEach(list::add);
        notices.clear();
        reply.add("notices", list);
        return Dashboard.ok(reply);
    }

    private synchronized Dashboard.Reply redeem(Dashboard.Request req) {
        String uuid = str(req.body, "uuid");
        String discord = verifyCodes.remove(String.valueOf(str(req.body, "code")));
        if (uuid == null || discord == null) {
            return Dashboard.ok(result(false, "invalid_code", "코드가 맞지 않거나 만료됐어요"));
        }
        JsonObject player = record(uuid, str(req.body, "name"));
        for (JsonObject other : players.values()) {
            JsonObject link = other.getAsJsonObject("link");
            if (other != player && link != null && discord.equals(str(link, "discordName"))) {
                return Dashboard.ok(result(false, "alt_pending",
                        "이 디스코드 계정은 이미 " + str(other, "name") + " 와 연결돼 있어요. 부계정 요청을 보냈어요"));
            }
        }
        JsonObject link = new JsonObject();
        link.addProperty("discordId", discordIds.computeIfAbsent(discord,
                d -> String.valueOf(100_000_000_000_000_000L + discordIds.size())));
        link.addProperty("discordTag", discord.toLowerCase(Locale.ROOT));
        link.addProperty("discordName", discord);
        link.addProperty("verifiedAt", System.currentTimeMillis());
        player.add("link", link);
        JsonObject reply = result(true, null, null);
        reply.addProperty("discordName", discord);
        return Dashboard.ok(reply);
    }

    private synchronized Dashboard.Reply join(Dashboard dashboard, Dashboard.Request req) {
        JsonObject sent = req.body.getAsJsonObject("player");
        JsonObject player = sent == null || str(sent, "uuid") == null ? null : record(str(sent, "uuid"), str(sent, "name"));
        if (player == null) return Dashboard.error(400, "bad_request", "player.uuid 가 없어요");
        long now = System.currentTimeMillis();
        player.addProperty("joinCount", player.has("joinCount") ? player.get("joinCount").getAsInt() + 1 : 1);
        if (!player.has("firstSeenAt")) player.addProperty("firstSeenAt", now);
        player.addProperty("lastSeenAt", now);
        if (sent.has("firstPlayed") && !player.has("firstPlayedAt")) player.add("firstPlayedAt", sent.get("firstPlayed"));
        String ip = str(sent, "ip");
        if (ip != null) {
            JsonObject ips = player.getAsJsonObject("ips");
            JsonObject entry = ips.has(ip) ? ips.getAsJsonObject(ip) : new JsonObject();
            entry.addProperty("ip", ip);
            entry.addProperty("at", now);
            entry.addProperty("count", entry.has("count") ? entry.get("count").getAsInt() + 1 : 1);
            ips.add(ip, entry);
        }
        JsonObject reply = new JsonObject();
        String absent = botAbsentRefusal(dashboard);
        reply.addProperty("allow", absent == null);
        if (absent != null) {
            reply.addProperty("kick", true);
            reply.addProperty("message", absent);
        }
        reply.add("linked", player.get("link"));
        return Dashboard.ok(reply);
    }

    private synchronized Dashboard.Reply prelogin(Dashboard dashboard, Dashboard.Request req) {
        JsonObject sent = req.body.getAsJsonObject("player");
        JsonObject player = sent == null || str(sent, "uuid") == null ? null : record(str(sent, "uuid"), str(sent, "name"));
        if (player == null) return Dashboard.error(400, "bad_request", "player.uuid 가 없어요");
        JsonObject settings = dashboard.state("link").getAsJsonObject("settings");
        boolean required = settings != null && (settings.has("requireLink") && settings.get("requireLink").getAsBoolean()
                || "kick".equals(str(settings, "unlinkedMode")));
        String absent = botAbsentRefusal(dashboard);
        JsonObject reply = new JsonObject();
        String ip = str(sent, "ip");
        boolean alt = false;
        for (JsonObject other : players.values()) {
            alt |= other != player && ip != null && other.getAsJsonObject("ips").has(ip);
        }
        reply.addProperty("alt", alt);
        if (absent != null) {
            reply.addProperty("allow", false);
            reply.addProperty("message", absent);
        } else if (player.get("link") == null && required) {
            reply.addProperty("allow", false);
            reply.addProperty("message", "디스코드 인증이 필요해요 — 디스코드 서버에서 인증 코드를 받아 주세요");
        } else {
            reply.addProperty("allow", true);
        }
        return Dashboard.ok(reply);
    }

    /** For each uuid asked, its Discord link from the redeems, or null. */
    private synchronized Dashboard.Reply linked(Dashboard.Request req) {
        JsonObject linked = new JsonObject();
        JsonArray uuids = req.body.getAsJsonArray("uuids");
        if (uuids != null) {
            for (JsonElement uuid : uuids) {
                JsonObject player = players.get(uuid.getAsString());
                linked.add(uuid.getAsString(), player == null ? null : player.get("link"));
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("linked", linked);
        return Dashboard.ok(reply);
    }

    private synchronized Dashboard.Reply lookup(Dashboard.Request req) {
        String uuid = req.query.get("uuid");
        String name = req.query.get("name");
        JsonObject player = uuid != null ? players.get(uuid) : null;
        for (JsonObject p : players.values()) {
            if (player == null && name != null && name.equalsIgnoreCase(str(p, "name"))) player = p;
        }
        if (player == null) return Dashboard.error(404, "not_found", "기록이 없는 플레이어예요");
        JsonObject profile = new JsonObject();
        for (String key : new String[] {"uuid", "name", "nameHistory", "firstPlayedAt", "firstSeenAt", "lastSeenAt",
                "joinCount", "link"}) {
            if (player.has(key)) profile.add(key, player.get(key));
        }
        JsonArray ips = new JsonArray();
        JsonArray shared = new JsonArray();
        for (Map.Entry<String, JsonElement> e : player.getAsJsonObject("ips").entrySet()) {
            ips.add(e.getValue());
            for (JsonObject other : players.values()) {
                if (other == player || !other.getAsJsonObject("ips").has(e.getKey())) continue;
                JsonObject account = new JsonObject();
                account.addProperty("uuid", str(other, "uuid"));
                account.addProperty("name", str(other, "name"));
                JsonObject link = other.getAsJsonObject("link");
                account.addProperty("linkedDiscordId", link == null ? null : str(link, "discordId"));
                if (!shared.contains(account)) shared.add(account);
            }
        }
        profile.add("recentIps", ips);
        profile.add("sharedIpAccounts", shared);
        return Dashboard.ok(profile);
    }

    /** The refusal text while `set link` says the bot is absent and joins are blocked, else null. */
    private static String botAbsentRefusal(Dashboard dashboard) {
        JsonObject link = dashboard.state("link");
        boolean absent = link.has("botAbsent") && link.get("botAbsent").getAsBoolean();
        boolean block = link.has("blockJoins") && link.get("blockJoins").getAsBoolean();
        return absent && block ? "디스코드 서버에 픽가드 봇이 없어서 지금은 들어올 수 없어요" : null;
    }

    /** The player's record, created on first sight; a new name goes into the name history. */
    private JsonObject record(String uuid, String name) {
        JsonObject player = players.computeIfAbsent(uuid, u -> {
            JsonObject p = new JsonObject();
            p.addProperty("uuid", u);
            p.add("nameHistory", new JsonArray());
            p.add("ips", new JsonObject());
            return p;
        });
        if (name != null && !name.equals(str(player, "name"))) {
            player.addProperty("name", name);
            JsonObject entry = new JsonObject();
            entry.addProperty("name", name);
            entry.addProperty("at", System.currentTimeMillis());
            player.getAsJsonArray("nameHistory").add(entry);
        }
        return player;
    }

    /** The uuid recorded for NAME, else the offline-mode uuid the server gives that name. */
    private synchronized String uuidOf(String name) {
        for (JsonObject p : players.values()) {
            if (name.equalsIgnoreCase(str(p, "name"))) return str(p, "uuid");
        }
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private String randomCode(int length) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        return b.toString();
    }

    private static JsonObject result(boolean ok, String reason, String message) {
        JsonObject o = ok(ok);
        if (reason != null) o.addProperty("reason", reason);
        if (message != null) o.addProperty("message", message);
        return o;
    }

    private static JsonObject ok(boolean ok) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", ok);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
