/*
 * A JavaFX table column over BrokerDetails rows, typed by its cell value, that keeps the spec it
 * was built from.
 */
package com.brabevex.kafkio.gui.cluster.broker.table;

import app.testing.BrokerDetails;

import javafx.scene.control.TableColumn;

public final class BrokerColumn<T> extends TableColumn<BrokerDetails, T> {
	
	private final BrokerColumnSpec column;

	public BrokerColumn(BrokerColumnSpec column) {
		this.column = column;
	}
}
