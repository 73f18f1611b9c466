/*
 * Sleeps without a checked exception.
 */
package com.brabevex.common.util;

import java.util.concurrent.TimeUnit;

public final class ThreadUtils {

	private ThreadUtils() {
	}

	/** Sleeps; an interrupt ends the sleep early and stays set on the thread. */
	public static void sleep(long duration, TimeUnit unit) {
		try {
			unit.sleep(duration);
		} catch (InterruptedException e) {
			// Setting the flag again lets callers further up see the interrupt and stop.
			Thread.currentThread().interrupt();
		}
	}
}
