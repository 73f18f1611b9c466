/*
 * Turns an InfoColumn spec into a table column for ksqlDB StreamInfo rows. The static createColumn
 * switches on the spec's field, builds the column with that field's display name as both header
 * and identifier, binds a read-only string taken from the stream info, and installs a text-only
 * TableCellFactory. The name, topic and both format fields are shown as they are, while the
 * windowed flag is turned into display text.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview;

import app.settings.ConfigurationModel;
import app.table.ColumnUtils;
import app.table.TableCellFactory;

import io.confluent.ksql.api.client.StreamInfo;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.TableColumn;

import lombok.extern.slf4j.Slf4j;

/**
 * Builds StreamInfo table columns, one per InfoColumn field.
 */
@Slf4j
public class StreamColumnFactory extends BaseColumnFactory {
	private final ConfigurationModel configurationModel;

	public StreamColumnFactory(ConfigurationModel configurationModel) {
		this.configurationModel = configurationModel;
	}

	public static TableColumn<StreamInfo, ?> createColumn(InfoColumn spec) {

		// Stays null when the spec's field matches none of the cases, and that null is returned.
		TableColumn<StreamInfo, String> column = null;

		switch (spec.getField()) {

			case NAME:
				String name = InfoColumn.Field.NAME.getDisplayName();
				// The same display name is used for the header text and the column identifier.
				column = createColumn(name, name);
				column.setCellValueFactory(features ->
						new ReadOnlyStringWrapper(features.getValue().getName()));

				new TableCellFactory<StreamInfo, String>()
						.setTextProvider(String::valueOf)
						.install(column);
				break;

			case TOPIC:
				String topic = InfoColumn.Field.TOPIC.getDisplayName();
				column = createColumn(topic, topic);
				column.setCellValueFactory(features ->
						new ReadOnlyStringWrapper(features.getValue().getTopic()));

				new TableCellFactory<StreamInfo, String>()
						.setTextProvider(String::valueOf)
						.install(column);
				break;

			case KEY_FORMAT:
				String keyFormat = InfoColumn.Field.KEY_FORMAT.getDisplayName();
				column = createColumn(keyFormat, keyFormat);
				column.setCellValueFactory(features ->
						new ReadOnlyStringWrapper(features.getValue().getKeyFormat()));

				new TableCellFactory<StreamInfo, String>()
						.setTextProvider(String::valueOf)
						.install(column);
				break;

			case VALUE_FORMAT:
				String valueFormat = InfoColumn.Field.VALUE_FORMAT.getDisplayName();
				column = createColumn(valueFormat, valueFormat);
				column.setCellValueFactory(features ->
						new ReadOnlyStringWrapper(features.getValue().getValueFormat()));

				new TableCellFactory<StreamInfo, String>()
						.setTextProvider(String::valueOf)
						.install(column);
				break;

			case WINDOWED:
				String windowed = InfoColumn.Field.WINDOWED.getDisplayName();
				column = createColumn(windowed, windowed);
				column.setCellValueFactory(features ->
						new ReadOnlyStringWrapper(ColumnUtils.toDisplayText(features.getValue().isWindowed())));

				new TableCellFactory<StreamInfo, String>()
						.setTextProvider(String::valueOf)
						.install(column);
				break;
		}


		return column;
	}

}
