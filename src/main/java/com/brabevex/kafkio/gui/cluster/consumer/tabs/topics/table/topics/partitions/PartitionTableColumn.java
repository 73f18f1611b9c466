/*
 * A JavaFX table column for the partitions table that keeps the PartitionColumn it was built with
 * and adds nothing else to the base TableColumn.
 */
package com.brabevex.kafkio.gui.cluster.consumer.tabs.topics.table.topics.partitions;

import javafx.scene.control.TableColumn;

/**
 * A partitions table column tied to the column it was made from.
 */
public class PartitionTableColumn<S, T> extends TableColumn<S, T> {

    private final PartitionColumn column;

    public PartitionTableColumn(PartitionColumn column) {
        this.column = column;
    }
}
