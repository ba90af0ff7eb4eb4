package com.obvono.dungeons.util;

/**
 * Standard Base64 with padding, on one line.
 */
public class Base64 {

	public static String encode(byte[] source) {
		// NO_WRAP keeps the output on one line, with no trailing newline.
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
