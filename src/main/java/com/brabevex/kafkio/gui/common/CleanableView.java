/*
 * A view offers cleanupToClose so the code closing it can release what it holds.
 */
package com.brabevex.kafkio.gui.common;

/**
 * A view that releases what it holds (streams, listeners) when its tab or window closes.
 */
public interface CleanableView {

	void cleanupToClose();
}
