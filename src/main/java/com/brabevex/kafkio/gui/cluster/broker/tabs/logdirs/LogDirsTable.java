/*
 * Shows a broker's log directories in a single-selection table with one column per
 * LogDirColumnSpec type, built by LogDirColumnFactory. The table reads from the observable list
 * passed in, so changes to that list appear in the rows.
 */
package com.brabevex.kafkio.gui.cluster.broker.tabs.logdirs;

import com.brabevex.common.javafx.gui.controls.table.CtTableView;
import com.brabevex.kafkio.logic.kafka.pt.model.BrokerLogdirDTO;

import app.settings.GeneralSettings;
import app.table.RowFactoryBuilder;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class LogDirsTable extends CtTableView<BrokerLogdirDTO> {

	private final List<BrokerLogdirDTO> logDirs;
	private long timestamp;
	private String filterText;

	public LogDirsTable(GeneralSettings settings, ObservableList<BrokerLogdirDTO> logDirs) {
		super(CtTableView.CtTableViewFactory.builder()
				.withSettings(settings.getTableSettings())
				.build()
		);
		this.logDirs = logDirs;

		ObservableList<TableColumn<BrokerLogdirDTO, ?>> columns = getColumns();

		LogDirColumnFactory logDirColumnFactory = new LogDirColumnFactory();
		List<TableColumn<BrokerLogdirDTO, ?>> logDirCols = new ArrayList<>();
		// Column order follows the declaration order of the type enum.
		for (LogDirColumnSpec.Type column : LogDirColumnSpec.Type.values()) {
			logDirCols.add(LogDirColumnFactory.createColumn(new LogDirColumnSpec(column)));
		}
		columns.addAll(logDirCols);

		// Rows use the builder's default setup, with no context menu.
		setRowFactory(new RowFactoryBuilder<>());

		// Starts with no sort order, so rows follow the list order.
		getSortOrder().clear();
		getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		setItems(logDirs);
		setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
		// Shown when the list is empty; the text names missing permissions as one possible cause.
		setPlaceholder(new Label("No log directories to display (maybe due to lack of permissions)..."));
	}
}
