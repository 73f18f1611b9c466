/*
 * Shows ksqlDB query results in a single-selection table. Its rows come from a caller-supplied
 * SortedList that wraps a FilteredList. A boolean binding switches sorting on and off. When it
 * turns on, the list beneath the filter is put into reverse natural order and the sorted list
 * starts following the table's comparator. When it turns off, that link is released.
 * Right-clicking a row with an item opens a menu of copy and summary entries.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor.resultstable;

import com.brabevex.common.javafx.gui.controls.helpers.ContextMenuHelper;
import com.brabevex.common.javafx.gui.controls.table.CtTableView;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor.IndexedRow;

import app.menu.ButtonFactory;
import app.settings.GeneralSettings;
import app.table.RowFactoryBuilder;

import java.util.Comparator;
import java.util.List;

import javafx.beans.binding.BooleanBinding;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.input.ContextMenuEvent;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UnknownDataQueryResponseTypesTable extends CtTableView<IndexedRow> {

	/**
	 * Shared with the caller. Its source must be a FilteredList, because configure casts it to one
	 * and sorts that filter's own source.
	 */
	private final SortedList<IndexedRow> sortedRows;
	/**
	 * Decides whether clicking a column header reorders the rows. It is read through subscribe, so
	 * its current value applies at once as well as on later changes.
	 */
	private final BooleanBinding sortingEnabled;
	boolean loaded = false;

	public UnknownDataQueryResponseTypesTable(SortedList<IndexedRow> sortedRows,
			List<TableColumn<IndexedRow, ?>> columns,
			BooleanBinding sortingEnabled, GeneralSettings settings) {
		// Table behaviour is taken from the table part of the general settings.
		super(CtTableViewFactory.builder()
				.withSettings(settings.getTableSettings())
				.build());
		this.getColumns().addAll(columns);
		this.sortedRows = sortedRows;
		this.sortingEnabled = sortingEnabled;
		configure();
	}

	private void configure() {
		this.setColumnResizePolicy(CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
		// Starts with no sort columns, so rows keep their source order until the user sorts.
		this.getSortOrder().clear();

		// subscribe calls the handler immediately with the current value and again on every
		// change. A binding that is already true therefore sorts and binds during construction.
		sortingEnabled.subscribe(sortingEnabled -> {
			if (sortingEnabled) {
				// Reverse the list underneath the filter before binding the table's comparator
				((FilteredList) sortedRows.getSource()).getSource().sort(Comparator.reverseOrder());
				sortedRows.comparatorProperty().bind(comparatorProperty());
			} else {
				// Unbinding keeps the last comparator, so the rows stay in their last sorted order
				// rather than reverting.
				sortedRows.comparatorProperty().unbind();
			}
		});

		this.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		this.setItems(sortedRows);
		this.setPlaceholder(new Label("No results to display yet..."));
		// Each row gets a context menu built on demand from the click event and that row's item.
		this.setRowFactory(new RowFactoryBuilder<IndexedRow>()
				.withContextMenu(this::createContextMenu));
	}

	private ContextMenu createContextMenu(ContextMenuEvent event, IndexedRow row) {
		// Empty rows below the data have no item, so they get no menu.
		if (row == null) {
			return null;
		}

		var contextMenu = new ContextMenu();

		var buttonFactory = new ButtonFactory(LegacyServiceHolder.getSettingsCache());
		contextMenu.getItems().addAll();
		contextMenu.getStyleClass().add("context-menu");
		// Copy entries come from the clicked target in the event, followed by the summary entries
		// for the selected row and for all rows.
		ContextMenuHelper.addCopyItemsForEvent(contextMenu, event);

		ContextMenuHelper.addSummaryItem(
			this,
			contextMenu,
			"Copy Summary");

		ContextMenuHelper.addAllSummariesItem(
			this,
			contextMenu,
			"Copy All Summaries");

		return contextMenu;
	}
}
