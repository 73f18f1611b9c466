/*
 * Shows a list of brokers in a single-selection table whose columns come from BrokerColumnFactory,
 * one per column type. The table reads from the observable list it is given, and each row holding
 * a broker offers a context menu for copying cell text and summaries.
 */
package com.brabevex.kafkio.gui.cluster.broker.table;

import com.brabevex.common.javafx.gui.controls.helpers.ContextMenuHelper;
import com.brabevex.common.javafx.gui.controls.table.CtTableView;
import com.brabevex.kafkio.gui.KafkIoServices;

import app.testing.BrokerDetails;
import ct.client.KafkaClient;
import app.table.RowFactoryBuilder;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;

public class BrokersTable extends CtTableView<BrokerDetails> {
	
	private final KafkIoServices context;

    public BrokersTable(ObservableList<BrokerDetails> brokers, KafkIoServices context, KafkaClient client) {
		super(CtTableView.CtTableViewFactory.builder()
				.withSettings(context.getPreferencesService().getGeneralSettings().getTableSettings())
				.build()
		);
		this.context = context;

		ObservableList<TableColumn<BrokerDetails, ?>> columns = getColumns();

		// The preferences service is passed as the factory's ConfigurationModel, which the skew
		// headers read their setting from.
		BrokerColumnFactory brokerColumnFactory = new BrokerColumnFactory(context.getPreferencesService());
		List<TableColumn<BrokerDetails, ?>> brokerColumns = new ArrayList<>();
		// Columns are added in the declaration order of the type enum, so reordering the enum
		// reorders the table.
		for (BrokerColumnSpec.Type column : BrokerColumnSpec.Type.values()) {
			brokerColumns.add(brokerColumnFactory.createColumn(new BrokerColumnSpec(column)));
		}
		columns.addAll(brokerColumns);

		// This plain row factory is replaced by the one set at the end of the constructor, which
		// adds the context menu.
		setRowFactory(new RowFactoryBuilder<>());

		// With no sort order the rows appear in the order of the brokers list.
		getSortOrder().clear();
		getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		setItems(brokers);
		setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
		setPlaceholder(new Label("No brokers to display..."));

		setRowFactory(new RowFactoryBuilder<BrokerDetails>().withContextMenu(this::createContextMenu));
	}

	/**
	 * Returns null for an empty row, so no menu is built for it.
	 */
	private ContextMenu createContextMenu(ContextMenuEvent event, BrokerDetails broker) {
		if (broker == null) {
			return null;
		}

		ContextMenu menu = new ContextMenu();
		menu.getStyleClass().add("context-menu");

		ContextMenuHelper.addCopyItemsForEvent(menu, event);
		ContextMenuHelper.addSummaryItem(this, menu, "Copy Summary");
		ContextMenuHelper.addAllSummariesItem(this, menu, "Copy All Summaries");

		return menu;
	}
}
