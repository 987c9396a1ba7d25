// Stand-in for org.kobjects.base64.Base64 (kobjects, shipped with ksoap2): standard Base64 with
// padding; decode skips characters outside the alphabet (line breaks, blanks).
package org.kobjects.base64;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class Base64 {
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	private static final int[] VALUES = new int[128];

	static {
		Arrays.fill(VALUES, -1);
		for (int i = 0; i < 64; i++) VALUES[ALPHABET.charAt(i)] = i;
	}

	public static String encode(byte[] data) {
		StringBuilder b = new StringBuilder((data.length + 2) / 3 * 4);
		for (int i = 0; i < data.length; i += 3) {
			int left = data.length - i;
			int n = (data[i] & 255) << 16 | (left > 1 ? (data[i + 1] & 255) << 8 : 0) | (left > 2 ? data[i + 2] & 255 : 0);
			for (int k = 0; k < 4; k++) b.append(k <= left ? ALPHABET.charAt((n >> (18 - 6 * k)) & 63) : '=');
		}
		return b.toString();
	}

	public static byte[] decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 3 / 4);
		int n = 0, bits = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '=') break;
			int v = c < 128 ? VALUES[c] : -1;
			if (v < 0) continue;
			n = n << 6 | v;
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				out.write(n >> bits);
			}
		}
		return out.toByteArray();
	}
}
