package com.zendeno.pickguard.punish;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * IP 정규화·예약 대역 판정·키 해시.
 * <h2>정규화</h2>
 * 맵 키("/1.2.3.4:port", "1.2.3.4"), 호스트명 접두("host/1.2.3.4"), 대괄호 표기("[::1]:9999"),
 * 존 표기("fe80::1%eth0")를 모두 주소 바이트로 바꾼다 — 표시형이 달라도
 * 같은 주소면 같은 키가 나온다.
 */
public final class IpAddresses {

    /** 정규화된 주소 바이트(4 또는 16). */
    public static final class IpAddress {
        public final byte[] bytes;

        IpAddress(byte[] bytes) { this.bytes = bytes; }

        public boolean isIpv4() { return bytes.length == 4; }
    }

    /**
     * 문자열을 주소로 정규화한다. null·너무 긴 입력·형식 오류면 null.
     */
    public static IpAddress parse(String text) {
        // The length limit applies to the raw input, before trimming or any other parsing.
        if (text == null || text.length() > 80) {
            return null;
        }

        String cur = text.trim();
        if (cur.startsWith("/")) { // 맵 키 형태 "/1.2.3.4:port" 또는 "/1.2.3.4"
            cur = cur.substring(1);
        }
        int slash = cur.indexOf('/');
        if (slash >= 0) { // 호스트명 접두 "host/1.2.3.4" 는 '/' 뒤만 쓴다
            cur = cur.substring(slash + 1);
        }
        if (cur.startsWith("[")) { // 대괄호 표기 "[::1]:9999" / "[::1]"
            int end = cur.indexOf(']');
            if (end < 0) { // 형식 오류
                return null; 
            }
            // Any ":port" after ']' is discarded along with the brackets.
            cur = cur.substring(1, end);
        } else if (cur.indexOf(':') >= 0 && cur.indexOf(':') == cur.lastIndexOf(':') && cur.indexOf('.') > 0) {
            // IPv4 의 host:port 꼬리만 떼어 낸다("fd00::8:1" 같은 IPv6 는 건드리지 않음).
            cur = cur.substring(0, cur.indexOf(':'));
        }

        int zone = cur.indexOf('%');
        if (zone >= 0) { // 존 인덱스("fe80::1%eth0") 제거
            cur = cur.substring(0, zone); 
        }
        cur = cur.toLowerCase(Locale.ROOT);

        // 45 characters is the longest IPv6 text form, including one with an embedded IPv4 part.
        if (cur.isEmpty() || cur.length() > 45) {
            return null; 
        }
        // Only hex digits, dots and colons pass, so the InetAddress call below receives only
        // literal-looking text.
        for (int i = 0; i < cur.length(); i++) {
            char c = cur.charAt(i);
            boolean ok = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || c == '.' || c == ':';
            if (!ok) { // 형식 오류
                return null; 
            }
        }

        if (cur.indexOf(':') < 0) {
            // IPv4 리터럴: 이름 해석 없이 자릿수로 직접 판정한다.
            String[] parts = cur.split("\\.", -1);
            if (parts.length != 4) { // 형식 오류
                return null; 
            }
            byte[] out = new byte[4];
            for (int i = 0; i < 4; i++) {
                if (parts[i].isEmpty() || parts[i].length() > 3) {
                    return null; // 형식 오류
                }

                for (int j = 0; j < parts[i].length(); j++) {
                    if (!Character.isDigit(parts[i].charAt(j))) {
                        return null; // 형식 오류
                    }
                }

                int n = Integer.parseInt(parts[i]);
                // E.g. "256" has three digits and passes the length check, but it is rejected
                // here.
                if (n > 255) { // 값 초과
                    return null;
                }

                out[i] = (byte) n;
            }

            return new IpAddress(out);
        }

        // IPv6 리터럴은 InetAddress 로 해석한다.
        byte[] ip;
        try {
            ip = InetAddress.getByName(cur).getAddress();
        } catch (UnknownHostException ex) {
            return null; // 형식 오류
        } catch (RuntimeException ex) {
            return null; // 형식 오류
        }

        // A 4-byte result is used directly as an IPv4 address.
        if (ip.length == 4) {
            return new IpAddress(ip);
        }

        if (ip.length != 16) {
            return null;
        }

        boolean isV4mapped = true;
        // ::ffff:a.b.c.d is 10 zero bytes, then 0xFF 0xFF, then the four IPv4 bytes.
        for (int i = 0; i < 10; i++) {
            if (ip[i] != 0) {
                isV4mapped = false;
                break;
            }
        }

        // IPv4-매핑("::ffff:1.2.3.4")은 순수 IPv4 와 구별하지 않고 IPv4 키로 합친다.
        if (isV4mapped && (ip[10] & 0xFF) == 0xFF && (ip[11] & 0xFF) == 0xFF) {
            return new IpAddress(new byte[] { ip[12], ip[13], ip[14], ip[15] });
        }

        return new IpAddress(ip);
    }

    /** 주소의 맵 키 목록. 해석 불가이거나 예약 대역이면 빈 목록. */
    public static List<String> ipKeys(String ip) {
        // isReserved also returns true when parse fails, so the parse below never yields null.
        if (isReserved(ip)) {
            return Collections.emptyList(); 
        }

        IpAddress parsed = parse(ip);
        List<String> keys = new ArrayList<String>(1);
        keys.add(keyOf(parsed));
        return keys;
    }

    /** 표시 정규형 → 맵 키("4:" 무패딩 점표기 / "6:" 비분할 소문자 hex-32). 예약 판정은 안 한다. */
    static String keyOf(IpAddress addr) {
        return addr.isIpv4()
                ? v4Key(addr.bytes)
                : "6:" + toHex(addr.bytes, 16);
    }

    /** 해석 불가이거나 예약 대역이면 true. */
    public static boolean isReserved(String ip) {
        IpAddress parsed = parse(ip);
        return parsed == null || isReservedAddress(parsed);
    }

    static String v4Key(byte[] bytes) {
        // 표시 정규형이 곧 맵 키다("1.02.3.4" 와 "1.2.3.4" 는 같은 키).
        return "4:" + (bytes[0] & 0xFF) + "." + (bytes[1] & 0xFF)
                + "." + (bytes[2] & 0xFF) + "." + (bytes[3] & 0xFF);
    }

    // ===== 암호: HMAC-SHA256 =====

    /**
     * 정규 키를 HMAC-SHA256 으로 해시한다.
     *
     * @return HMAC 앞 16바이트의 소문자 hex 32자
     */
    public static String hmacKey(byte[] hmacKeyBytes, String normalizedKey) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(hmacKeyBytes, "HmacSHA256"));
            // The output is the first 16 of the 32 MAC bytes, as 32 lowercase hex characters.
            return toHex(mac.doFinal(normalizedKey.getBytes("UTF-8")), 16);
        } catch (Exception e) {
            throw new IllegalStateException("HMAC-SHA256 을 쓸 수 없어요", e);   // JVM 에는 반드시 존재
        }
    }

    /**
     * HMAC 키로 주소의 매칭 키 목록을 만든다. 키가 없거나 예약 대역이면 빈 목록.
     */
    public static List<String> hmacKeys(byte[] hmacKeyBytes, String ip) {
        // Without a key no IP matching is possible, so an empty list is returned instead of plain
        // keys.
        if (hmacKeyBytes == null || hmacKeyBytes.length == 0) {
            return Collections.emptyList();
        }

        List<String> keys = ipKeys(ip);
        if (keys.isEmpty()) {
            return keys;
        }

        List<String> wrapped = new ArrayList<String>(keys.size());
        for (String key : keys) {
            wrapped.add(hmacKey(hmacKeyBytes, key));
        }
        return wrapped;
    }

    static String toHex(byte[] bytes, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            // Reads exactly len bytes from the start and writes 2*len lowercase hex characters.
            int b = bytes[i] & 0xFF;
            sb.append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 15, 16));
        }
        return sb.toString();
    }

    // ===== 분류: 예약 대역 =====

    /** 예약(비공인) 대역이면 true. */
    public static boolean isReservedAddress(IpAddress addr) {
        byte[] b = addr.bytes;
        if (addr.isIpv4()) {
            return inAnyRange(b, 0);
        }

        boolean isV4Mapped = true;
        for (int i = 0; i < 10; i++) {
            isV4Mapped = isV4Mapped && b[i] == 0;
        }

        if (isV4Mapped && (b[10] & 0xFF) == 0xFF && (b[11] & 0xFF) == 0xFF) {
            return inAnyRange(b, 12);
        }

        // NAT64(64:ff9b::/96)는 임베디드 IPv4 로 판정한다.
        boolean isV4Compat = true;
        // Bytes 4..11 must be zero for 64:ff9b::/96; the IPv4 address sits in bytes 12..15.
        for (int i = 4; i < 12; i++) {
            isV4Compat = isV4Compat && b[i] == 0;
        }

        if (b[0] == 0 && (b[1] & 0xFF) == 0x64 && (b[2] & 0xFF) == 0xFF && (b[3] & 0xFF) == 0x9B && isV4Compat) {
            return inAnyRange(b, 12);
        }

        // 6to4(2002::/16)는 임베디드 IPv4 로 판정한다.
        if ((b[0] & 0xFF) == 0x20 && (b[1] & 0xFF) == 0x02) {
            // In 6to4 the embedded IPv4 address is bytes 2..5.
            return inAnyRange(b, 2);
        }

        // The table is checked before the 2000::/3 rule because some rows, such as 2001:db8::/32,
        // lie inside 2000::/3.
        for (int[] range : reservedV6) {
            if (matchesPrefix(b, 0, range, range[range.length - 1])) {
                return true;
            }
        }

        // 2000::/3 밖은 예약으로 본다.
        return (b[0] & 0xFF & 0xE0) != 0x20;
    }

    /** off 위치의 4바이트가 IPv4 예약 대역표에 드는지. */
    private static boolean inAnyRange(byte[] b, int off) {
        for (int[] r : reservedV4) {
            if (matchesPrefix(b, off, r, r[4])) {
                return true;
            }
        }

        return false;
    }

    /** off 부터의 바이트가 addr 의 앞 prefixLen 비트와 같은지(addr 마지막 요소는 접두 길이). */
    private static boolean matchesPrefix(byte[] b, int off, int[] addr, int prefixLen) {
        for (int i = 0; i < prefixLen; i++) {
            int bit = 0x80 >> (i & 7);
            int idx = i >> 3;
            // Prefix bytes beyond the bytes listed in a row are expected to be zero.
            int expected = (idx < addr.length - 1) ? addr[idx] : 0;
            if (((b[off + idx] & 0xFF) & bit) != (expected & bit)) {
                return false;
            }
        }

        return true;
    }

    /** IPv4 예약 대역(마지막 요소 = 접두 길이). */
    private static final int[][] reservedV4 = {
        { 0, 0, 0, 0, 8 },
        { 10, 0, 0, 0, 8 },
        { 100, 64, 0, 0, 10 },      // RFC 6598 공유 주소
        { 127, 0, 0, 0, 8 },
        { 169, 254, 0, 0, 16 },
        { 172, 16, 0, 0, 12 },
        { 192, 0, 0, 0, 24 },
        { 192, 0, 2, 0, 24 },
        { 192, 88, 99, 0, 24 },     // 6to4 relay anycast
        { 192, 168, 0, 0, 16 },
        { 198, 18, 0, 0, 15 },      // 벤치마크
        { 198, 51, 100, 0, 24 },
        { 203, 0, 113, 0, 24 },
        { 224, 0, 0, 0, 4 },
        { 240, 0, 0, 0, 4 }
    };

    /** IPv6 예약 대역(마지막 요소 = 접두 길이). */
    private static final int[][] reservedV6 = {
        { 0x00, 0x64, 0xFF, 0x9B, 0, 1, 48 },      // NAT64 로컬 접두사(RFC 8215)
        { 0x01, 0, 0, 0, 0, 0, 0, 0, 64 },
        { 0x20, 0x01, 0, 0, 23 },
        { 0x20, 0x01, 0x0D, 0xB8, 32 },
        { 0x3F, 0xFF, 0, 20 },
        { 0x5F, 0, 16 }
    };
}
