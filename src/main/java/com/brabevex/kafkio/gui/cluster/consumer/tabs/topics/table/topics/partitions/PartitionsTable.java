/*
 * Shows the partitions of a consumer as a short, single-selection table embedded in a larger view.
 * The constructor builds one column per PartitionColumn.ColumnType through PartitionColumnFactory,
 * uses the caller's observable list directly as the table items, and installs a row factory whose
 * context menu offers copy and summary actions. Because the list is used as is, adding or removing
 * PartitionInfo2 entries in it updates the table.
 */
package com.brabevex.kafkio.gui.cluster.consumer.tabs.topics.table.topics.partitions;

import com.brabevex.common.javafx.gui.controls.helpers.ContextMenuHelper;
import com.brabevex.common.javafx.gui.controls.table.CtTableView;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.logic.kafka.pt.model.PartitionInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.menu.ButtonFactory;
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

public class PartitionsTable extends CtTableView<PartitionInfo2> {

    private final ClusterContext clusterContext;
    private final List<PartitionInfo2> partitions;
    private final KafkIoServices appContext;

    private long totalCount = 0L;
    private String filterText = null;

    public PartitionsTable(KafkIoServices appContext, ClusterContext clusterContext, ObservableList<PartitionInfo2> data) {
        super(CtTableView.CtTableViewFactory.builder()
                .withSettings(appContext.getPreferencesService().getGeneralSettings().getTableSettings())
                .build());
        this.appContext = appContext;
        this.clusterContext = clusterContext;
        this.partitions = data;

        // The preferences service is what the factory uses for the consumer lag header's show-info
        // setting.
        PartitionColumnFactory columnFactory = new PartitionColumnFactory(appContext.getPreferencesService());
        List<TableColumn<PartitionInfo2, ?>> columns = new ArrayList<>();
        // Columns appear in the declaration order of the enum's values.
        for (PartitionColumn.ColumnType type : PartitionColumn.ColumnType.values()) {
            columns.add(columnFactory.createColumn(new PartitionColumn(type)));
        }
        getColumns().addAll(columns);

        // Starts with no sort columns, so rows keep the order of the backing list until the user
        // clicks a header.
        getSortOrder().clear();
        getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        setItems(data);

        // Width left over after resizing goes to the last column rather than being spread over all
        // columns.
        setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        setPlaceholder(new Label("No partitions to display..."));

        getStyleClass().add("embedded-table");
        // A preferred height of 180 and a cap of 300 keep the embedded table short inside its
        // parent; further rows scroll.
        setPrefHeight(180D);
        setMaxHeight(300D);

        // Default row items are turned off, and each row's menu is built on demand by
        // createContextMenu.
        setRowFactory(new RowFactoryBuilder<PartitionInfo2>()
                .withDefaultItems(false)
                .withContextMenu(this::createContextMenu));
    }

    /**
     * Builds a fresh menu for the clicked row and returns null when the row holds no item.
     */
    private ContextMenu createContextMenu(final ContextMenuEvent event, PartitionInfo2 partitionInfo2) {
        if (partitionInfo2 == null) {
            return null;
        }

        final ContextMenu contextMenu = new ContextMenu();
        final ButtonFactory buttonFactory = new ButtonFactory(LegacyServiceHolder.getSettingsCache());
        partitionInfo2.getConsumerId();
        partitionInfo2.getTopicPartition();

        contextMenu.getStyleClass().add("context-menu");

        // The copy items are derived from the triggering event, while the two summary items are
        // given this table.
        ContextMenuHelper.addCopyItemsForEvent(contextMenu, event);
        ContextMenuHelper.addSummaryItem(this, contextMenu, "Copy Summary");
        ContextMenuHelper.addAllSummariesItem(this, contextMenu, "Copy All Summaries");

        return contextMenu;
    }
}
