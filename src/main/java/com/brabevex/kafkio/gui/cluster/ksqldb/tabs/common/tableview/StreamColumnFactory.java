package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview;

import app.settings.ConfigurationModel;
import app.table.ColumnUtils;
import app.table.TableCellFactory;

import io.confluent.ksql.api.client.StreamInfo;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.TableColumn;

import lombok.extern.slf4j.Slf4j;

/**
 * Builds StreamInfo table columns, one per StreamColumnSpec column.
 */
@Slf4j
public class StreamColumnFactory extends ColumnFactoryBase {
	private final ConfigurationModel configurationModel;

	public StreamColumnFactory(ConfigurationModel configurationModel) {
		this.configurationModel = configurationModel;
	}

	/**
	 * A spec column not handled by the switch leaves column null, and null is returned.
	 */
	public static TableColumn<StreamInfo, ?> createColumn(StreamColumnSpec spec) {

		TableColumn<StreamInfo, String> column = null;

		switch (spec.getColumn()) {

			case NAME:
				String name = StreamColumnSpec.Column.NAME.getDisplayName();
				column = newColumn(name, name);
				// Name, topic and format columns show the StreamInfo getter values as they are.
				column.setCellValueFactory(features ->
						new ReadOnlyStringWrapper(features.getValue().getName()));

				new TableCellFactory<StreamInfo, String>()
						.setTextProvider(String::valueOf)
						.install(column);
				break;

			case TOPIC:
				String topic = StreamColumnSpec.Column.TOPIC.getDisplayName();
				column = newColumn(topic, topic);
				column.setCellValueFactory(features ->
						new ReadOnlyStringWrapper(features.getValue().getTopic()));

				new TableCellFactory<StreamInfo, String>()
						.setTextProvider(String::valueOf)
						.install(column);
				break;

			case KEY_FORMAT:
				String keyFormat = StreamColumnSpec.Column.KEY_FORMAT.getDisplayName();
				column = newColumn(keyFormat, keyFormat);
				column.setCellValueFactory(features ->
						new ReadOnlyStringWrapper(features.getValue().getKeyFormat()));

				new TableCellFactory<StreamInfo, String>()
						.setTextProvider(String::valueOf)
						.install(column);
				break;

			case VALUE_FORMAT:
				String valueFormat = StreamColumnSpec.Column.VALUE_FORMAT.getDisplayName();
				column = newColumn(valueFormat, valueFormat);
				column.setCellValueFactory(features ->
						new ReadOnlyStringWrapper(features.getValue().getValueFormat()));

				new TableCellFactory<StreamInfo, String>()
						.setTextProvider(String::valueOf)
						.install(column);
				break;

			case WINDOWED:
				String windowed = StreamColumnSpec.Column.WINDOWED.getDisplayName();
				column = newColumn(windowed, windowed);
				// The windowed flag is a boolean, so ColumnUtils turns it into display text before
				// it goes into the string cell.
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
