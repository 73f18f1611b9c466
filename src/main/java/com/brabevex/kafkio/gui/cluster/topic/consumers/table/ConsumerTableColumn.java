/*
 * Keeps the TopicConsumersColumn given at construction in a private final field next to the usual
 * TableColumn state; S and T pass straight to TableColumn.
 */
package com.brabevex.kafkio.gui.cluster.topic.consumers.table;

import javafx.scene.control.TableColumn;

/**
 * A topic consumers table column tied to the column it was made from.
 */
public class ConsumerTableColumn<S, T> extends TableColumn<S, T> {

    private final TopicConsumersColumn column;

    public ConsumerTableColumn(TopicConsumersColumn column) {
        this.column = column;
    }
}
