package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview;

import com.brabevex.common.javafx.gui.controls.helpers.ContextMenuHelper;
import com.brabevex.common.javafx.gui.controls.table.CtTableView;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.menu.ButtonFactory;
import app.table.RowFactoryBuilder;

import io.confluent.ksql.api.client.TableInfo;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;

/**
 * The table that shows info of tables.
 */
public class TableInfoTable extends CtTableView<TableInfo> {
    private final KafkIoServices guiContext;
    private final ClusterContext clusterContext;
    private final SortedList<TableInfo> sortedItems;

    public TableInfoTable(final SortedList<TableInfo> sortedItems, KafkIoServices guiContext,
                          ClusterContext clusterContext, Node placeholder) {
        // The base table is configured from the table settings held by the preferences service, so
        // guiContext must be non-null before any field is assigned.
        super(CtTableView.CtTableViewFactory.builder().withSettings(guiContext.getPreferencesService().getGeneralSettings().getTableSettings()).build());
        this.guiContext = guiContext;
        this.clusterContext = clusterContext;
        this.sortedItems = sortedItems;

        // initTable reads guiContext and sortedItems, so it must run after both fields are
        // assigned.
        initTable(placeholder);
    }

    private void initTable(Node placeholder) {
        final ObservableList<TableColumn<TableInfo, ?>> columns = getColumns();

        final TableInfoColumns columnFactory = new TableInfoColumns(guiContext.getPreferencesService());

        // get columns to be shown
        final List<TableColumn<TableInfo, ?>> displayedColumns = new ArrayList<>();
        // Columns follow the declaration order of InfoColumn.Field. When the factory returns null,
        // that field is skipped, so the table can have fewer columns than fields.
        for (final InfoColumn.Field field : InfoColumn.Field.values()) {
            final TableColumn<TableInfo, ?> column = columnFactory.createColumn(new InfoColumn(field));
            if (column != null) {
                displayedColumns.add(column);
            }
        }

        // Adding them in one batch makes the column list fire a single change.
        columns.addAll(displayedColumns);

        setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        // Start without any sort order
        getSortOrder().clear();

        // With the sort order cleared, the table comparator is null and the sorted list keeps
        // source order. Header clicks then re-sort through this binding. While it is bound,
        // setting the comparator directly on sortedItems throws.
        sortedItems.comparatorProperty().bind(comparatorProperty());
        getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // The items must be the SortedList itself, or the comparator binding has no visible
        // effect.
        setItems(sortedItems);

        // Show a placeholder in case the table is empty
        setPlaceholder(placeholder);

        // setup context menu for each row
        setRowFactory(new RowFactoryBuilder<TableInfo>()
                .withContextMenu(this::createContextMenu));
    }

    private ContextMenu createContextMenu(ContextMenuEvent event, TableInfo tableInfo) {
        // A row without an item gets no menu.
        if (tableInfo == null) {
            return null;
        }

        final ContextMenu menu = new ContextMenu();
        final ButtonFactory factory = new ButtonFactory(
                LegacyServiceHolder.getSettingsCache());

        menu.getItems().addAll();

        menu.getStyleClass().add("context-menu");

        // Copy entries are added before the summary entries, and the menu shows them in that
        // order.
        ContextMenuHelper.addCopyItemsForEvent(menu, event);
        ContextMenuHelper.addSummaryItem(this, menu, "Copy Summary");
        ContextMenuHelper.addAllSummariesItem(this, menu, "Copy All Summaries");

        return menu;
    }
}
