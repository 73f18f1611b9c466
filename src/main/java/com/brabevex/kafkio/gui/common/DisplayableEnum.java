/*
 * Interface for enum constants with a user-facing name, plus a static test of whether a column is
 * among a table's visible leaf columns.
 */
package com.brabevex.kafkio.gui.common;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * An enum constant with a text for the user.
 */
public interface DisplayableEnum {

	String getDisplayName();

	/**
	 * True while the column is not shown in the table; its comparators then skip their tie-break.
	 */
	static boolean isTieBreakDisabled(TableView<?> table, TableColumn<?, ?> column) {
		// Only leaf columns count, so a hidden column, or a group header over nested columns,
		// reads as not shown.
		return !table.getVisibleLeafColumns().contains(column);
	}
}
