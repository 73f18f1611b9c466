/*
 * Builds the log-directory table's columns from a column spec, one switch case per column type.
 * Each case sets a Text header with a tooltip of the same display name, a cell value factory
 * reading the row's BrokerLogdirDTO, and a TableCellFactory that renders the value with
 * String.valueOf.
 */
package com.brabevex.kafkio.gui.cluster.broker.tabs.logdirs;

import app.table.TableCellFactory;
import com.brabevex.kafkio.logic.kafka.pt.model.BrokerLogdirDTO;

import javafx.beans.property.ReadOnlyLongWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Text;

import org.slf4j.LoggerFactory;

public class LogDirColumnFactory {

	// Creates the class logger on class load
	static {
		LoggerFactory.getLogger(LogDirColumnFactory.class);
	}

	/**
	 * Static and stateless; a spec type with no case here yields null, and a null type makes the
	 * switch throw a NullPointerException.
	 */
	public static LogDirColumn<?> createColumn(LogDirColumnSpec column) {
		LogDirColumn<?> newColumn = null;

		switch (column.getType()) {
			case NAME -> {
				LogDirColumn<String> nameColumn = new LogDirColumn<>(column);
				var header = new Text(LogDirColumnSpec.Type.NAME.getDisplayName());
				header.getStyleClass().add("mainTable-header");
				Tooltip.install(header, new Tooltip(LogDirColumnSpec.Type.NAME.getDisplayName()));
				nameColumn.setGraphic(header);
				nameColumn.setCellValueFactory(t -> new ReadOnlyStringWrapper(t.getValue().getName()));
				new TableCellFactory<BrokerLogdirDTO, String>().setTextProvider(String::valueOf).install(nameColumn);
				newColumn = nameColumn;
			}
			case ERROR -> {
				LogDirColumn<String> errorColumn = new LogDirColumn<>(column);
				var header = new Text(LogDirColumnSpec.Type.ERROR.getDisplayName());
				header.getStyleClass().add("mainTable-header");
				Tooltip.install(header, new Tooltip(LogDirColumnSpec.Type.ERROR.getDisplayName()));
				errorColumn.setGraphic(header);
				// Whatever getError returns is passed into the cell unchanged, including null.
				errorColumn.setCellValueFactory(t -> new ReadOnlyStringWrapper(t.getValue().getError()));
				new TableCellFactory<BrokerLogdirDTO, String>().setTextProvider(value -> String.valueOf(value)).install(errorColumn);
				newColumn = errorColumn;
			}
			case TOPICS -> {
				LogDirColumn<Number> topicsColumn = new LogDirColumn<>(column);
				var header = new Text(LogDirColumnSpec.Type.TOPICS.getDisplayName());
				header.getStyleClass().add("mainTable-header");
				Tooltip.install(header, new Tooltip(LogDirColumnSpec.Type.TOPICS.getDisplayName()));
				topicsColumn.setGraphic(header);
				// Counts the topics in the directory; a null topics list throws a
				// NullPointerException when the cell value is requested.
				topicsColumn.setCellValueFactory(t -> new ReadOnlyLongWrapper(t.getValue().getTopics().size()));
                new TableCellFactory<BrokerLogdirDTO, Number>().setTextProvider(value -> String.valueOf(value)).install(topicsColumn);
				newColumn = topicsColumn;
            }
			case PARTITIONS -> {
				LogDirColumn<Number> partitionsColumn = new LogDirColumn<>(column);
				var header = new Text(LogDirColumnSpec.Type.PARTITIONS.getDisplayName());
				header.getStyleClass().add("mainTable-header");
				Tooltip.install(header, new Tooltip(LogDirColumnSpec.Type.PARTITIONS.getDisplayName()));
				partitionsColumn.setGraphic(header);
				// Sums partition counts over all topics of the directory, e.g. topics with 3 and 5
				// partitions give 8; an empty topic list gives 0.
				partitionsColumn.setCellValueFactory(t -> new ReadOnlyLongWrapper(t.getValue().getTopics().stream()
						.mapToInt(topic -> topic.getPartitions().size()).sum()));
				new TableCellFactory<BrokerLogdirDTO, Number>().setTextProvider(String::valueOf).install(partitionsColumn);
				newColumn = partitionsColumn;
			}
		}
		// Null only when no case matched the spec's type.
		return newColumn;
	}
}
