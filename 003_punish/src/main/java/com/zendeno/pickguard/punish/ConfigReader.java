package com.zendeno.pickguard.punish;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 설정·데이터 파일 I/O — UTF-8 텍스트 읽기, 최상위 YAML 키 값 읽기, .tmp 를 거친 원자적 쓰기.
 */
public final class ConfigReader {

    public static final Charset UTF8 = StandardCharsets.UTF_8;

    /** 읽은 파일 본문. */
    public static final class FileText {
        public final String text;

        FileText(String text) {
            this.text = text;
        }
    }

    /** 파일을 UTF-8 텍스트로 읽는다 (앞의 BOM 은 뺀다). */
    public static FileText readFile(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), UTF8);
        return new FileText(text.startsWith("\uFEFF") ? text.substring(1) : text);
    }

    /**
     * 들여쓰기 없는 "key: value" 줄의 값. 따옴표는 벗기고, 따옴표 없는 값은 " #" 뒤 주석을 뗀다.
     * 키가 없으면 null.
     */
    public static String getValue(String text, String key) {
        if (text == null || key == null) return null;
        for (String line : text.split("\r?\n")) {
            if (!line.startsWith(key)) continue;
            String rest = line.substring(key.length()).trim();
            if (!rest.startsWith(":")) continue;
            String value = rest.substring(1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.indexOf('"', 1) > 0) {
                return value.substring(1, value.lastIndexOf('"')).replaceAll("\\\\(.)", "$1");
            }
            if (value.length() >= 2 && value.startsWith("'") && value.indexOf('\'', 1) > 0) {
                return value.substring(1, value.lastIndexOf('\'')).replace("''", "'");
            }
            int comment = value.indexOf(" #");
            return (comment >= 0 ? value.substring(0, comment) : value.startsWith("#") ? "" : value).trim();
        }
        return null;
    }

    /** 스트림에서 최대 limit 바이트까지 읽는다 (넘는 부분은 읽지 않는다). */
    public static byte[] readAtMost(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while (out.size() < limit && (read = in.read(buffer, 0, Math.min(buffer.length, limit - out.size()))) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** 원자적 쓰기 — 옆에 .tmp 를 채운 뒤 대상과 바꾼다. */
    public static void writeFile(File file, String content, Charset charset) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("폴더를 만들 수 없어요: " + parent);
        }
        File tmp = new File(parent, file.getName() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            out.write(content.getBytes(charset));
        } finally {
            out.close();
        }
        try {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
