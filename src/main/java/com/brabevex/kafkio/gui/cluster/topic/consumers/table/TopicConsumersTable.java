/*
 * Shows the consumer groups of one topic in a table whose rows are the given observable list, so
 * changes to that list show up as rows. The constructor reads table settings and services from
 * KafkIoServices, builds one column per column type, allows single row selection and installs a
 * row factory that supplies a context menu. That menu is built fresh for each request by
 * buildContextMenu. It ties refresh, offset reset and delete actions to this table, the shared
 * services and the cluster context, then adds copy entries from ContextMenuHelper.
 */
package com.brabevex.kafkio.gui.cluster.topic.consumers.table;

import com.brabevex.common.javafx.gui.ClipboardService;
import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.common.javafx.gui.controls.helpers.ContextMenuHelper;
import com.brabevex.common.javafx.gui.controls.table.CtTableView;
import com.brabevex.common.javafx.gui.util.RefreshScheduler;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroupBaseDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.TopicInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.consumergroup.actions.ConsumerOffsetResetAction;
import app.consumergroup.actions.DeleteConsumerGroupAction;
import app.consumergroup.actions.OpenConsumerGroupAction;
import app.menu.ButtonFactory;
import app.menu.MenuAction;
import app.table.RowFactoryBuilder;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.ContextMenuEvent;

public class TopicConsumersTable extends CtTableView<ConsumerGroupBaseDTO> {

    private final @SuppressWarnings("unused") DialogHost theme;

    private final @SuppressWarnings("unused") ClusterStateManager localizer;

    private final List<ConsumerGroupBaseDTO> consumers;

    private final @SuppressWarnings("unused") ClipboardService services;

    private final RefreshScheduler dialogs;

    private final KafkIoServices mainContext;

    private final ClusterContext clusterContext;

    private final TopicInfo2 topic;

    /**
     * The rows list itself becomes the table's items, so whoever owns it controls what is shown.
     * The table settings come from the general preferences at construction time.
     */
    public TopicConsumersTable(ObservableList<ConsumerGroupBaseDTO> rows, KafkIoServices services,
                               ClusterContext clusterContext, TopicInfo2 topic) {
        super(CtTableView.CtTableViewFactory.builder()
            .withSettings(services.getPreferencesService().getGeneralSettings().getTableSettings()).build());

        this.theme = services.getDialogHost();

        this.mainContext = services;

        this.localizer = services.getStateManager();

        this.consumers = rows;

        this.services = services.getClipBoardManager();

        this.dialogs = services.getTaskExecutor();

        this.clusterContext = clusterContext;

        this.topic = topic;

        // One column per column type
        TopicConsumersColumnFactory columnFactory = new TopicConsumersColumnFactory(services, clusterContext,
            services.getPreferencesService());
        // Columns follow the declaration order of ColumnType, and every value gets one column.
        // Each is wrapped in a TopicConsumersColumn and built by the factory with this table as
        // its owner.
        List columns = new ArrayList<>();
        for (TopicConsumersColumn.ColumnType columnType : TopicConsumersColumn.ColumnType.values()) {
            columns.add(columnFactory.createColumn(new TopicConsumersColumn(columnType), this));
        }
        getColumns().addAll(columns);

        setRowFactory(new RowFactoryBuilder<>());

        // With an empty sort order, rows start in the order of the backing list.
        getSortOrder().clear();

        getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

        setItems(rows);

        setColumnResizePolicy(CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        setPlaceholder(new Label("No consumers to display..."));

        // Each row's factory calls buildContextMenu with the triggering event and that row's item.
        setRowFactory(new RowFactoryBuilder<ConsumerGroupBaseDTO>().withContextMenu(this::buildContextMenu));
    }

    /**
     * Returns null for a row without an item, so empty rows get no menu. Otherwise it builds a new
     * menu and a new ButtonFactory on every request.
     */
    private ContextMenu buildContextMenu(ContextMenuEvent event, ConsumerGroupBaseDTO consumer) {
        if (consumer == null) {
            return null;
        }

        ContextMenu contextMenu = new ContextMenu();
        ButtonFactory buttonBuilder = new ButtonFactory(LegacyServiceHolder.getSettingsCache());

        // Build items

        MenuItem refreshConsumerGroup = buttonBuilder.createItem("consumerRefresh",
            MenuAction.REFRESH, new OpenConsumerGroupAction(
                this, mainContext, clusterContext));

        SeparatorMenuItem separator = new SeparatorMenuItem();

        // Offset reset is the only action here that also receives this topic's name.
        MenuItem changeOffsetsMenuItem = buttonBuilder.createItem("consumerTweakOffsetBtn",
            MenuAction.CONSUMER_OFFSET_RESET,
            new ConsumerOffsetResetAction(this, mainContext, clusterContext,
                topic.getName()));

        MenuItem deleteMenuItem = buttonBuilder.createItem("consumerDeleteBtn", MenuAction.CONSUMER_DELETE,
            new DeleteConsumerGroupAction(this, mainContext, clusterContext));

        // Add to menu

        contextMenu.getItems().addAll(
            refreshConsumerGroup,
            separator,
            changeOffsetsMenuItem,
            deleteMenuItem
        );

        // Copy entries are appended after the action items in the order added: copies for the
        // clicked cell and row, then one summary, then all summaries.
        contextMenu.getStyleClass().add("context-menu");

        // Copy item for specific selected cell and row

        ContextMenuHelper.addCopyItemsForEvent(contextMenu, event);

        // Copy summary

        ContextMenuHelper.addSummaryItem(this, contextMenu, "Copy Summary");

        // Copy all summaries

        ContextMenuHelper.addAllSummariesItem(this, contextMenu, "Copy All Summaries");

        return contextMenu;
    }

}
