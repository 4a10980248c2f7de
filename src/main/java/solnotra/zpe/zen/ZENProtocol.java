package solnotra.zpe.zen;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * The ZEN wire format shared by ZENServer and ZENClient: one message per line. The client first
 * sends HELLO and the server answers HELLO; then each command line gets one reply line, "OK "
 * followed by what the command printed and returned, or "ERR " followed by the error. With a key,
 * each line is the base64 of a 12-byte IV and the AES-GCM ciphertext of the message, under the
 * SHA-256 of the key; a wrong key fails the GCM check. Without a key, lines are plain text with
 * "\" and line breaks escaped. A refusal is the plain line "REFUSED " and the reason.
 */
final class ZENProtocol {
	static final String HELLO = "ZEN HELLO";
	static final String REFUSED = "REFUSED ";

	private final SecretKeySpec key;
	private final SecureRandom random = new SecureRandom();

	ZENProtocol(String password) {
		try {
			key = password == null ? null : new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)), "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	String encode(String message) {
		if (key == null) {
			return message.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
		}
		try {
			byte[] iv = new byte[12];
			random.nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			byte[] sealed = c.doFinal(message.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + sealed.length).put(iv).put(sealed).array());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the message, or null when the line is missing or cannot be read with this key
	 */
	String decode(String line) {
		if (line == null) {
			return null;
		}
		if (key == null) {
			StringBuilder out = new StringBuilder();
			for (int i = 0; i < line.length(); i++) {
				char ch = line.charAt(i);
				if (ch == '\\' && i + 1 < line.length()) {
					ch = line.charAt(++i);
					ch = ch == 'n' ? '\n' : ch == 'r' ? '\r' : ch;
				}
				out.append(ch);
			}
			return out.toString();
		}
		try {
			byte[] data = Base64.getDecoder().decode(line.trim());
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
			return new String(c.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
