/*
 * Record pairing a row item with a cell value; the get-prefixed methods return the same components
 * as item() and value().
 */
package com.brabevex.kafkio.gui.common;

/**
 * A cell value together with its row item, so comparators can break ties on the row.
 */
public record CellValue<R, V>(R item, V value) {

	public R getItem() {
		return item;
	}

	public V getValue() {
		return value;
	}
}
