/*
 * Turns a QueryColumn spec into a table column for ksqlDB QueryInfo rows. The static createColumn
 * switches on the spec's field, builds the column with the field's display name, sets a cell value
 * factory that pulls one string out of each QueryInfo, and installs a TableCellFactory to render
 * it. Most fields are shown as plain text, while SQL is shown in a read-only text area.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview;

import app.settings.ConfigurationModel;
import app.table.TableCellFactory;

import io.confluent.ksql.api.client.QueryInfo;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextArea;

import lombok.extern.slf4j.Slf4j;

/**
 * Builds QueryInfo table columns, one per QueryColumn field.
 */
@Slf4j
public class QueryColumnFactory extends BaseColumnFactory {

	private final ConfigurationModel configurationModel;

	public QueryColumnFactory(ConfigurationModel configurationModel) {
		this.configurationModel = configurationModel;
	}

	public static TableColumn<QueryInfo, ?> createColumn(QueryColumn spec) {
		// Stays null for any field value that has no case below, so callers get null back.
		TableColumn<QueryInfo, String> column = null;

		switch (spec.getField()) {
			case QUERY_TYPE:
				String queryType = QueryColumn.Field.QUERY_TYPE.getDisplayName();
				// The display name is passed twice, so the header text and the column identifier
				// are the same.
				column = createColumn(queryType, queryType);
				// The query type enum is shown through name(), in a narrow column with a preferred
				// width of 60.
				column.setCellValueFactory(features -> new ReadOnlyStringWrapper(features.getValue().getQueryType().name()));

				column.setPrefWidth(60);
				new TableCellFactory<QueryInfo, String>()
						.setTextProvider(String::valueOf)
						.install(column);
				break;

			case ID:
				String idHeader = QueryColumn.Field.ID.getDisplayName();
				column = createColumn(idHeader, idHeader);
				column.setCellValueFactory(features -> new ReadOnlyStringWrapper(features.getValue().getId()));

				new TableCellFactory<QueryInfo, String>()
						.setTextProvider(String::valueOf)
						.install(column);
				break;

			case SQL:
				String sqlHeader = QueryColumn.Field.SQL.getDisplayName();
				column = createColumn(sqlHeader, sqlHeader);
				column.setCellValueFactory(features -> new ReadOnlyStringWrapper(features.getValue().getSql()));

				new TableCellFactory<QueryInfo, String>()
						.setGraphicFactory(textValue -> {
							TextArea textArea = new TextArea();
							textArea.setWrapText(true);
							textArea.setEditable(false);
							textArea.setPrefHeight(120);
							textArea.setPrefWidth(360);
							textArea.setText(textValue);
							return textArea;
						})
						.install(column);
				break;

			case SINK:
				String sinkHeader = QueryColumn.Field.SINK.getDisplayName();
				column = createColumn(sinkHeader, sinkHeader);
				// The sink is an Optional, and an absent sink is shown as an empty cell.
				column.setCellValueFactory(features -> new ReadOnlyStringWrapper(features.getValue().getSink().orElse("")));

				new TableCellFactory<QueryInfo, String>()
						.setTextProvider(String::valueOf)
						.install(column);
				break;

			case SINK_TOPIC:
				String sinkTopicHeader = QueryColumn.Field.SINK_TOPIC.getDisplayName();
				column = createColumn(sinkTopicHeader, sinkTopicHeader);
				// An absent sink topic is also shown as an empty string.
				column.setCellValueFactory(features -> new ReadOnlyStringWrapper(features.getValue().getSinkTopic().orElse("")));

				new TableCellFactory<QueryInfo, String>()
						.setTextProvider(String::valueOf)
						.install(column);
				break;
		}

		return column;
	}

}
