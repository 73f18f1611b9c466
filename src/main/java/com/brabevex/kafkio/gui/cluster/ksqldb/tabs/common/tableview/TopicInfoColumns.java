/*
 * Maps a TopicColumn spec to a JavaFX table column over ksqlDB TopicInfo rows. createColumn
 * switches on the spec's field, builds the column through the inherited two-argument createColumn,
 * and attaches a cell value factory and a TableCellFactory that renders values with
 * String.valueOf. The name column holds text; the partition and replica columns hold Number values
 * wrapped by ColumnUtils.toObservable.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview;

import app.settings.ConfigurationModel;
import app.table.ColumnUtils;
import app.table.TableCellFactory;

import io.confluent.ksql.api.client.TopicInfo;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.TableColumn;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TopicInfoColumns extends BaseColumnFactory {
    private final ConfigurationModel columnSettings;

    public TopicInfoColumns(ConfigurationModel columnSettings) {
        this.columnSettings = columnSettings;
    }

    public static TableColumn<TopicInfo, ?> createColumn(TopicColumn spec) {
        TableColumn<TopicInfo, ?> result = null;

        switch(spec.getField()) {
            case NAME -> {
                String resourceLabel = TopicColumn.Field.NAME.getDisplayName();
                TableColumn<TopicInfo, String> column
                        = createColumn(resourceLabel, resourceLabel);

                column.setCellValueFactory(features -> new ReadOnlyStringWrapper(features.getValue().getName()));

                new TableCellFactory<TopicInfo, String>()
                        .setTextProvider(String::valueOf)
                        .install(column);

                result = column;
            }
            case PARTITIONS -> {
                String resourceLabel = TopicColumn.Field.PARTITIONS.getDisplayName();
                // This column is typed Number so that its cells hold numeric values rather than
                // preformatted strings.
                TableColumn<TopicInfo, Number> column
                    = createColumn(resourceLabel, resourceLabel);

                column.setCellValueFactory(features -> ColumnUtils.toObservable(features.getValue().getPartitions()));

                new TableCellFactory<TopicInfo, Number>()
                    .setTextProvider(String::valueOf)
                    .install(column);

                result = column;
            }
            case REPLICAS -> {
                String resourceLabel = TopicColumn.Field.REPLICAS.getDisplayName();
                TableColumn<TopicInfo, Number> column
                        = createColumn(resourceLabel, resourceLabel);

                // Replicas are summed over all partitions. A topic with 3 partitions of 2 replicas
                // each yields [2, 2, 2] and shows 6; an empty list shows 0.
                column.setCellValueFactory(features -> ColumnUtils.toObservable(features.getValue()
                        .getReplicasPerPartition().stream().mapToInt(Integer::intValue)
                        .sum()));

                new TableCellFactory<TopicInfo, Number>()
                        .setTextProvider(String::valueOf)
                        .install(column);

                result = column;
            }
            // Any other field falls through here, and the method returns null.
            default -> {
            }
        }

        return result;
    }
}
