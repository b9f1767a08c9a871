package net.fennora.server;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes the stats server's request bodies and X-DEVICE / X-CLIENT headers as one-line Base64 of
 * their UTF-8 text.
 */
public final class PayloadCodec {
	public static String encode(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
