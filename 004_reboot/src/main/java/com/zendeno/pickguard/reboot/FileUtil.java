package com.zendeno.pickguard.reboot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 파일 읽기/원자적 쓰기와 config.yml 의 최상위 키 읽기. */
public final class FileUtil {

    public static final Charset UTF8 = StandardCharsets.UTF_8;

    /** 읽은 파일 본문. */
    public static final class FileText {
        public final String content;

        FileText(String content) {
            this.content = content;
        }
    }

    /** 파일 전체를 UTF-8 로 읽는다. */
    public static FileText read(File file) throws IOException {
        return new FileText(new String(Files.readAllBytes(file.toPath()), UTF8));
    }

    /** 같은 폴더의 .tmp 에 쓴 뒤 대상과 바꾼다 (원자적 이동이 안 되면 일반 이동). */
    public static void write(File file, String content, Charset charset) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) throw new IOException("폴더를 만들 수 없어요: " + parent);
        File tmp = new File(parent, file.getName() + ".tmp");
        Files.write(tmp.toPath(), content.getBytes(charset));
        try {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** 스트림에서 최대 limit 바이트까지 읽는다 (넘으면 IOException). */
    public static byte[] readBytes(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int r;
        while ((r = in.read(buf)) > 0) {
            if (out.size() + r > limit) throw new IOException("too large");
            out.write(buf, 0, r);
        }
        return out.toByteArray();
    }

    /** 들여쓰기 없는 "key: 값" 줄의 값 (따옴표는 그대로, 따옴표 없는 값의 " #" 주석은 뗀다). 없으면 null. */
    public static String yamlValue(String yaml, String key) {
        if (yaml == null) return null;
        Matcher m = Pattern.compile("(?m)^" + Pattern.quote(key) + "[ \\t]*:([^\\r\\n]*)").matcher(yaml);
        if (!m.find()) return null;
        String value = m.group(1).trim();
        int comment = value.startsWith("\"") || value.startsWith("'") ? -1 : value.indexOf(" #");
        return comment >= 0 ? value.substring(0, comment).trim() : value;
    }

    /** yamlValue 를 따옴표 없이. */
    public static String getYamlValue(String yaml, String key) {
        String value = yamlValue(yaml, key);
        return value == null ? null : TextUtil.unquote(value);
    }
}
