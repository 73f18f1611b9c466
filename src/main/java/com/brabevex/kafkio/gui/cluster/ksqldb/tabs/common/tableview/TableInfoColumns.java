/*
 * Maps an InfoColumn spec to a JavaFX table column over ksqlDB TableInfo rows. The static
 * createColumn switches on the spec's field and builds the column through the inherited
 * two-argument createColumn. It then installs a cell value factory that reads one TableInfo
 * property and a TableCellFactory that renders the value with String.valueOf. Every supported
 * column is String-typed, including the windowed flag, which is turned into display text first.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview;

import app.settings.ConfigurationModel;
import app.table.ColumnUtils;
import app.table.TableCellFactory;

import io.confluent.ksql.api.client.TableInfo;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.TableColumn;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TableInfoColumns extends BaseColumnFactory {
    private final ConfigurationModel columnSettings;

    public TableInfoColumns(ConfigurationModel columnSettings) {
        this.columnSettings = columnSettings;
    }

    /**
     * Returns null for any spec type without a case below, so callers must handle a null column.
     * Each column passes its display name for both createColumn arguments.
     */
    public static TableColumn<TableInfo, ?> createColumn(InfoColumn spec) {
        TableColumn<TableInfo, ?> result = null;

        // Only NAME, TOPIC, KEY_FORMAT, VALUE_FORMAT and WINDOWED are handled; any other field
        // falls into the empty default branch.
        switch (spec.getField()) {
            case NAME -> {
                String resourceLabel = InfoColumn.Field.NAME.getDisplayName();
                // This resolves to the inherited (String, String) overload, not to this static
                // method, because the argument types differ.
                TableColumn<TableInfo, String> column
                        = createColumn(resourceLabel,
                        resourceLabel);

                // Each cell request gets a fresh read-only wrapper, so the column never writes
                // back to the row.
                column.setCellValueFactory((features) -> new ReadOnlyStringWrapper(features.getValue().getName()));

                new TableCellFactory<TableInfo, String>()
                        .setTextProvider(String::valueOf)
                        .install(column);

                result = column;
            }
            case TOPIC -> {
                String resourceLabel = InfoColumn.Field.TOPIC.getDisplayName();
                TableColumn<TableInfo, String> column
                        = createColumn(resourceLabel,
                        resourceLabel);

                column.setCellValueFactory((features) -> new ReadOnlyStringWrapper(features.getValue().getTopic()));

                new TableCellFactory<TableInfo, String>()
                    .setTextProvider(String::valueOf)
                    .install(column);

                result = column;
            }
            case KEY_FORMAT -> {
                String resourceLabel = InfoColumn.Field.KEY_FORMAT.getDisplayName();
                TableColumn<TableInfo, String> column
                        = createColumn(resourceLabel,
                        resourceLabel);

                column.setCellValueFactory((features) -> new ReadOnlyStringWrapper(features.getValue().getKeyFormat()));

                new TableCellFactory<TableInfo, String>()
                    .setTextProvider(String::valueOf)
                    .install(column);

                result = column;
            }
            case VALUE_FORMAT -> {
                String resourceLabel = InfoColumn.Field.VALUE_FORMAT.getDisplayName();
                TableColumn<TableInfo, String> column
                        = createColumn(resourceLabel, resourceLabel);

                column.setCellValueFactory((features) ->
                    new ReadOnlyStringWrapper(features.getValue().getValueFormat()));

                new TableCellFactory<TableInfo, String>()
                    .setTextProvider(String::valueOf)
                    .install(column);

                result = column;
            }
            case WINDOWED -> {
                String resourceLabel = InfoColumn.Field.WINDOWED.getDisplayName();
                TableColumn<TableInfo, String> column
                        = createColumn(resourceLabel, resourceLabel);

                // isWindowed returns a boolean, so ColumnUtils.toDisplayText turns it into text
                // and keeps this column String-typed like the others.
                column.setCellValueFactory((features) -> new ReadOnlyStringWrapper(
                    ColumnUtils.toDisplayText(features.getValue().isWindowed())));

                new TableCellFactory<TableInfo, String>()
                    .setTextProvider(String::valueOf)
                    .install(column);

                result = column;
            }
            default -> {
            }
        }

        return result;
    }
}
