package com.zendeno.pickguard.reboot;

import java.util.ArrayList;
import java.util.List;

/**
 * 관리자 문구 정리 — 색 코드 문자(§)/제어 문자/DEL 을 빼고 줄당 120자, 최대 12줄로
 * 자르며 끝의 빈 줄을 버린다. 순서는 그대로 보존.
 */
public final class LineSanitizer {

    public static List<String> sanitizeLines(List<String> input) {
        List<String> lines = new ArrayList<String>();
        if (input == null) {
            return lines;
        }
        for (String raw : input) {
            // The limit counts lines before trailing blanks are trimmed, so inner blank lines
            // count toward the 12.
            if (lines.size() >= 12) {
                break;
            }
            StringBuilder sb = new StringBuilder();
            String s = raw == null ? "" : raw;
            // The 120 counts only kept characters; dropped ones do not use up the limit.
            for (int i = 0; i < s.length() && sb.length() < 120; i++) {
                char c = s.charAt(i);
                // c < ' ' also drops tabs and newlines.
                if (c == '§' || c < ' ' || c == 127) {
                    continue;
                }
                sb.append(c);
            }
            lines.add(sb.toString());
        }
        // Only trailing blank lines are removed; leading and inner blank lines stay.
        while (!lines.isEmpty() && TextUtil.isBlank(lines.get(lines.size() - 1))) {
            lines.remove(lines.size() - 1);
        }
        return lines;
    }
}
