/*
 * Maintains the observable row list that the messages table displays, derived from the shared list
 * of consumed records passed in.
 */
package com.brabevex.kafkio.gui.cluster.topic.messages.table;

import com.brabevex.kafkio.logic.kafka.pt.model.ConsumedRecord;
import com.tobiasdiez.easybind.EasyBind;

import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;

/**
 * The table's view of the consumed records: each record mapped to a row, then filtered, then
 * sorted (TopicMessageTable relies on this chain to reach the records).
 */
public final class MessageTableModel {

	private final ObservableList<ConsumedRecord> records;
	private SortedList<MessageTableRow> sortedItems;

	public MessageTableModel(ObservableList<ConsumedRecord> records) {
		this.records = records;
		update();
	}

	/** Builds a fresh row chain over the records, for a new search. */
	public void update() {
		// The mapped list follows changes to records. The FilteredList starts with no predicate
		// and the SortedList with no comparator, so all rows show in record order until a filter
		// or sort is applied. Replacing sortedItems leaves anyone holding the previous list with
		// the old chain.
		sortedItems = new SortedList<>(new FilteredList<>(EasyBind.mapBacked(records, MessageTableRow::new)));
	}

	public ObservableList<MessageTableRow> getItems() {
		// Same list as getSortedItems(); call it again after update() to get the new chain.
		return sortedItems;
	}

	public SortedList<MessageTableRow> getSortedItems() {
		return sortedItems;
	}
}
