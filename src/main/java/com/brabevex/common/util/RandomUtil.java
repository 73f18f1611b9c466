/*
 * Builds random alphanumeric strings from a 62-character set.
 */
package com.brabevex.common.util;

import java.util.concurrent.ThreadLocalRandom;

public final class RandomUtil {

	private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	private RandomUtil() {
	}

	/** Random letters and digits, usable in topic, group and Avro names. */
	public static String randomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// ThreadLocalRandom shares no state across threads; length 0 yields an empty string.
			sb.append(CHARS.charAt(ThreadLocalRandom.current().nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}
