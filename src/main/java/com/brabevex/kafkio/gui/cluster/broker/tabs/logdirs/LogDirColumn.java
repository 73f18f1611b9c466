/*
 * A log dirs table column with BrokerLogdirDTO rows and cell type T, holding the LogDirColumnSpec
 * it was built from.
 */
package com.brabevex.kafkio.gui.cluster.broker.tabs.logdirs;

import com.brabevex.kafkio.logic.kafka.pt.model.BrokerLogdirDTO;

import javafx.scene.control.TableColumn;

/**
 * Ties a table column to the spec it was created from.
 */
public final class LogDirColumn<T> extends TableColumn<BrokerLogdirDTO, T> {

	private final LogDirColumnSpec column;

	public LogDirColumn(LogDirColumnSpec column) {
		this.column = column;
	}
}
