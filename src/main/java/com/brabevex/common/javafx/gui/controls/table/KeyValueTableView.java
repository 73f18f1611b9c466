/*
 * Shows key/value items as a searchable, sortable two-column table inside a BorderPane. Rows flow
 * from the view model into items, then through the search box's filtered list and a SortedList
 * into the table, and the table's column sort sets the SortedList's order. An optional edit column
 * and edit menu entry run the configured edit action. Each row's context menu can copy the row,
 * the clicked cell text and summaries built by ContextMenuHelper.
 */
package com.brabevex.common.javafx.gui.controls.table;

import com.brabevex.common.javafx.gui.ClipboardService;
import com.brabevex.common.javafx.gui.controls.helpers.ContextMenuHelper;
import com.brabevex.common.javafx.gui.controls.helpers.FilterSearchHbox;
import com.brabevex.common.javafx.gui.controls.helpers.FilterSearchHboxFactory;
import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.controls.helpers.TableColumnHelper;
import com.brabevex.common.javafx.gui.icon.IconType;
import com.brabevex.common.javafx.logic.l10n.Messages;

import app.table.RowFactoryBuilder;
import app.table.TableCellFactory;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.BorderPane;

import lombok.Getter;

public class KeyValueTableView<T> extends BorderPane {

    /**
     * Created in buildLayout, so it stays null until the constructor reaches that call.
     */
    @Getter
    private KeyValueViewModel<T> viewModel;

    /**
     * Its content is bound to the view model's rows, and the filtered and sorted views wrap it, so
     * it changes only through that binding.
     */
    private final ObservableList<T> items;

    private final Function<T, String> keyFunction;
    private final Function<T, String> valueFunction;
    private final Consumer<ListProperty<T>> onEdit;

    private final KeyValueTableConfig<T> config;

    private final ClipboardService clipboardService;

    private SortedList<T> sortedItems;

    private TableView<T> table;
    private TableColumn<T, String> keyColumn;
    private TableColumn<T, String> valueColumn;
    private TextField searchField;

    /**
     * The fields that buildLayout reads are assigned first. Calling it earlier would find null
     * functions, config and clipboard service.
     */
    public KeyValueTableView(ClipboardService clipboardService,
                             KeyValueTableConfig<T> config) {
        this.keyFunction = config.keyFunction();
        this.valueFunction = config.valueFunction();
        this.onEdit = config.onItemsChanged();
        this.items = FXCollections.observableArrayList();

        this.clipboardService = clipboardService;
        this.config = config;

        buildLayout();
    }

    private void buildLayout() {

        viewModel = new KeyValueViewModel<>(clipboardService, config);

        setPadding(new Insets(5, 5, 5, 5));

        // A row's search text is its key followed directly by its value: key "host" and value
        // "local" give "hostlocal". Without a filter config, a null filter factory is passed.
        FilterSearchHbox filterSearchHbox =
                FilterSearchHboxFactory.create(
                        config.searchPrompt(),
                        items,
                        config.filter() == null ? null : config.filter().filterFactory(),
                        e -> keyFunction.apply(e) + valueFunction.apply(e));

        sortedItems = new SortedList<>(filterSearchHbox.getFilteredList());

        if (config.refreshEnabled()) {
            // Create a refresh button
            Button refreshButton =
                    ButtonFactory.createButton(Messages.translate("Refresh"));
            // Reloading is left to the view model. New rows reach the table through the content
            // binding below.
            refreshButton.setOnAction(event -> viewModel.refresh());
            filterSearchHbox.getChildren().add(refreshButton);
        }

        setTop(filterSearchHbox);

        // Create the table view
        keyColumn = config.keyColumn();
        valueColumn = config.valueColumn();

        // Copies the view model's current rows into items and keeps them in sync. The filtered
        // list built above wraps items, so it sees every change.
        Bindings.bindContent(items, viewModel.getRows());

        keyColumn.setCellValueFactory(cellData ->
                new ReadOnlyStringWrapper(keyFunction.apply(cellData.getValue())));

        keyColumn.setSortable(true);
        TableCellFactory<T, String> keyCellFactory = new TableCellFactory<>();
        keyCellFactory.setTextProvider(label -> label);
        keyCellFactory.install(keyColumn);

        valueColumn.setCellValueFactory(cellData ->
                new ReadOnlyObjectWrapper<>(valueFunction.apply(cellData.getValue())));

        valueColumn.setSortable(true);

        TableCellFactory<T, String> valueCellFactory = new TableCellFactory<>();
        valueCellFactory.setTextProvider(value -> value);

        valueCellFactory.install(valueColumn);

        CtTableView.CtTableViewFactory tableViewBuilder =
                CtTableView.CtTableViewFactory.builder();

        if (config.tableOptions() != null) {
            tableViewBuilder.withSettings(config.tableOptions());
        }

        table = new CtTableView<>(tableViewBuilder.build());
        table.setItems(sortedItems);
        table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

        table.getColumns().add(keyColumn);
        table.getColumns().add(valueColumn);

        if (config.editAction() != null) {
            table.getColumns().add(createEditColumn());
        }

        table.setPlaceholder(config.placeholder());

        // Set the row factory
        RowFactoryBuilder<T> rowFactory =
                new RowFactoryBuilder<T>().withContextMenu(this::createContextMenu);
        table.setRowFactory(rowFactory);

        // A SortedList does not sort by itself. Binding its comparator to the table's makes header
        // clicks reorder the rows, while filtering still applies.
        sortedItems.comparatorProperty().bind(table.comparatorProperty());

        // The width is split 30/70: a 600 pixel table gives preferred widths of 180 and 420. The
        // resize policy then lets the last visible column absorb any difference.
        keyColumn.prefWidthProperty().bind(table.widthProperty().multiply(0.3));
        valueColumn.prefWidthProperty().bind(table.widthProperty().multiply(0.7));

        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        setCenter(new OverlayTableView(table));
    }

    /**
     * Empty rows pass a null item and get no menu. Otherwise the order is: Edit plus a separator
     * when an edit action exists, Copy for the whole row, a separator and a copy item for the
     * clicked cell's text when it has any, then the two summary items.
     */
    private ContextMenu createContextMenu(ContextMenuEvent event, T item) {
        if (item == null) {
            return null;
        }
        ContextMenu contextMenu = new ContextMenu();

        if (config.editAction() != null) {
            MenuItem editItem = new MenuItem("Edit");
            editItem.setGraphic(IconType.EDIT.getGraphicNode());
            // The current table selection is read at click time, not the item captured for this
            // menu.
            editItem.setOnAction(actionEvent -> editItem(table.getSelectionModel().getSelectedItem()));
            contextMenu.getItems().add(editItem);

            ContextMenuHelper.addSeparatorIfNeeded(contextMenu);
        }

        MenuItem copyItem = new MenuItem(Messages.translate("Copy"));
        copyItem.setOnAction(actionEvent -> {
            viewModel.copy(item);
            contextMenu.hide();
        });
        contextMenu.getItems().add(copyItem);

        ContextMenuHelper.addCopyItemsForEvent(contextMenu, event);

        // addSummaryItem copies only the selected row and addAllSummariesItem copies every row.
        ContextMenuHelper.addSummaryItem(table, contextMenu, "Copy Summary");
        ContextMenuHelper.addAllSummariesItem(table, contextMenu, "Copy All Summaries");

        return contextMenu;

    }

    /**
     * Reached only when editAction is non-null, from the edit menu item and from the edit column.
     */
    private void editItem(T item) {
        config.editAction().accept(item);
    }

    /**
     * The button column is 20 to 50 pixels wide and passes no disable function, so every button is
     * enabled. The table argument is ignored.
     */
    private TableColumn<T, ?> createEditColumn() {
        BiConsumer<T, TableView<T>> editAction =
                (t, tv) -> editItem(t);
        return TableColumnHelper.createButtonColumn(
                "Edit", IconType.EDIT, editAction, null, 20, 50);
    }

    /**
     * Text of a value for filtering; null stays null.
     */
    public static String defaultFormat(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
