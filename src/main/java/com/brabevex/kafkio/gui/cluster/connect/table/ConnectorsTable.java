/*
 * Shows Kafka Connect connectors in a table whose items are a caller-supplied SortedList of
 * StreamDTO. The constructor builds one column per ConnectorColumn.Type through
 * ConnectorColumnFactory and binds the list's comparator to the table's, so header clicks re-sort
 * that list. Each non-empty row gets a context menu of connector actions, built anew each time it
 * opens, followed by copy and summary items.
 */
package com.brabevex.kafkio.gui.cluster.connect.table;

import com.brabevex.common.javafx.gui.controls.helpers.ContextMenuHelper;
import com.brabevex.common.javafx.gui.controls.table.CtTableView;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.logic.kafka.pt.model.StreamDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.connector.ConnectorDialogAction;
import app.connector.DeleteConnectorAction;
import app.connector.PauseConnectorAction;
import app.connector.RefreshConnectorAction;
import app.connector.RestartConnectorAction;
import app.connector.RestartTasksAction;
import app.connector.ResetOffsetsAction;
import app.connector.StartConnectorAction;
import app.connector.StopConnectorAction;
import app.menu.ButtonFactory;
import app.menu.MenuAction;
import app.table.RowFactoryBuilder;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.transformation.SortedList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;

public class ConnectorsTable extends CtTableView<StreamDTO> {

    private final KafkIoServices appContext;
    private final ClusterContext clusterContext;
    private final SortedList<StreamDTO> sortedConnectors;

    public ConnectorsTable(SortedList<StreamDTO> sortedConnectors, KafkIoServices appContext, ClusterContext clusterContext) {
        // The base table is configured from the user's table settings before any field is set, so
        // nothing in the base constructor can read this class's fields.
        super(CtTableView.CtTableViewFactory.builder()
                .withSettings(appContext.getPreferencesService().getGeneralSettings().getTableSettings())
                .build());
        this.appContext = appContext;
        this.clusterContext = clusterContext;
        this.sortedConnectors = sortedConnectors;
        // setupTable runs last because it reads all three fields and passes this table to the
        // column factory and the menu actions.
        setupTable();
    }

    private void setupTable() {
        final ConnectorColumnFactory columnFactory = new ConnectorColumnFactory(
                appContext,
                clusterContext,
                appContext.getPreferencesService()
        );
        final List<TableColumn<StreamDTO, ?>> columns = new ArrayList<>();
        // Columns appear in the enum's declaration order, and the table itself is passed so
        // comparators can check its tie break setting and refresh buttons can act on it.
        for (ConnectorColumn.Type type : ConnectorColumn.Type.values()) {
            columns.add(columnFactory.createColumn(new ConnectorColumn(type), this));
        }
        getColumns().addAll(columns);
        // Extra width goes to the last column instead of being spread across all of them.
        setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        // The sort order is emptied, so no column is sorted until the user picks one.
        getSortOrder().clear();
        // This binding lets the table's default sort policy accept a SortedList as its items;
        // without it, sorting through the headers fails and the list keeps its own order.
        sortedConnectors.comparatorProperty().bind(comparatorProperty());
        getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        setItems(sortedConnectors);
        setPlaceholder(new Label("No connectors to display..."));
        setRowFactory(new RowFactoryBuilder<StreamDTO>()
                .withContextMenu(this::buildContextMenu)
        );
    }

    /**
     * A click on an empty row has no item, so no menu is returned and none is shown.
     */
    private ContextMenu buildContextMenu(ContextMenuEvent event, StreamDTO stream) {
        if (stream == null) return null;
        final ContextMenu contextMenu = new ContextMenu();
        // A new ButtonFactory and new action objects are made each time the menu opens, so every
        // entry acts on the table's state at that moment.
        final ButtonFactory buttonFactory = new ButtonFactory(LegacyServiceHolder.getSettingsCache());
        contextMenu.getItems().addAll(
                buttonFactory.createMenuItem("connectorRefresh", MenuAction.REFRESH,
                        new RefreshConnectorAction(this, appContext, clusterContext)), new SeparatorMenuItem(),
                buttonFactory.createMenuItem("connectorEditBtn", MenuAction.CONNECTOR_EDIT,
                        new ConnectorDialogAction(this, appContext, clusterContext, ConnectorDialogAction.DialogMode.UPDATE)),
                buttonFactory.createMenuItem("connectorEditBtn", MenuAction.CONNECTOR_DUPLICATE,
                        new ConnectorDialogAction(this, appContext, clusterContext, ConnectorDialogAction.DialogMode.DUPLICATE)), new SeparatorMenuItem(),
                buttonFactory.createMenuItem("startConnectorBtn", MenuAction.CONNECTOR_START,
                        new StartConnectorAction(this, appContext, clusterContext)),
                buttonFactory.createMenuItem("pauseConnectorBtn", MenuAction.CONNECTOR_PAUSE,
                        new PauseConnectorAction(this, appContext, clusterContext)),
                buttonFactory.createMenuItem("stopConnectorBtn", MenuAction.CONNECTOR_STOP,
                        new StopConnectorAction(this, appContext, clusterContext)), new SeparatorMenuItem(),
                buttonFactory.createMenuItem("restartConnectorBtn", MenuAction.CONNECTOR_RESTART,
                        new RestartConnectorAction(this, appContext, clusterContext)),
                buttonFactory.createMenuItem("restartAllTasksBtn", MenuAction.CONNECTOR_RESTART_ALL_TASKS,
                        new RestartTasksAction(this, appContext, clusterContext, false)),
                buttonFactory.createMenuItem("restartFailedTasksBtn", MenuAction.CONNECTOR_RESTART_FAILED_TASKS,
                        new RestartTasksAction(this, appContext, clusterContext, true)), new SeparatorMenuItem(),
                buttonFactory.createMenuItem("resetOffsetsConnectorBtn", MenuAction.CONNECTOR_RESET_OFFSETS,
                        new ResetOffsetsAction(this, appContext, clusterContext)), new SeparatorMenuItem(),
                buttonFactory.createMenuItem("connectorDeleteBtn", MenuAction.CONNECTOR_DELETE,
                        new DeleteConnectorAction(this, appContext, clusterContext))
        );
        contextMenu.getStyleClass().add("context-menu");
        // Copy items are added after the connector actions and depend on the event that opened the
        // menu; the two summary items come last.
        ContextMenuHelper.addCopyItemsForEvent(contextMenu, event);
        ContextMenuHelper.addSummaryItem(this, contextMenu, "Copy Summary");
        ContextMenuHelper.addAllSummariesItem(this, contextMenu, "Copy All Summaries");
        return contextMenu;
    }

}
