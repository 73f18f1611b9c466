/*
 * Wraps one static Guava EventBus shared by the whole program.
 */
package com.brabevex.common.util;

import com.google.common.eventbus.EventBus;

/**
 * The application-wide event bus: listeners register their @Subscribe methods, events are
 * delivered on the posting thread.
 */
public final class EventBusUtils {

	/**
	 * A plain EventBus calls subscribers synchronously, so post() returns only after every handler
	 * has run.
	 */
	private static final EventBus BUS = new EventBus("application");

	private EventBusUtils() {
	}

	public static void register(Object listener) {
		BUS.register(listener);
	}

	public static void post(Object event) {
		BUS.post(event);
	}
}
