/*
 * Single-selection table of schema versions, built on CtTableView with the user's table settings.
 * The constructor asks SchemaVersionColumnFactory for one column per Column value, in enum order.
 * It then binds the supplied SortedList's comparator to the table's comparator, so clicking a
 * header reorders the shared list. Each row has a context menu with a delete-version item plus
 * copy and summary items; the factory's delete button and this menu both build a
 * SchemaDeleteAction for the row's version.
 */
package com.brabevex.kafkio.gui.cluster.schemaregistry.tabs.allversions.table;

import com.brabevex.common.javafx.gui.controls.helpers.ContextMenuHelper;
import com.brabevex.common.javafx.gui.controls.table.CtTableView;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.logic.kafka.pt.model.SchemaSubjectDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.client.KafkaClient;
import app.menu.ButtonFactory;
import app.menu.MenuAction;
import ct.schemaactions.SchemaDeleteAction;
import app.table.RowFactoryBuilder;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.input.ContextMenuEvent;

public class SchemaVersionsTable extends CtTableView<SchemaSubjectDTO> {

    /**
     * Supplied by the caller; this table drives its comparator, so sorting changes the order of
     * the list the caller holds.
     */
    private final SortedList<SchemaSubjectDTO> sortedItems;
    private final KafkIoServices application;
    private final ClusterContext clusterContext;
    private long lastRefreshTime;
    private String placeholderText;

    public SchemaVersionsTable(SortedList<SchemaSubjectDTO> sortedItems,
                               KafkIoServices application,
                               ClusterContext clusterContext,
                               KafkaClient kafkaClient) {

        // Table settings from the general preferences configure the base view before any columns
        // are added.
        super(CtTableView.CtTableViewFactory.builder()
                      .withSettings(application.getPreferencesService().getGeneralSettings().getTableSettings())
                      .build());
        this.application = application;
        this.clusterContext = clusterContext;
        this.sortedItems = sortedItems;

        //add columns
        ObservableList<TableColumn<SchemaSubjectDTO, ?>> cols = this.getColumns();

        //create a list of columns
        List<TableColumn<SchemaSubjectDTO, ?>> cols2 = new ArrayList<>();
        SchemaVersionColumnFactory schemaColumnFactory = new SchemaVersionColumnFactory(application, clusterContext);
        // Columns appear in the order Column.values() declares them, from VIEW to DELETE.
        for (SchemaVersionColumnSpec.Column col : SchemaVersionColumnSpec.Column.values()) {
            cols2.add(schemaColumnFactory.createColumn(new SchemaVersionColumnSpec(col), this));
        }

        //add columns into the table
        cols.addAll(cols2);
        this.setColumnResizePolicy(CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN); // flex-resize
        // Clearing the sort order means no column ordering is applied when the table first
        // appears.
        getSortOrder().clear();
        // A SortedList cannot be sorted in place, so this binding is how the table's header
        // sorting reaches the items.
        sortedItems.comparatorProperty().bind(this.comparatorProperty());

        this.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        setItems(sortedItems);
        
        setPlaceholder(new Label("No schema versions to display..."));
        setRowFactory(new RowFactoryBuilder<SchemaSubjectDTO>()
                              .withContextMenu(this::buildContextMenu));
        
    }

    /**
     * An empty row has a null item and gets no menu. For any other row, the delete item is built
     * on each request with a new SchemaDeleteAction for that row's DTO and version.
     */
    private ContextMenu buildContextMenu(ContextMenuEvent menuEvent, SchemaSubjectDTO item) {
        if (item == null) {
            return null;
        }
        ContextMenu cm = new ContextMenu();
        ButtonFactory f = new ButtonFactory(LegacyServiceHolder.getSettingsCache());

        MenuItem deleteMenuItem = f.createItem("deleteSchemaMenuItem",
                                                 MenuAction.SCHEMA_DELETE_VERSION,
                                                 new SchemaDeleteAction(this, application, clusterContext,
                                                                        item, item.getVersion()));
        cm.getItems().addAll(deleteMenuItem);
        cm.getStyleClass().add("context-menu");
        // The copy items depend on the triggering event, so they are added per request after the
        // delete item; the two summary items work on this whole table.
        ContextMenuHelper.addCopyItemsForEvent(cm, menuEvent);
        ContextMenuHelper.addSummaryItem(this, cm, "Copy Summary");
        ContextMenuHelper.addAllSummariesItem(this, cm, "Copy All Summaries");
        return cm;
    }
}
