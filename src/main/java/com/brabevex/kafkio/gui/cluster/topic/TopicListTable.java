/*
 * Shows a cluster's topics in a single-selection table whose rows open a context menu of topic
 * actions. The constructor builds the table from the table settings in the general preferences,
 * adds one column per TopicListColumn.Column value, binds the given observable list as items and
 * installs a row factory that calls buildContextMenu on right-click. It also listens to the
 * cluster's selected-topic holder in the state manager, so a topic chosen elsewhere is selected
 * here, but only while this table has nothing selected. Every menu action is given this table, the
 * services object and the cluster context.
 */
package com.brabevex.kafkio.gui.cluster.topic;

import app.menu.ButtonFactory;
import app.menu.MenuAction;
import com.brabevex.common.javafx.gui.ClipboardService;
import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.common.javafx.gui.controls.helpers.ContextMenuHelper;
import com.brabevex.common.javafx.gui.controls.table.CtTableView;
import com.brabevex.common.javafx.gui.util.RefreshScheduler;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.gui.cluster.topic.actions.ClearTopicAction;
import com.brabevex.kafkio.gui.cluster.topic.actions.DeleteTopicAction;
import com.brabevex.kafkio.gui.cluster.topic.actions.FavouriteTopicAction;
import com.brabevex.kafkio.gui.cluster.topic.actions.OpenTopicDialogAction;
import com.brabevex.kafkio.gui.cluster.topic.actions.ProduceMessageAction;
import com.brabevex.kafkio.gui.cluster.topic.actions.RecreateTopicAction;
import com.brabevex.kafkio.gui.cluster.topic.actions.RefreshTopicAction;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;

public class TopicListTable extends CtTableView<TopicInfo2> {

    private final DialogHost theme;
    private final ClusterStateManager localizer;
    private final ClipboardService resources;
    private final RefreshScheduler viewFactory;
    private final KafkIoServices kafkioContext;

    /**
     * Same list instance that is passed to setItems, so changes its owner makes to it appear in
     * the table with no further calls.
     */
    private final List<TopicInfo2> topics;
    private final ClusterContext clusterContext;
    private long refreshToken;
    private String topicFilter;

    public TopicListTable(ObservableList<TopicInfo2> topics, KafkIoServices kafkioContext, final ClusterContext clusterContext) {
        // The superclass needs the table settings at construction, so the preferences lookup is
        // done inline in the super call before any field is set.
        super(CtTableView.CtTableViewFactory.builder().withSettings(kafkioContext.getPreferencesService().getGeneralSettings().getTableSettings()).build());
        getStyleClass().add("topic-list-table");

        this.clusterContext = clusterContext;
        this.theme = kafkioContext.getDialogHost();
        this.kafkioContext = kafkioContext;
        this.localizer = kafkioContext.getStateManager();
        this.topics = topics;
        this.resources = kafkioContext.getClipBoardManager();
        this.viewFactory = kafkioContext.getTaskExecutor();

        getColumns().addAll(createColumns(new TopicListColumnFactory(clusterContext, kafkioContext)));
        // Starts with no sort column, so rows keep the order of the backing list until the user
        // sorts.
        getSortOrder().clear();
        getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        setItems(topics);
        setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        setPlaceholder(new Label("No topics to display..."));

        // The row factory passes the right-clicked row's item to buildContextMenu; an empty row
        // gives null, and no menu is shown for it.
        setRowFactory(
                new app.table.RowFactoryBuilder<TopicInfo2>()
                        .withContextMenu(this::buildContextMenu)
        );

        // Fires on each invalidation of the cluster's selected-topic holder. The user's own
        // selection wins: the table is only updated while nothing is selected, and only when the
        // holder has a value, so an emptied holder never clears the table.
        kafkioContext.getStateManager().getSelectedTopic(clusterContext)
                .addListener((InvalidationListener) observable -> {
                    if (getSelectionModel().getSelectedItem() == null) {
                        com.brabevex.kafkio.gui.util.ObservableHolder<TopicInfo2> s = kafkioContext.getStateManager().getSelectedTopic(clusterContext);
                        if (s.presentProperty().get()) {
                            getSelectionModel().select(s.getOptional().get());
                        }
                    }
                });
    }

    /**
     * Columns are created in the declaration order of TopicListColumn.Column, so reordering that
     * enum reorders the table; the factory receives this table for each column.
     */
    private List<TableColumn<TopicInfo2, ?>> createColumns(TopicListColumnFactory columnFactory) {
        List<TableColumn<TopicInfo2, ?>> tableColumnList = new ArrayList<>();

        for (TopicListColumn.Column column : TopicListColumn.Column.values()) {
            TopicListColumn tableColumn = new TopicListColumn(column);
            tableColumnList.add(columnFactory.createColumn(tableColumn, this));
        }
        return tableColumnList;
    }

    /**
     * Returns null for an empty row so no menu opens; otherwise a new menu is built on every call,
     * so each action instance belongs to one menu. Order is refresh, produce, then clear, edit
     * settings, recreate and delete, then copy items for the clicked cell, the two summary copies,
     * and the favourite add and remove items.
     */
    private ContextMenu buildContextMenu(ContextMenuEvent event, TopicInfo2 selection) {
        if (selection == null) {
            return null;
        }

        ContextMenu contextMenu = new ContextMenu();

        ButtonFactory buttonFactory = new ButtonFactory(LegacyServiceHolder.getSettingsCache());
        contextMenu.getItems().addAll(

                buttonFactory.createItem("topicRefresh",
                        MenuAction.REFRESH,
                        new RefreshTopicAction(this, kafkioContext, clusterContext)
                ),
                new SeparatorMenuItem(),

                buttonFactory.createItem("topicProduceMsgBtn",
                        MenuAction.TOPIC_PRODUCE_MESSAGE,
                        new ProduceMessageAction(this, kafkioContext, clusterContext)
                ),
                new SeparatorMenuItem(),
                buttonFactory.createItem("topicClearMessagesBtn",
                        MenuAction.TOPIC_CLEAR_MESSAGES,
                        new ClearTopicAction(this, kafkioContext, clusterContext)
                ),
                buttonFactory.createItem("topicEditBtn",
                        MenuAction.TOPIC_EDIT_SETTINGS,
                        new OpenTopicDialogAction(this, kafkioContext, clusterContext, true)
                ),
                buttonFactory.createItem("topicRecreateBtn",
                        MenuAction.TOPIC_RECREATE,
                        new RecreateTopicAction(this, kafkioContext, clusterContext)
                ),
                buttonFactory.createItem("topicRemoveBtn",
                        MenuAction.TOPIC_DELETE,
                        new DeleteTopicAction(this, kafkioContext, clusterContext)
                )
        );

        contextMenu.getStyleClass().add("context-menu");

        // Copy items depend on the event, so they reflect the cell that was clicked; they come
        // after the fixed action items and before the summary items.
        ContextMenuHelper.addCopyItemsForEvent(contextMenu, event);

        ContextMenuHelper.addSummaryItem(this, contextMenu, "Copy Summary");
        ContextMenuHelper.addAllSummariesItem(this, contextMenu, "Copy All Summaries");

        // Both favourite items are always added; the flag passed to FavouriteTopicAction is true
        // for the add item and false for the remove item, and this method hides neither based on
        // the topic's current state.
        contextMenu.getItems().addAll(
                new SeparatorMenuItem(),
                buttonFactory.createItem("topicAddToFavouritesBtn",
                        MenuAction.ADD_TO_FAVOURITES,
                        new FavouriteTopicAction(this, kafkioContext, clusterContext, true)
                ),
                buttonFactory.createItem("topicRemoveFromFavouritesBtn",
                        MenuAction.REMOVE_FROM_FAVOURITES,
                        new FavouriteTopicAction(this, kafkioContext, clusterContext, false)
                )
        );
        return contextMenu;
    }
}
