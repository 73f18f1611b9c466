/*
 * A TableColumn subclass that also keeps the PartitionColumnDefinition it was built from; the
 * constructor sets no header text or cell value factory.
 */
package com.brabevex.kafkio.gui.cluster.topic.overview.table;

import javafx.scene.control.TableColumn;

/**
 * A partition table column tied to the definition it was made from.
 */
public class TopicPartitionColumn<S, T> extends TableColumn<S, T> {

	private final PartitionColumnDefinition definition;

	public TopicPartitionColumn(PartitionColumnDefinition definition) {
		this.definition = definition;
	}
}
