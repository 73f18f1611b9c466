/*
 * Shows ksqlDB statement responses of unrecognised shape as JSON rows in a single-selection table.
 * Column-header sorting is always active because the supplied SortedList is bound to the table's
 * comparator once, at construction. Columns keep their own widths. Right-clicking a row with an
 * item opens copy and summary entries.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor.resultstable;

import com.brabevex.common.javafx.gui.controls.helpers.ContextMenuHelper;
import com.brabevex.common.javafx.gui.controls.table.CtTableView;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor.JsonRow;

import app.menu.ButtonFactory;
import app.settings.GeneralSettings;
import app.table.RowFactoryBuilder;

import java.util.List;

import javafx.collections.transformation.SortedList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.input.ContextMenuEvent;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UnknownDataStatementResponseTypesTable extends CtTableView<JsonRow> {

	/**
	 * Shared with the caller, who keeps adding rows to its source. The table shows this list
	 * directly.
	 */
	private final SortedList<JsonRow> sortedRows;
	boolean loaded = false;

	public UnknownDataStatementResponseTypesTable(SortedList<JsonRow> sortedRows,
			List<TableColumn<JsonRow, ?>> columns, GeneralSettings settings) {
		super(CtTableViewFactory.builder()
				.withSettings(settings.getTableSettings())
				.build());
		this.getColumns().addAll(columns);
		this.sortedRows = sortedRows;
		configure();
	}

	private void configure() {
		// Columns are not squeezed to fit the table width, so wide JSON columns make the table
		// scroll sideways.
		this.setColumnResizePolicy(UNCONSTRAINED_RESIZE_POLICY);
		this.getSortOrder().clear();
		// Bound once and never released, so the rows follow whatever columns the user sorts by.
		sortedRows.comparatorProperty().bind(comparatorProperty());
		this.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		this.setItems(sortedRows);
		this.setPlaceholder(new Label("No results to display yet..."));
		this.setRowFactory(new RowFactoryBuilder<JsonRow>()
				.withContextMenu(this::createContextMenu));
	}

	/**
	 * The menu is rebuilt on every right-click, so copy entries always reflect the current event
	 * target and selection.
	 */
	private ContextMenu createContextMenu(ContextMenuEvent event, JsonRow row) {
		// Empty rows carry no item and get no menu.
		if (row == null) {
			return null;
		}

		var contextMenu = new ContextMenu();

		var buttonFactory = new ButtonFactory(LegacyServiceHolder.getSettingsCache());
		contextMenu.getItems().addAll();
		contextMenu.getStyleClass().add("context-menu");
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
