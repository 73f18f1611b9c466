/*
 * A filterable table pane that lists one connector's tasks, with columns from
 * ConnectorTaskColumns, a per-row context menu and an auto-refresh checkbox in the toolbar. Manual
 * refresh and the checkbox both drive the same ConnectorTasksLoader passed to the constructor.
 * Manual refresh reloads only while a connector is selected in the cluster's shared holder. Rows
 * come from the supplied observable list and are filtered on each row's own filter text.
 */
package com.brabevex.kafkio.gui.cluster.connect.tabs.tasks.table;

import app.connector.RestartTaskAction;
import app.load.ConnectorTasksLoader;
import app.menu.ButtonFactory;
import app.menu.MenuAction;

import com.brabevex.common.javafx.gui.controls.AutoRefreshCheckBox;
import com.brabevex.common.javafx.gui.controls.helpers.ContextMenuHelper;
import com.brabevex.common.javafx.gui.controls.table.FilterableTablePaneBase;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.logic.kafka.pt.model.TaskDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;

public class ConnectorTasksTableView extends FilterableTablePaneBase<ConnectorTaskRow> {

    private final KafkIoServices appContext;
    private final ConnectorTasksLoader refresher;
    private final ClusterContext clusterContext;
    /**
     * Auto-refresh control offering the intervals 5, 10, 20, 30 and 60, run on the app's task
     * executor against the same loader as manual refresh.
     */
    private final AutoRefreshCheckBox<List<TaskDTO>> autoRefreshBox;

    public ConnectorTasksTableView(KafkIoServices appContext,
                                   ObservableList<ConnectorTaskRow> items,
                                   ClusterContext clusterContext,
                                   ConnectorTasksLoader refresher
    ) {
        super(items,
                appContext.getPreferencesService().getGeneralSettings().getTableSettings());
        this.appContext = appContext;
        this.refresher = refresher;
        this.clusterContext = clusterContext;
        this.autoRefreshBox = new AutoRefreshCheckBox<>(
                List.of(5, 10, 20, 30, 60),
                appContext.getTaskExecutor(),
                refresher,
                false
        );
        // Called last, after appContext, clusterContext and autoRefreshBox are assigned, so any
        // overridden hook below that runs during initialisation sees them set.
        super.initialize();
    }

    @Override
    protected String getFilterText(ConnectorTaskRow item) {
        // Filtering matches against text that the row builds itself.
        return item.getFilterText();
    }

    @Override
    protected void addColumns(TableView<ConnectorTaskRow> tableView) {
        // A new column builder is made on each call, sharing this pane's services and cluster
        // context.
        List<TableColumn<ConnectorTaskRow, ?>> columns = new ConnectorTaskColumns(appContext, clusterContext).buildColumns(tableView);
        tableView.getColumns().addAll(columns);
    }


    @Override
    protected ContextMenu createContextMenu(TableView<ConnectorTaskRow> tableView, ContextMenuEvent event, ConnectorTaskRow item) {
        // No row under the event means no menu is returned.
        if (item == null) return null;
        ContextMenu contextMenu = new ContextMenu();
        ButtonFactory buttonFactory = new ButtonFactory(LegacyServiceHolder.getSettingsCache());
        // The single restart item targets the clicked row's task by connect, connector name and
        // task number; the copy and summary items are added after it.
        contextMenu.getItems().addAll(
                buttonFactory.createMenuItem("restartTaskMenuItem", MenuAction.CONNECTOR_RESTART_TASK, new RestartTaskAction(this, this.appContext, clusterContext, item.getConnector().getConnect(), item.getConnector().getName(), item.getTask().getId().getTask()))

        );
        contextMenu.getStyleClass().add("context-menu");
        ContextMenuHelper.addCopyItemsForEvent(contextMenu, event);
        ContextMenuHelper.addSummaryItem(tableView, contextMenu, "Copy Summary");
        ContextMenuHelper.addAllSummariesItem(tableView, contextMenu, "Copy All Summaries");
        return contextMenu;
    }

    @Override
    protected Node createPlaceholder() {
        return new Label("No tasks to display...");
    }

    @Override
    protected void refresh() {
        // The holder is looked up again on every call, and reload is skipped when no connector is
        // selected, so no load starts without a connector.
        var selection = appContext.getStateManager().connectorItemHolder(clusterContext);
        if (selection.presentProperty().get()) {
            refresher.reload();
        }
    }

    @Override
    protected boolean isRefreshEnabled() {
        return true;
    }

    @Override
    protected String getFilterPromptText() {
        return Messages.translate("Filter tasks...");
    }

    @Override
    protected String getTitle() {
        return "Tasks";
    }

    @Override
    protected boolean isTitleVisible() {
        return true;
    }

    @Override
    protected List<Node> getToolbarNodes() {
        return List.of(autoRefreshBox);
    }
}
