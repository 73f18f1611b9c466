/*
 * Table of the connectors of one ksqlDB instance, with one column per ConnectorColumn type that
 * has a case and a per-row context menu with delete, copy and summary actions. The caller supplies
 * a SortedList, and the table binds that list's comparator to its own, so clicking headers
 * re-sorts the sorted view instead of the table copying rows. The ResultCallback, cluster context
 * and ksqlDB name are kept only to hand to the delete action, which also receives the table's
 * selected-item property.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview;

import com.brabevex.common.javafx.gui.controls.helpers.ContextMenuHelper;
import com.brabevex.common.javafx.gui.controls.table.CtTableView;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.connectoractions.DeleteConnectorAction;
import app.ksql.ConnectorInfo;
import app.tasks.ResultCallback;
import app.menu.ButtonFactory;
import app.menu.MenuAction;
import app.table.RowFactoryBuilder;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.transformation.SortedList;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;

public class ConnectorInfoTable extends CtTableView<ConnectorInfo> {
    private final KafkIoServices appContext;
    private final String ksqlDbName;
    private final ResultCallback<ConnectorInfo, Void> connectors;
    private final ClusterContext clusterContext;
    private final SortedList<ConnectorInfo> sortedConnectors;

    public ConnectorInfoTable(SortedList<ConnectorInfo> connectorModels,
                              KafkIoServices appContext,
                              String ksqlDbName,
                              ResultCallback<ConnectorInfo, Void> connectors,
                              ClusterContext clusterContext,
                              Node placeholder) {
        super(CtTableViewFactory.builder()
                .withSettings(appContext.getPreferencesService().getGeneralSettings().getTableSettings())
                .build());

        this.appContext = appContext;
        this.ksqlDbName = ksqlDbName;
        this.connectors = connectors;
        this.clusterContext = clusterContext;
        this.sortedConnectors = connectorModels;

        buildTable(placeholder);
    }

    private void buildTable(Node placeholder) {
        new ConnectorColumns(appContext.getPreferencesService());
        List<TableColumn<ConnectorInfo, ?>> columns = new ArrayList<>();
        for (ConnectorColumn.ColumnType type : ConnectorColumn.ColumnType.values()) {
            // Types without a case in ConnectorColumns come back as null and are left out, so
            // there can be fewer columns than enum constants.
            TableColumn<ConnectorInfo, ?> column = ConnectorColumns.createColumn(new ConnectorColumn(type));
            if (column != null) {
                columns.add(column);
            }
        }
        getColumns().addAll(columns);
        setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        // With no sort columns, the table's comparator is unset, so the sorted list keeps its
        // source order until a header is clicked.
        getSortOrder().clear();
        // Binding the sorted list's comparator to the table's comparator property is what lets
        // header clicks sort a SortedList used as the items.
        sortedConnectors.comparatorProperty().bind( comparatorProperty());
        getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

        // Items are the sorted view itself, so changes to its source list appear in the table.
        setItems(sortedConnectors);
        setPlaceholder(placeholder);

        setRowFactory(new RowFactoryBuilder<ConnectorInfo>()
                .withContextMenu(this::createContextMenu));
    }

    /**
     * Builds a new menu for each request and returns null for a row that holds no connector.
     */
    private ContextMenu createContextMenu(ContextMenuEvent event, ConnectorInfo connectorInfo) {
        if (connectorInfo == null) {
            return null;
        }

        final ContextMenu contextMenu = new ContextMenu();
        final ButtonFactory buttonFactory = new ButtonFactory(LegacyServiceHolder.getSettingsCache());
        // The delete action is given the table's selection property rather than the clicked
        // connector, together with the shared connector list, cluster context and ksqlDB name.
        contextMenu.getItems()
                .addAll(new MenuItem[]{buttonFactory.createMenuItem("connectorDeleteBtn", MenuAction.CONNECTOR_DELETE,
                        new DeleteConnectorAction(this, appContext, connectors, clusterContext, ksqlDbName, getSelectionModel().selectedItemProperty())
                )});
        contextMenu.getStyleClass().add("context-menu");

        // The copy items are derived from the triggering event, while the two summary items are
        // given this table.
        ContextMenuHelper.addCopyItemsForEvent(contextMenu, event);
        ContextMenuHelper.addSummaryItem(this, contextMenu, "Copy Summary");
        ContextMenuHelper.addAllSummariesItem(this, contextMenu, "Copy All Summaries");

        return contextMenu;
    }

}
