package com.zendeno.pickguard.punish;

import java.util.ArrayList;
import java.util.List;

/**
 * 서버 설정 파일 글로 프록시(BungeeCord · Velocity) 뒤에서 도는지 본다. 글이 null 이면 아니다.
 */
public final class ProxyDetector {

    /** spigot.yml 의 settings.bungeecord: true. */
    public static boolean isSpigotProxy(String spigotYml) {
        return "true".equalsIgnoreCase(nestedValue(spigotYml, "settings.bungeecord"));
    }

    /** config/paper-global.yml 의 proxies.velocity.enabled, 옛 paper.yml 의 settings.velocity-support.enabled. */
    public static boolean isPaperProxy(String paperGlobalYml, String legacyPaperYml) {
        return "true".equalsIgnoreCase(nestedValue(paperGlobalYml, "proxies.velocity.enabled"))
                || "true".equalsIgnoreCase(nestedValue(legacyPaperYml, "settings.velocity-support.enabled"));
    }

    /** 들여쓰기로 이어진 "a.b.c" 경로의 값 (주석·따옴표는 ConfigReader.getValue 규칙). 없으면 null. */
    static String nestedValue(String text, String path) {
        if (text == null) return null;
        List<Integer> indents = new ArrayList<Integer>();
        List<String> keys = new ArrayList<String>();
        for (String line : text.split("\r?\n")) {
            String body = line.trim();
            int colon = body.indexOf(':');
            if (body.startsWith("#") || colon <= 0) continue;
            int indent = line.indexOf(body.charAt(0));
            // 이 줄과 같거나 더 깊은 들여쓰기의 상위 키는 끝났다.
            while (!indents.isEmpty() && indents.get(indents.size() - 1) >= indent) {
                indents.remove(indents.size() - 1);
                keys.remove(keys.size() - 1);
            }
            String key = body.substring(0, colon).trim();
            String value = ConfigReader.getValue(body, key);
            if (value == null || value.isEmpty()) {
                indents.add(indent);
                keys.add(key);
            } else if (path.equals(keys.isEmpty() ? key : String.join(".", keys) + "." + key)) {
                return value;
            }
        }
        return null;
    }
}
