package com.zendeno.pickguard.link;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** 파일 I/O 유틸 — 본문 키 치환, 인코딩 안전 읽기/쓰기. */
public final class FileIO {

	public static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * "key:" / "key :" 로 시작하는 줄을 찾아 값을 바꾸고, 없으면 파일 끝(들여쓰기 없이)에 추가합니다.
	 * 줄 머리만 검사하므로 주석 줄(#discord: x)은 건드리지 않습니다. 값은 큰따옴표로 감쌉니다.
	 */
	public static String upsertKey(final String text, final String key, final String value) {
		// Backslashes are escaped before quotes, so the backslash added for a quote is not
		// doubled. For example, a"b\c becomes "a\"b\\c".
		final String q = '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
		// (?m) makes ^ match at every line start, and the key is quoted, so its characters are
		// literal. Only an unindented key matches, only the first match is replaced, and the rest
		// of that line is overwritten.
		final java.util.regex.Matcher m = java.util.regex.Pattern
				.compile("(?m)^" + java.util.regex.Pattern.quote(key) + "[ \\t]*:[^\\r\\n]*").matcher(text);
		if (m.find()) {
			return text.substring(0, m.start()) + key + ": " + q + text.substring(m.end());
		}
		// An appended line uses CRLF if the text contains any CRLF.
		final String eol = text.contains("\r\n") ? "\r\n" : "\n";
		final StringBuilder sb = new StringBuilder(text);
		// A line break is added first only for non-empty text that does not already end with '\n'.
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
			sb.append(eol);
		}
		sb.append(key).append(": ").append(q).append(eol);
		return sb.toString();
	}

	/** 디코딩 결과 — 원본 바이트의 charset 도 함께 돌려줍니다(쓰기 시 같은 charset 으로 재인코딩해야 손실 없음). */
	public static final class DecodedText {
		public final String text;
		public final Charset charset;

		public DecodedText(final String text, final Charset charset) {
			this.text = text;
			this.charset = charset;
		}
	}

	/**
	 * 바이트를 텍스트로 디코딩합니다. 정상 UTF-8 이면 UTF-8 로(BOM 은 건너뜀), 아니면 플랫폼 기본
	 * charset 으로 디코딩합니다. 반환값은 텍스트와 쓸 때 사용할 charset 입니다.
	 * @param bytes 디코딩할 바이트
	 * @return 텍스트와 charset 이 담긴 결과
	 */
	public static DecodedText decodeBytes(final byte[] bytes) {
		int off = 0;
		// A UTF-8 BOM is skipped. Writing with getBytes does not add it back.
		if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
			off = 3;
		}
		final ByteBuffer buf = ByteBuffer.wrap(bytes, off, bytes.length - off);
		try {
			// REPORT makes any invalid sequence throw, so the whole input falls back to the
			// default charset instead of getting replacement characters.
			final String s = UTF8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(buf).toString();
			return new DecodedText(s, UTF8);
		} catch (CharacterCodingException e) {
			final Charset fallback = Charset.defaultCharset();
			return new DecodedText(new String(bytes, off, bytes.length - off, fallback), fallback);
		}
	}

	/**
	 * 파일을 텍스트로 읽고 charset 을 감지합니다(UTF-8 우선, 실패 시 플랫폼 기본).
	 *
	 * @param f 읽을 파일
	 * @return 디코딩된 텍스트와 원본 charset
	 */
	public static DecodedText readDecoded(final File f) throws IOException {
		try {
			final InputStream in = new FileInputStream(f);
			try {
				// Files over 4 MiB (4,194,304 bytes) fail, and the IOException is rethrown
				// unchecked.
				return decodeBytes(readLimited(in, 4 * 1024 * 1024));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/** 스트림에서 텍스트를 읽습니다(감지된 charset 반환). 스트림은 닫습니다. */
	public static DecodedText readDecoded(final InputStream in) throws IOException {
		try {
			return decodeBytes(readLimited(in, 4 * 1024 * 1024));
		} finally {
			in.close();
		}
	}

	/**
	 * 원자적 쓰기 — 임시 파일(.tmp)을 만들고 채운 뒤 대상과 교체합니다.
	 * 지정한 charset 으로 인코딩합니다(읽을 때 감지한 것을 넘기면 원본 보존).
	 */
	public static void writeAtomic(final File file, final String content, final Charset charset) {
		try {
			final File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists() && !parent.mkdirs()) {
				throw new IOException("폴더를 만들 수 없어요: " + parent);
			}
			// The temp file sits beside the target so the move can be atomic on one file system. A
			// leftover .tmp is overwritten.
			final File tmp = new File(parent, file.getName() + ".tmp");
			final OutputStream out = new FileOutputStream(tmp);
			try {
				out.write(content.getBytes(charset));
				out.flush();
			} finally {
				out.close();
			}
			// 원자적 이동이 안 되면 일반 이동으로 폴백합니다.
			try {
				Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException e) {
				// This fallback still replaces the target, but not atomically.
				Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/** 스트림에서 최대 limit 바이트까지 읽습니다(초과 시 예외). */
	public static byte[] readLimited(final InputStream in, final int limit) throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final byte[] buf = new byte[8192];
		int r;
		while ((r = in.read(buf)) > 0) {
			// The limit is checked before writing: exactly limit bytes is accepted, and limit + 1
			// is rejected.
			if (baos.size() + r > limit) {
				throw new IOException("too large");
			}
			baos.write(buf, 0, r);
		}
		return baos.toByteArray();
	}

	/** 검사 예외를 선언 없이 그대로 던집니다. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The cast is erased, so a checked exception escapes undeclared. The return type only lets
		// callers write "throw sneakyThrow(e)"; this method never returns.
		throw (T) thrown;
	}
}
