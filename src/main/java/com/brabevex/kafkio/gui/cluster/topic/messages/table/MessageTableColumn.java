/*
 * A TableColumn over MessageTableRow values whose cell type T is left to the caller; the
 * definition is kept in a private final field.
 */
package com.brabevex.kafkio.gui.cluster.topic.messages.table;

import javafx.scene.control.TableColumn;

/**
 * Ties a messages table column to the definition it was created from.
 */
public final class MessageTableColumn<T> extends TableColumn<MessageTableRow, T> {

	private final MessageColumnDefinition column;

	public MessageTableColumn(MessageColumnDefinition column) {
		this.column = column;
	}
}
