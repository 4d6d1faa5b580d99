package com.zendeno.pickguard.link;

import java.util.Locale;

// 역할: 디스코드 연동 아이템의 문자열을 검사하고 다듬는 도우미.
final class BridgeText {
    // 역할: 아이템 종류 문자열을 정해진 형태로 다듬는다. 아는 종류면 그 정규 이름, 아니면 null을 돌려준다.
    static String itemType(LinkJson.InboxItem item) {
        if (item == null || item.type == null) {
            return null;
        }
        // Case and surrounding spaces are ignored, and the lowercase name is returned.
        String type = item.type.trim().toLowerCase(Locale.ROOT);
        if ("chat".equals(type) || "ban".equals(type) || "unban".equals(type)
                || "kick".equals(type) || "cmd".equals(type)) {
            return type;
        }
        return null;
    }

    // 역할: 값을 최대 길이 안으로 정리한다.
    static String sanitize(String value, int maxLength) {
        return EventBuffer.sanitize(value, maxLength);
    }

    // 역할: 200자 안으로 정리한 값이 없으면 fallback을 돌려준다.
    static String orDefault(String value, String fallback) {
        String text = sanitize(value, 200);
        return text == null ? fallback : text;
    }

    // 역할: 앞뒤 공백을 자른 이름이 올바른 닉네임이면 돌려주고, 아니면 null.
    static String validNameOrNull(String raw) {
        if (raw == null) {
            return null;
        }
        String name = raw.trim();
        return TextUtils.isValidName(name) ? name : null;
    }

    // 역할: 앞의 / 를 떼고, 비었거나 256자를 넘거나 제어·줄 구분 문자가 있으면 null을 돌려준다.
    static String sanitizeCommand(String value) {
        if (value == null) {
            return null;
        }
        String command = value.trim();
        // Only one leading slash is removed, so "//say" becomes "/say". The length limit applies
        // after removal.
        if (command.startsWith("/")) {
            command = command.substring(1).trim();
        }
        if (command.isEmpty() || command.length() > 256) {
            return null;
        }
        for (int i = 0; i < command.length(); i++) {
            char ch = command.charAt(i);
            // A newline or other control char, DEL, section sign, or Unicode line or paragraph
            // separator rejects the whole command.
            if (ch < ' ' || ch == '\u007F' || ch == '\u00A7'
                    || ch == '\u2028' || ch == '\u2029') {
                return null;
            }
        }
        return command;
    }

    // 역할: 로그용으로 120자를 넘는 명령은 117자에 ... 를 붙여 줄인다.
    static String shortenForLog(String command) {
        if (command == null) {
            return "";
        }
        // 117 chars plus "..." keeps every logged command at 120 chars or fewer.
        return command.length() <= 120 ? command : command.substring(0, 117) + "...";
    }
}
