/*
 * A two-column grid filled row by row: add appends a bold "key:" label and the value's text in the
 * next free row, and clear removes every row.
 */
package com.brabevex.kafkio.gui.cluster.topic.produce;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/** Rows of a name and its value, e.g. the metadata of the last record sent. */
public class KeyValueGridPane extends GridPane {

	public KeyValueGridPane() {
		setHgap(10);
		setVgap(4);
	}

	public void clear() {
		getChildren().clear();
	}

	public void add(String key, Object value) {
		Label name = new Label(key + ":");
		name.getStyleClass().add("bold");
		// getRowCount is one past the last used row, so each call appends; String.valueOf shows a
		// null value as "null".
		addRow(getRowCount(), name, new Label(String.valueOf(value)));
	}
}
