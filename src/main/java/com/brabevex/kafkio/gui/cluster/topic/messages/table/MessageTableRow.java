/*
 * Wraps a ConsumedRecord as a table row and hands ordering to the record's own compareTo, so
 * sorting the rows sorts the records they hold.
 */
package com.brabevex.kafkio.gui.cluster.topic.messages.table;

import com.brabevex.kafkio.logic.kafka.pt.model.ConsumedRecord;

import lombok.Getter;

/**
 * One row of the messages table: a consumed record, ordered by its arrival index.
 */
@Getter
public final class MessageTableRow implements Comparable<MessageTableRow> {

	private final ConsumedRecord record;

	public MessageTableRow(ConsumedRecord record) {
		this.record = record;
	}

	@Override
	public int compareTo(MessageTableRow other) {
		// Delegates entirely, so two rows compare equal exactly when their records do.
		return record.compareTo(other.record);
	}
}
