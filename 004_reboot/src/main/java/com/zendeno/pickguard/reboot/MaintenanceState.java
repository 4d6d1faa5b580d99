package com.zendeno.pickguard.reboot;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * PickGuardReboot — 점검 모드 상태. 순수 상태+텍스트 빌더. 스레드 안전: 모든 메서드에 synchronized.
 *
 * until==null 은 "무기한/미지정" — 차단 판정에서 기한 없이 계속 차단으로 본다.
 */
public final class MaintenanceState {

    public static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");

    private boolean active;
    private String message = "";
    private Long until; // epoch ms, null = 무기한/미지정

    /**
     * 점검을 켠다. now 이후의 until 만 받고, 지난/현재 시각이나 null 이면 무기한으로 둔다.
     * 변화가 있으면 true.
     */
    public synchronized boolean applyUntil(Long untilEpochMs, long now) {
        // An until equal to now counts as past and becomes indefinite.
        Long newUntil = (untilEpochMs != null && untilEpochMs > now) ? untilEpochMs : null;
        // Nothing changes if maintenance is already on, not hidden locally, and has the same
        // until. The message is left as it is.
        if (active && !localOff && Objects.equals(until, newUntil)) return false;
        active = true;
        localOff = false; // 숨겼던 잠금 화면을 다시 보여 준다
        until = newUntil;
        // The default text is used only when there is no message, so a remote message survives.
        if (message == null || message.trim().isEmpty()) {
            message = "&e서버 점검 중이에요. 잠시 후 다시 와 주세요.";
        }
        return true;
    }

    public synchronized boolean isActive() { return active; }

    public synchronized Long getUntil() { return until; }

    // 원격 점검 상태의 세대(rev). 같은 세대의 재전송은 무시한다.
    private long revision;
    // 로컬에서 점검 화면을 끈 상태.
    private boolean localOff;
    // 원격 점검 상태를 한 번이라도 받았는지.
    private boolean known;
    public synchronized boolean isLocalOff() { return localOff; }

    // 점검 중에도 허용할 id 화이트리스트. 키 = normalizeId().
    private final List<String> allowList = new ArrayList<>();
    static final int MAX_ALLOW = 20;
    static final int MAX_ALLOW_ID = 40;

    /**
     * id 목록을 정규화해 화이트리스트를 통째로 바꾼다 (중복 제거, 최대 20개). 변화가 있으면 true.
     */
    public synchronized boolean setAllowList(List<String> ids) {
        List<String> next = new ArrayList<>();
        if (ids != null) {
            for (String raw : ids) {
                String k = normalizeId(raw);
                // Duplicates are counted after normalisation. Ids beyond the first 20 valid ones
                // are silently dropped.
                if (k != null && !next.contains(k) && next.size() < MAX_ALLOW) {
                    next.add(k);
                }
            }
        }
        // The comparison depends on order, so the same ids in a different order count as a change.
        if (next.equals(allowList)) return false;
        allowList.clear();
        allowList.addAll(next);
        return true;
    }

    /** 화이트리스트 포함 여부 — id/이름 아무나 일치하면 true. */
    public synchronized boolean isAllowed(String name, String id) {
        if (allowList.isEmpty()) return false; // 빠른 길
        String idKey = normalizeId(id);
        String nameKey = normalizeId(name);
        return (idKey != null && allowList.contains(idKey)) || (nameKey != null && allowList.contains(nameKey));
    }

    /** trim·소문자로 정규화하고, UUID 형태면 하이픈을 뺀다. 빈 값이거나 40자를 넘으면 null. */
    static String normalizeId(String value) {
        if (value == null) return null;
        String id = value.trim().toLowerCase(Locale.ROOT);
        if (id.isEmpty() || id.length() > MAX_ALLOW_ID) return null;
        // Only the hyphen at index 8 is checked. A 36-character id with '-' there loses every
        // hyphen and becomes 32 characters.
        if (id.length() == 36 && id.charAt(8) == '-') id = id.replace("-", "");
        return id;
    }

    /** 마지막으로 받은 원격 점검 상태의 세대. */
    public synchronized long getRevision() { return revision; }

    /** now 시점 차단 판정 — 비활성/로컬 off/기한경과(until<=now) 면 false. */
    public synchronized boolean isBlockingAt(long now) {
        // until == now already counts as expired.
        return active && !localOff && (until == null || until > now);
    }

    /** 로컬에서 점검 화면을 끈다. 직전에 차단 중이었으면 true. */
    public synchronized boolean suppressAt(long now) {
        boolean wasBlocking = isBlockingAt(now);
        localOff = true;
        return wasBlocking;
    }

    /**
     * 원격 점검 상태를 반영한다. 이미 받은 세대(rev)와 같으면 아무것도 바꾸지 않고 false.
     */
    public synchronized boolean applyRemote(Boolean onData, String messageData, Long untilData, Long revData) {
        // A missing rev is treated as 0.
        long newRevision = revData == null ? 0L : revData;
        // The first remote state is always applied because known starts false. After that, any
        // different rev is applied, lower ones included.
        if (known && newRevision == revision) return false; // 같은 세대 재전송은 무시
        known = true;
        active = Boolean.TRUE.equals(onData);
        message = (messageData == null) ? "" : messageData;
        // until <= 0 means indefinite.
        until = (untilData != null && untilData > 0L) ? untilData : null;
        revision = newRevision;
        // A new remote state clears a local suppression.
        localOff = false;
        return true;
    }

    /** 점검 모드 해제. 실제로 켜져 있었으면 true. */
    public synchronized boolean deactivate() {
        boolean wasActive = active;
        // revision and known are kept, so a resend of the last rev is still ignored after
        // deactivation.
        active = false; message = ""; until = null; localOff = false;
        return wasActive;
    }

    /** 현재 메시지와 예상 종료 시각(서울 시간)으로 잠금 화면 문구를 만든다. */
    public synchronized String formatDisplay() {
        return buildMessage(message, until, SEOUL);
    }

    /**
     * 점검 모드 잠금 화면 본문 조립. until이 유효(>0, epoch ms)하면 "\n\n예상 종료: HH:mm"을 붙인다.
     * @param zone HH:mm 포매팅 타임존
     */
    public static String buildMessage(String message, Long until, ZoneId zone) {
        StringBuilder msg = new StringBuilder("&c&l🛠 서버 점검 중\n\n").append(message == null ? "" : message);
        if (until != null && until > 0) {
            msg.append("\n\n&7예상 종료: &f")
                    .append(DateTimeFormatter.ofPattern("HH:mm").withZone(zone).format(Instant.ofEpochMilli(until)));
        }
        return translateColors(msg.toString());
    }

    /** & 색코드 → § 치환 (한글 등 다른 문자는 건드리지 않음). */
    public static String translateColors(String text) {
        if (text == null) return "";
        char[] b = text.toCharArray();
        // The loop stops one short of the end, so a trailing lone '&' is left alone. Codes are
        // lowercased: "&C" becomes "§c".
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == '&' && "0123456789abcdefklmnorABCDEFKLMNOR".indexOf(b[i + 1]) >= 0) {
                b[i] = '\u00a7';
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }

    /** 상태를 "키: 값" 줄들로 직렬화한다 (parseFileText 와 짝). */
    public synchronized String toFileText() {
        StringBuilder b = new StringBuilder();
        b.append("# PickGuardReboot 점검 모드 상태 (자동 저장 — 고치지 마세요)\n");
        b.append("known: ").append(known).append('\n');
        b.append("on: ").append(active).append('\n');
        b.append("rev: ").append(revision).append('\n');
        // A null until is written as 0. parseFileText reads 0 back as null.
        b.append("until: ").append(until == null ? 0L : until).append('\n');
        b.append("local-off: ").append(localOff).append('\n');
        // Escaping keeps the message on one quoted line, so the line-based parser can read it
        // back.
        b.append("message: \"").append(escapeQuotes(message)).append("\"\n");
        StringBuilder allow = new StringBuilder();
        for (String id : allowList) allow.append(allow.length() > 0 ? "," : "").append(id);
        b.append("allow: \"").append(allow).append("\"\n");
        return b.toString();
    }

    /** toFileText() 형식의 텍스트를 파싱해 상태를 복원한다. */
    public synchronized void parseFileText(String text) {
        if (text == null) return;
        for (String line : text.split("\r?\n")) {
            // The split is at the first ": ", so a message that itself contains ": " stays intact.
            int sep = line.indexOf(": ");
            if (line.startsWith("#") || sep < 0) continue;
            String key = line.substring(0, sep).trim();
            String value = line.substring(sep + 2).trim();
            try {
                // Unknown keys are ignored. For booleans, anything other than "true" (any case)
                // reads as false.
                if (key.equals("known")) known = Boolean.parseBoolean(value);
                else if (key.equals("on")) active = Boolean.parseBoolean(value);
                else if (key.equals("rev")) revision = Long.parseLong(value);
                else if (key.equals("until")) { long u = Long.parseLong(value); until = u > 0 ? u : null; }
                else if (key.equals("local-off")) localOff = Boolean.parseBoolean(value);
                else if (key.equals("message") && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
                    message = unescapeQuotes(value.substring(1, value.length() - 1));
                else if (key.equals("allow") && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
                    setAllowList(Arrays.asList(value.substring(1, value.length() - 1).split(",")));
            } catch (NumberFormatException ignored) {
                // 손상 줄은 건너뜀 — 나머지 신호는 살린다
            }
        }
    }

    /** 역슬래시·따옴표·줄바꿈을 이스케이프하고 \r 은 버린다. */
    static String escapeQuotes(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : (s == null ? "" : s).toCharArray()) {
            // Backslashes are escaped before quotes, so unescapeQuotes can reverse the two
            // unambiguously.
            if (c == '\\') b.append("\\\\");
            else if (c == '"') b.append("\\\"");
            else if (c == '\n') b.append("\\n");
            else if (c != '\r') b.append(c);
        }
        return b.toString();
    }

    static String unescapeQuotes(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash followed by any character other than 'n' yields that character. A lone
            // trailing backslash is kept as is.
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                b.append(n == 'n' ? '\n' : n);
            } else b.append(c);
        }
        return b.toString();
    }
}
