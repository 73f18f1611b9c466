/*
 * A consumer groups table column that holds the ConsumerColumnType it was made from.
 */
package com.brabevex.kafkio.gui.cluster.consumer.table;

import javafx.scene.control.TableColumn;

/**
 * A consumer groups table column tied to the column type it was made from.
 */
public class ConsumerTableColumn<S, T> extends TableColumn<S, T> {

    private final ConsumerColumnType type;

    public ConsumerTableColumn(ConsumerColumnType type) {
        this.type = type;
    }
}
