/*
 * Builds a filter bar over a sortable, filtered table from the hooks that subclasses supply.
 * initialize creates the filter bar from the items and getFilterText, then adds the optional
 * title, the refresh button and any extra toolbar nodes. It then builds a CtTableView over the
 * bar's filtered list and wraps it in an OverlayTableView that counts its rows.
 */
package com.brabevex.common.javafx.gui.controls.table;

import com.brabevex.common.javafx.gui.controls.helpers.ButtonFactory;
import com.brabevex.common.javafx.gui.controls.helpers.FilterSearchHbox;
import com.brabevex.common.javafx.gui.controls.helpers.FilterSearchHboxFactory;
import com.brabevex.common.javafx.logic.l10n.Messages;

import app.table.RowFactoryBuilder;

import java.util.List;

import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.BorderPane;

/**
 * A table with a filter bar above it. Subclasses set their own fields first and then call
 * initialize(), which builds the pane through the methods below.
 */
public abstract class FilterableTablePaneBase<T> extends BorderPane {

    private final ObservableList<T> items;
    private final TableSettings tableSettings;

    protected FilterableTablePaneBase(ObservableList<T> items, TableSettings tableSettings) {
        this.items = items;
        this.tableSettings = tableSettings;
    }

    protected void initialize() {
        FilterSearchHbox<T> filterBar = FilterSearchHboxFactory.create(getFilterPromptText(), items, this::getFilterText);
        if (isTitleVisible()) {
            Label title = new Label(getTitle());
            title.getStyleClass().add("title-4");
            // The title goes in as the first child, ahead of the bar's own controls.
            filterBar.getChildren().addFirst(title);
        }
        if (isRefreshEnabled()) {
            Button refreshButton = ButtonFactory.createButton(Messages.translate("Refresh"));
            refreshButton.setOnAction(e -> refresh());
            filterBar.getChildren().add(refreshButton);
        }
        // Subclass toolbar nodes follow the refresh button.
        filterBar.getChildren().addAll(getToolbarNodes());
        setTop(filterBar);

        // The sorted list wraps the filtered one, so sorting applies only to rows that pass the
        // filter.
        SortedList<T> sortedItems = new SortedList<>(filterBar.getFilteredList());
        CtTableView<T> table = new CtTableView<>(tableSettings);
        // Binding to the table's comparator makes clicks on column headers re-sort the rows.
        sortedItems.comparatorProperty().bind(table.comparatorProperty());
        table.setItems(sortedItems);
        table.setPlaceholder(createPlaceholder());
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        addColumns(table);
        // Each row's context menu comes from createContextMenu with that row's item.
        table.setRowFactory(new RowFactoryBuilder<T>().withContextMenu((event, item) -> createContextMenu(table, event, item)));
        // With a title such as "Users" the count reads "12 Users".
        setCenter(new OverlayTableView(table, getTitle()));
    }

    /**
     * The text of each item, handed to the filter bar for matching.
     */
    protected abstract String getFilterText(T item);

    protected abstract void addColumns(TableView<T> tableView);

    /**
     * @param item the clicked row's item, null for an empty row
     */
    protected abstract ContextMenu createContextMenu(TableView<T> tableView, ContextMenuEvent event, T item);

    protected abstract Node createPlaceholder();

    protected abstract void refresh();

    protected abstract String getFilterPromptText();

    protected abstract String getTitle();

    /**
     * Overriding this to return true adds a refresh button that calls refresh.
     */
    protected boolean isRefreshEnabled() {
        return false;
    }

    /**
     * Overriding this to return true shows getTitle as a label in the filter bar.
     */
    protected boolean isTitleVisible() {
        return false;
    }

    protected List<Node> getToolbarNodes() {
        return List.of();
    }
}
