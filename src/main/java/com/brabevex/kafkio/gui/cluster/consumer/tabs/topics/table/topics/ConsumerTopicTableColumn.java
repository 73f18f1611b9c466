/*
 * A JavaFX table column for the consumer topics table that keeps the ConsumerTopicColumn it was
 * built with and adds nothing else to the base TableColumn.
 */
package com.brabevex.kafkio.gui.cluster.consumer.tabs.topics.table.topics;

import javafx.scene.control.TableColumn;

/**
 * A consumer topics table column tied to the column it was made from.
 */
public class ConsumerTopicTableColumn<S, T> extends TableColumn<S, T> {

    private final ConsumerTopicColumn column;

    public ConsumerTopicTableColumn(ConsumerTopicColumn column) {
        this.column = column;
    }
}
