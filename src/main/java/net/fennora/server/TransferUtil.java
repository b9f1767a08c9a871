/*
 * Hashes text with MD5 and formats digests as lower-case hex; VersionUpdater also uses hex for
 * file digests.
 */
package net.fennora.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class TransferUtil {
	/** Lower-case hex MD5 of the text's UTF-8 bytes. */
	public static String md5(String text) throws NoSuchAlgorithmException {
		return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	static String hex(byte[] bytes) {
		StringBuilder b = new StringBuilder();
		for (byte x : bytes)
			b.append(String.format("%02x", x & 0xff));
		return b.toString();
	}
}
