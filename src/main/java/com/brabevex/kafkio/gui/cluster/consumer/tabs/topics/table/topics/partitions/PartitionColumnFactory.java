/*
 * Builds one configured table column per partition column type for a table of PartitionInfo2 rows.
 * createColumn switches on the column's type, and each branch creates a PartitionTableColumn, sets
 * a header graphic, binds a read-only cell value taken from one getter of the row, and installs a
 * TableCellFactory that turns the value into text. Five of the six headers are plain Text nodes
 * with the mainTable-header style and a tooltip that repeats the display name. The consumer lag
 * header is an InfoLabel whose info display is linked to the general settings' show-info property,
 * which is why the factory holds the configuration model.
 */
package com.brabevex.kafkio.gui.cluster.consumer.tabs.topics.table.topics.partitions;

import com.brabevex.common.javafx.gui.controls.InfoLabel;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.cluster.consumer.table.ConsumerColumnType;
import com.brabevex.kafkio.logic.kafka.pt.model.PartitionInfo2;

import app.settings.ConfigurationModel;
import app.table.ColumnUtils;
import app.table.TableCellFactory;

import javafx.beans.property.ReadOnlyLongWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Text;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@AllArgsConstructor
public class PartitionColumnFactory {

    /**
     * Read only by the CONSUMER_LAG branch, for the show-info setting linked to that header's info
     * label.
     */
    private final ConfigurationModel services;


    /**
     * Returns a new column for the given column's type, or null when the type matches none of the
     * cases below; each call creates new column and header objects.
     */
    public final PartitionTableColumn<PartitionInfo2, ?> createColumn(PartitionColumn column) {
        switch (column.getType()) {

            case PARTITION_ID:
                PartitionTableColumn<PartitionInfo2, Number> partitionColumn = new PartitionTableColumn<>(column);
                Text label = new Text(PartitionColumn.ColumnType.PARTITION_ID.getDisplayName());
                label.getStyleClass().add("mainTable-header");
                Tooltip.install(label, new Tooltip(PartitionColumn.ColumnType.PARTITION_ID.getDisplayName()));
                partitionColumn.setGraphic(label);
                // The partition number is narrowed with intValue and then held in a long wrapper,
                // so partition 7 displays as 7; the wrapper is read-only, so the cell never writes
                // back to the row.
                partitionColumn.setCellValueFactory(cdf -> new ReadOnlyLongWrapper(cdf.getValue().getPartition().intValue()));
                // String.valueOf renders the id as plain digits, without the
                // ColumnUtils.formatNumber formatting used by the lag and offset columns.
                new TableCellFactory<PartitionInfo2, Number>().setTextProvider(id -> String.valueOf(id)).install(partitionColumn);
                return partitionColumn;

            case CONSUMER_ID:
                // Despite the local names, this column shows each row's consumer id as text.
                PartitionTableColumn<PartitionInfo2, String> topicNameColumn = new PartitionTableColumn<>(column);
                Text topicNameHeader = new Text(PartitionColumn.ColumnType.CONSUMER_ID.getDisplayName());
                topicNameHeader.getStyleClass().add("mainTable-header");
                Tooltip.install(topicNameHeader, new Tooltip(PartitionColumn.ColumnType.CONSUMER_ID.getDisplayName()));
                topicNameColumn.setGraphic(topicNameHeader);
                topicNameColumn.setCellValueFactory(cdf -> new ReadOnlyStringWrapper(cdf.getValue().getConsumerId()));
                new TableCellFactory<PartitionInfo2,String>()
                        .setTextProvider(s -> String.valueOf(s))
                        .install(topicNameColumn);
                return topicNameColumn;

            case HOST:
                PartitionTableColumn<PartitionInfo2, String> hostColumn = new PartitionTableColumn<>(column);
                Text hostLabel = new Text(PartitionColumn.ColumnType.HOST.getDisplayName());
                hostLabel.getStyleClass().add("mainTable-header");
                Tooltip.install(hostLabel, new Tooltip(PartitionColumn.ColumnType.HOST.getDisplayName()));
                hostColumn.setGraphic(hostLabel);
                // Host text comes straight from the row's getHost value.
                hostColumn.setCellValueFactory(cdf -> new ReadOnlyStringWrapper(cdf.getValue().getHost()));
                new TableCellFactory<PartitionInfo2,String>()
                        .setTextProvider(h -> String.valueOf(h))
                        .install(hostColumn);
                return hostColumn;

            case CONSUMER_LAG:
                PartitionTableColumn<PartitionInfo2, Number> consumerLagColumn = new PartitionTableColumn<>(column);
                // Header text comes from the consumer table's CONSUMER_LAG display name rather
                // than from PartitionColumn, and the explanation text goes through Messages.get
                // for localization.
                InfoLabel consumerLabel = new InfoLabel(ConsumerColumnType.ConsumerColumn.CONSUMER_LAG.getDisplayName());
                consumerLabel.setTextContentForInfoPopOver(Messages.get("Consumer lag indicates how far behind a consumer is in processing messages from a Kafka topic."));
                // Links the label's info display to the general settings' show-info property
                // instead of a fixed flag.
                consumerLabel.addShowInfoBoolean(services.getGeneralSettings().showInfoProperty());
                consumerLabel.getStyleClass().add("mainTable-header");
                consumerLagColumn.setGraphic(consumerLabel);
                // Lag, current offset and end offset values all go through
                // ColumnUtils.toObservable and are shown with ColumnUtils.formatNumber.
                consumerLagColumn.setCellValueFactory(cdf -> ColumnUtils.toObservable(cdf.getValue().getLag()));
                new TableCellFactory<PartitionInfo2,Number>()
                        .setTextProvider(ColumnUtils::formatNumber)
                        .install(consumerLagColumn);
                return consumerLagColumn;

            case CURRENT_OFFSET:
                PartitionTableColumn<PartitionInfo2, Number> currentOffsetColumn = new PartitionTableColumn<>(column);
                Text currentOffsetLabel = new Text(PartitionColumn.ColumnType.CURRENT_OFFSET.getDisplayName());
                currentOffsetLabel.getStyleClass().add("mainTable-header");
                Tooltip.install(currentOffsetLabel, new Tooltip(PartitionColumn.ColumnType.CURRENT_OFFSET.getDisplayName()));
                currentOffsetColumn.setGraphic(currentOffsetLabel);
                currentOffsetColumn.setCellValueFactory(cdf -> ColumnUtils.toObservable(cdf.getValue().getOffset()));
                new TableCellFactory<PartitionInfo2,Number>()
                        .setTextProvider(ColumnUtils::formatNumber)
                        .install(currentOffsetColumn);
                return currentOffsetColumn;

            case END_OFFSET:
                PartitionTableColumn<PartitionInfo2, Number> endOffsetColumn = new PartitionTableColumn<>(column);
                Text endOffsetLabel = new Text(PartitionColumn.ColumnType.END_OFFSET.getDisplayName());
                endOffsetLabel.getStyleClass().add("mainTable-header");
                Tooltip.install(endOffsetLabel, new Tooltip(PartitionColumn.ColumnType.END_OFFSET.getDisplayName()));
                endOffsetColumn.setGraphic(endOffsetLabel);
                // The end offset column reads the row's getCommittedOffset value.
                endOffsetColumn.setCellValueFactory(cdf -> ColumnUtils.toObservable(cdf.getValue().getCommittedOffset()));
                new TableCellFactory<PartitionInfo2,Number>()
                        .setTextProvider(ColumnUtils::formatNumber)
                        .install(endOffsetColumn);
                return endOffsetColumn;
        }
        // Reached only for a type with no case above; the caller then receives null instead of a
        // column.
        return null;
    }
}
