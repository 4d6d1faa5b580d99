package com.zendeno.pickguard.link;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 화면에 찍히는 문구를 한곳으로 모은 것.
 * 키로 문구를 찾고, 색코드를 변환한 뒤 "{이름}" 자리표시자를 채움.
 */
public final class Messages {

    private final Map<String, String> translations;

    /* 배포된 기본 문구들. pickWithFallback에서 저장된 값이 기본 문구 그대로인지 확인하는 데 씀. */
    static final Map<String, String> DEFAULTS = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("verify-help",
            "&e/인증 &7— 인증 코드 받기 &8· &e/인증 다시 &7— 새 코드 받기");
        put("freeze-title", "&e디스코드 인증을 진행해주세요");
        put("freeze-subtitle", "&f/인증 &7을 입력하세요");
        put("freeze-actionbar",
            "&e/인증 &f을 입력하면 디스코드 인증 코드를 알려 드려요");
        put("freeze-chat",
            "{prefix}디스코드 인증을 마칠 때까지 이 자리에서 기다려 주세요. &e/인증&f 을 입력하면 인증 코드를 알려 드려요.");
        put("freeze-reminder",
            "&7[픽가드] 디스코드에서 인증을 마치면 몇 초 안에 자동으로 풀려요 · 새 코드: &e/인증 다시");
        put("freeze-command-blocked",
            "&c[픽가드] 인증 전에는 /인증 만 쓸 수 있어요");
        put("freeze-chat-blocked",
            "&c[픽가드] 인증 전에는 채팅할 수 없어요 — /인증 으로 코드를 받아 주세요");
        put("freeze-relock-subtitle",
            "&f/인증 &7으로 다시 인증해 주세요");
        put("freeze-relock-chat",
            "{error-prefix}디스코드 인증이 해제됐어요. &e/인증&f 으로 다시 인증해 주세요.");
    }});

    public Messages(Map<String, String> merged) {
        // Copied, so later changes to the caller's map do not show up here.
        this.translations = Collections.unmodifiableMap(new HashMap<String, String>(merged));
    }

    /* 값을 검열(sanitizeText) 없이 그대로 넣어야 하는 경우엔 이걸로 감싸서 넘김. */
    public static RawText raw(String value) {
        return new RawText(value);
    }

    /** 저장된 값이 기본 문구(DEFAULTS) 그대로면 새 값(fallback)으로 바꿈.
     * 운영자가 직접 고친 값(DEFAULTS랑 다름)은 그대로 둠. */
    static String pickWithFallback(String key, String saved, String fallback) {
        if (saved == null) return fallback;
        String shipped = DEFAULTS.get(key);
        // Replaced only when the saved text exactly equals the shipped default. Keys with no
        // default, or a null fallback, keep the saved value.
        return (shipped != null && fallback != null && shipped.equals(saved)) ? fallback : saved;
    }

    public boolean has(String key) {
        return this.translations.containsKey(key);
    }

    public String lookup(String key) {
        String value = this.translations.get(key);
        return (value != null) ? value : key; // 번역이 없으면 키 이름을 그대로 보여줌.
    }

    public String formatKey(String key, Object... args) {
        return renderTemplate(lookup(key), args);
    }

    /** 색코드를 변환한 뒤 자리표시자를 채움. 값은 RawText가 아니면 sanitizeText를 거침. */
    public String renderTemplate(String template, Object... args) {
        String out = TextUtils.translateColorCodes(template);
        // A template with no '{' skips building the value map.
        if (out.indexOf('{') < 0) return out;

        Map<String, String> values = new HashMap<String, String>();
        // prefix and error-prefix are always available; a same-named arg overrides them because
        // args are put afterwards.
        values.put("prefix", TextUtils.translateColorCodes(lookup("prefix")));
        values.put("error-prefix", TextUtils.translateColorCodes(lookup("error-prefix")));
        // Args are name/value pairs; an unpaired last arg is ignored.
        for (int i = 0; i + 1 < args.length; i += 2) {
            String name = String.valueOf(args[i]);
            Object val = args[i + 1];
            values.put(name, (val instanceof RawText)
                ? ((RawText) val).text
                : TextUtils.sanitizeText((val == null) ? "" : String.valueOf(val)));
        }
        return fillPlaceholders(out, values);
    }

    /* 값 속 '{...}'는 다시 파싱 안 함.
     * 닫는 괄호가 없거나, 너무 길거나, 모르는 이름이면 그대로 둠. */
    static String fillPlaceholders(String s, Map<String, String> values) {
        StringBuilder out = new StringBuilder(s.length() + 32);
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '{') {
                int end = s.indexOf('}', i + 1);
                // The name must be 1 to 39 characters long, so "{}" and over-long runs stay as
                // literal text.
                if (end > i + 1 && end - i <= 40) {
                    String value = values.get(s.substring(i + 1, end));
                    // The value is appended as-is and scanning resumes after the '}', so braces
                    // inside values are never expanded.
                    if (value != null) { out.append(value); i = end + 1; continue; }
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    public String stateLabel(boolean on) {
        return formatKey(on ? "state-on" : "state-off");
    }

    public String errorMessage(ApiException e) {
        if (e == null) return formatKey("error-unknown", "code", "?");
        // A non-blank server detail wins over every code-based message.
        if (!TextUtils.isBlank(e.detail)) return TextUtils.sanitizeText(e.detail);
        if ("network".equals(e.errorCode) || "timeout".equals(e.errorCode)) return formatKey("error-network");
        if ("bad_response".equals(e.errorCode)) return formatKey("error-bad-response");
        // Color codes are stripped here, unlike the not-paired text from describeFailure for
        // unauthorized errors.
        if ("unpaired".equals(e.errorCode)) return TextUtils.stripColorCodes(formatKey("not-paired"));
        return formatKey("error-unknown", "code", e.errorCode);
    }

    public String describeFailure(ApiException e) {
        if (e != null && e.isUnauthorized()) return formatKey("not-paired");
        // Wrapped in raw so the already-built message is not run through sanitizeText a second
        // time.
        return formatKey("error", "message", raw(errorMessage(e)));
    }

    /**
     * 검열 없이 그대로 넣을 값을 표시하는 얇은 타입 (raw()가 돌려줌).
     */
    public static final class RawText {
        final String text;
        RawText(String text) { this.text = (text == null) ? "" : text; }
        @Override public String toString() { return this.text; }
    }
}
