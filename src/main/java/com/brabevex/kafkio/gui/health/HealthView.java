/*
 * A ListView showing ClusterHealthLog's stats list itself, so entries added there appear here;
 * each cell shows an entry's text and adds its style class.
 */
package com.brabevex.kafkio.gui.health;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;

/**
 * The health log side pane: the cluster statistics entries of {@link ClusterHealthLog}.
 */
public class HealthView extends ListView<HealthLogEntry> {

	public HealthView() {
		super(ClusterHealthLog.getStatsLog());
		setId("healthView");
		setCellFactory(list -> new ListCell<>() {
			@Override
			protected void updateItem(final HealthLogEntry entry, final boolean empty) {
				super.updateItem(entry, empty);
				// Cells are reused across entries, so the previous entry's style is removed first;
				// only the "success" and "error" classes are cleared.
				getStyleClass().removeAll("success", "error");
				setText(empty || entry == null ? null : entry.text());
				if (!empty && entry != null && entry.style() != null) {
					getStyleClass().add(entry.style());
				}
			}
		});
	}
}
