/*
 * Sets up the schemas table with one column per SchemaColumnSpec.ColumnKind, each built by
 * SchemaColumnFactory. Sorting is carried out by a caller-supplied SortedList whose comparator
 * follows the table's. The table allows single-row selection and gives each row a context menu for
 * refresh, edit, delete and copy actions. Its appearance comes from the table settings in the
 * preferences service.
 */
package com.brabevex.kafkio.gui.cluster.schemaregistry.table;

import com.brabevex.common.javafx.gui.controls.helpers.ContextMenuHelper;
import com.brabevex.common.javafx.gui.controls.table.CtTableView;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.SchemaSubjectDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.client.KafkaClient;
import ct.schemaactions.SchemaCreateAction;
import ct.schemaactions.SchemaDeleteAction;
import ct.schemaactions.SchemaEditAction;
import app.menu.ButtonFactory;
import app.menu.MenuAction;
import app.table.RowFactoryBuilder;

import java.util.Arrays;

import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.ContextMenuEvent;

public class SchemasTable extends CtTableView<SchemaSubjectDTO> {

    private final KafkIoServices guiHost;
    private final ClusterContext clusterContext;

    private final SortedList<SchemaSubjectDTO> sortedItems;

    public SchemasTable(SortedList<SchemaSubjectDTO> sortedItems, KafkIoServices guiHost, ClusterContext clusterContext, KafkaClient kafkaClient) {
        super(CtTableViewFactory
                .builder()
                .withSettings(guiHost.getPreferencesService().getGeneralSettings().getTableSettings())
                .build()
        );

        this.guiHost = guiHost;
        this.clusterContext = clusterContext;
        this.sortedItems = sortedItems;

        initColumns(sortedItems);
    }

    private void initColumns(SortedList<SchemaSubjectDTO> sortedItems) {
        final ObservableList columns = this.getColumns();

        final SchemaColumnFactory schemaColumnFactory = new SchemaColumnFactory(guiHost, clusterContext);

        // Columns are added in the declaration order of ColumnKind, so reordering the enum
        // reorders the table. The table itself is passed so the comparators and the refresh action
        // can refer back to it.
        columns.addAll(Arrays.stream(SchemaColumnSpec.ColumnKind.values()).map(e ->
                schemaColumnFactory.createColumn(new SchemaColumnSpec(e), this))
                .toList());

        setColumnResizePolicy(CtTableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        // With the sort order empty, no column is sorted when the table first shows.
        this.getSortOrder().clear();

        // Binding the SortedList's comparator to the table's comparator lets the table's sort
        // state drive the order of the SortedList, which is the list handed to setItems below.
        sortedItems.comparatorProperty().bind(this.comparatorProperty());

        this.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        this.setItems(sortedItems);

        this.setPlaceholder(new Label("No schemas to display; is a schema registry configured?"));

        // Each row gets a context menu from buildContextMenu, called with the triggering event and
        // that row's DTO.
        this.setRowFactory(new RowFactoryBuilder<SchemaSubjectDTO>()
                .withContextMenu(this::buildContextMenu)
        );
    }

    private ContextMenu buildContextMenu(ContextMenuEvent event, SchemaSubjectDTO recordDTO) {
        // Rows without a DTO, such as empty filler rows, get no menu built.
        if (recordDTO == null) {
            return null;
        }

        final ContextMenu contextMenu = new ContextMenu();

        final ButtonFactory bF = new ButtonFactory(LegacyServiceHolder.getSettingsCache());

        // The refresh and edit actions are given only the table and the services, while the delete
        // action also receives the clicked record.
        contextMenu.getItems().addAll(
                bF.createMenuItem("refreshSchemaMenuItem", MenuAction.REFRESH,
                        new SchemaEditAction(this, guiHost, clusterContext)
                ),
                new SeparatorMenuItem(),
                bF.createMenuItem("editSchemaMenuItem", MenuAction.SCHEMA_EDIT,
                        new SchemaCreateAction(this, guiHost, clusterContext, true)
                ),
                bF.createMenuItem("deleteSchemaMenuItem", MenuAction.SCHEMA_DELETE,
                        new SchemaDeleteAction(this, guiHost, clusterContext, recordDTO)
                )
        );

        contextMenu.getStyleClass().add("context-menu");

        // The copy entries are added after the action items and depend on where the event was
        // raised. The two summary copy entries follow them.
        ContextMenuHelper.addCopyItemsForEvent(contextMenu, event);

        ContextMenuHelper.addSummaryItem(this, contextMenu, "Copy Summary");
        ContextMenuHelper.addAllSummariesItem(this, contextMenu, "Copy All Summaries");

        return contextMenu;
    }
}
