/*
 * Shows the topic rows for one consumer group in a CtTableView that uses the general table
 * settings. The constructor creates one column for each ColumnType2 constant through
 * ConsumerTopicsColumnFactory. It displays the SortedList it is given and binds that list's
 * comparator to the table's own, so clicking a header reorders the data. Each row has a context
 * menu with an offset reset and an offset deletion for the clicked topic, followed by the shared
 * copy and summary items.
 */
package com.brabevex.kafkio.gui.cluster.consumer.tabs.topics.table.topics;

import com.brabevex.common.javafx.gui.ClipboardService;
import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.common.javafx.gui.controls.helpers.ContextMenuHelper;
import com.brabevex.common.javafx.gui.controls.table.CtTableView;
import com.brabevex.common.javafx.gui.util.RefreshScheduler;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.consumergroup.actions.ConsumerOffsetResetAction;
import app.consumergroup.actions.DeleteConsumerOffsetsAction;
import ct.client.KafkaClient;
import app.menu.ButtonFactory;
import app.menu.MenuAction;
import app.table.RowFactoryBuilder;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;

public class ConsumerTopicsTable extends CtTableView<ConsumerTopicRow> {

    private final DialogHost tableSettings;
    private final ClusterStateManager rowSelection;
    private final ClipboardService searchBar;
    private final SortedList<ConsumerTopicRow> sortedTopics;
    private final RefreshScheduler columnSettings;
    private final KafkIoServices tabContext;
    private final ClusterContext clusterContext;
    private long lastUpdated;
    private String selectedTopicName;

    public ConsumerTopicsTable(SortedList<ConsumerTopicRow> sortedTopics, KafkIoServices tabContext,
                               ClusterContext clusterContext, KafkaClient kafkaClient) {
        // The super call has to come first, so the table settings are read straight from
        // tabContext's preferences before any field is assigned.
        super(CtTableView.CtTableViewFactory.builder().withSettings(tabContext.getPreferencesService().getGeneralSettings().getTableSettings()).build());
        this.tableSettings = tabContext.getDialogHost();
        this.tabContext = tabContext;
        this.rowSelection = tabContext.getStateManager();
        this.sortedTopics = sortedTopics;
        this.searchBar = tabContext.getClipBoardManager();
        this.columnSettings = tabContext.getTaskExecutor();
        // Each service field is taken from tabContext once and reused by the context menus.
        this.clusterContext = clusterContext;

        ObservableList<TableColumn<ConsumerTopicRow, ?>> columns = getColumns();

        // Add columns
        ConsumerTopicsColumnFactory columnFactory = new ConsumerTopicsColumnFactory(tabContext, clusterContext);
        List<TableColumn<ConsumerTopicRow, ?>> tableColumns = new ArrayList<>();
        // Columns are added in enum declaration order: expander, topic, lag, then delete.
        for (ConsumerTopicColumn.ColumnType2 colType : ConsumerTopicColumn.ColumnType2.values()) {
            tableColumns.add(columnFactory.createColumn(new ConsumerTopicColumn(colType), this));
        }
        columns.addAll(tableColumns);

        // Action handlers
        setRowFactory(new RowFactoryBuilder<ConsumerTopicRow>()
                .withDefaultItems(true)
                .withContextMenu(this::createContextMenu)
        );

        // Set selection mode
        getSortOrder().clear();
        // The sort order starts empty, so rows appear in the list's own order until a header is
        // clicked, and only one row can be selected at a time.
        getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

        setItems(sortedTopics);

        setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        // This is the usual JavaFX setup when a SortedList is the table's item source. The table's
        // default sort policy sorts such a list only through this binding, so header clicks
        // reorder rows without changing the source list.
        sortedTopics.comparatorProperty().bind(comparatorProperty());

        // Placeholder
        setPlaceholder(new Label("No consumers topics to display..."));
    }

    /**
     * Returns no menu when there is no clicked row. Otherwise it builds a new menu on every
     * request, so its actions always refer to the row that was clicked.
     */
    private ContextMenu createContextMenu(ContextMenuEvent e, ConsumerTopicRow clickedItem) {
        if (clickedItem == null) {
            return null;
        }
        ContextMenu menu = new ContextMenu();
        ButtonFactory bf = new ButtonFactory(LegacyServiceHolder.getSettingsCache());
        String selectedTopic = clickedItem.getTopic();
        String consumerGroupId = clickedItem.getGroupId();
        // The reset action gets only the topic, while the delete action gets both the group id and
        // the topic. The first string given for each item is that item's id.
        menu.getItems().addAll(
                bf.createMenuItem("consumerTweakOffsetBtn", MenuAction.CONSUMER_OFFSET_RESET, new ConsumerOffsetResetAction(this, tabContext, clusterContext, selectedTopic)),
                bf.createMenuItem("deleteOffsetsMenuItem", MenuAction.CONSUMER_OFFSETS_DELETE, new DeleteConsumerOffsetsAction(this, tabContext, clusterContext, consumerGroupId, selectedTopic))
        );

        // Style context menu
        menu.getStyleClass().add("context-menu");

        // Default options
        ContextMenuHelper.addCopyItemsForEvent(menu, e);
        // The copy items that depend on the event come first, followed by entries that copy the
        // summary of this table.
        ContextMenuHelper.addSummaryItem(this, menu, "Copy Summary");
        ContextMenuHelper.addAllSummariesItem(this, menu, "Copy All Summaries");
        return menu;
    }
}
