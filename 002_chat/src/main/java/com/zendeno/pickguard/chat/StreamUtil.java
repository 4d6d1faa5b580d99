/*
 * Reads an input stream into a byte array and fails once the total would pass a limit; CHARSET is
 * a shared UTF-8 constant.
 */
package com.zendeno.pickguard.chat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** 스트림 도우미. */
final class StreamUtil {

    static final Charset CHARSET = StandardCharsets.UTF_8;

    private StreamUtil() {
    }

    /** 스트림에서 최대 limit 바이트까지 읽는다(넘으면 IOException). */
    static byte[] readLimited(InputStream in, int limit) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];
        int r;
        while ((r = in.read(buf)) > 0) {
            // The check runs before writing, so exactly limit bytes still pass; with limit 10000,
            // reads of 8192 then 2000 give 10192 and throw.
            if (out.size() + r > limit) {
                throw new IOException("too large");
            }
            out.write(buf, 0, r);
        }
        return out.toByteArray();
    }
}
