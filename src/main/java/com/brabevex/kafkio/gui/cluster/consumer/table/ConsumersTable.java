/*
 * Shows consumer groups in a table backed by a SortedList that the caller supplies. It builds one
 * column per ConsumerColumn value through ConsumerColumnFactory. Header clicks sort by feeding the
 * table's comparator into that SortedList. Rows allow single selection, and each non-empty row
 * gets a context menu with refresh, offset-reset and delete actions plus copy and summary items.
 */
package com.brabevex.kafkio.gui.cluster.consumer.table;

import com.brabevex.common.javafx.gui.controls.helpers.ContextMenuHelper;
import com.brabevex.common.javafx.gui.controls.table.CtTableView;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroupBaseDTO;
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
import javafx.collections.transformation.SortedList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;

public class ConsumersTable extends CtTableView<ConsumerGroupBaseDTO> {

    private final KafkIoServices app;
    private final ClusterContext clusterContext;
    /**
     * Owned by the caller; this table only binds its comparator and shows its contents.
     */
    private final SortedList<ConsumerGroupBaseDTO> sortedItems;

    public ConsumersTable(final SortedList<ConsumerGroupBaseDTO> sortedItems, final KafkIoServices app , final ClusterContext clusterContext) {
        super(CtTableView.CtTableViewFactory.builder()
                .withSettings(app.getPreferencesService().getGeneralSettings().getTableSettings())
                .build());
        this.app = app;
        this.clusterContext = clusterContext;
        this.sortedItems = sortedItems;
        // Runs last in the constructor because the column factory and the context menu both read
        // app and clusterContext.
        initialize();
    }

    private void initialize() {
        final ObservableList columns = getColumns();
        final ConsumerColumnFactory columnFactory = new ConsumerColumnFactory(app, clusterContext, app.getPreferencesService());
        final ConsumersTable table = this;
        final List<TableColumn<ConsumerGroupBaseDTO, ?>> allColumns = new ArrayList<>();
        // Columns are added in the enum's declaration order, which sets their initial
        // left-to-right order.
        for (final ConsumerColumnType.ConsumerColumn consumerColumn : ConsumerColumnType.ConsumerColumn.values()) {
            allColumns.add(columnFactory.createColumn(new ConsumerColumnType(consumerColumn), table));
        }
        columns.addAll(allColumns);

        setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        // With an empty sort order the table's comparator is null, so the SortedList shows its
        // source order until the user clicks a header.
        getSortOrder().clear();

        // This binding is needed because the default sort policy of a TableView only accepts a
        // SortedList whose comparator is bound to the table's comparator; sorting happens inside
        // the list, not inside the table.
        sortedItems.comparatorProperty().bind(comparatorProperty());

        getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        setItems(sortedItems);
        setPlaceholder(new Label("No consumers to display..."));

        ((TableView) this).setRowFactory(
                new RowFactoryBuilder<ConsumerGroupBaseDTO>()
                        .withContextMenu(this::buildContextMenu)
        );
    }

    /**
     * Returns null for empty rows, so no menu appears there. A new ButtonFactory and new actions
     * are created each time a menu is opened.
     */
    private ContextMenu buildContextMenu(final ContextMenuEvent event, final ConsumerGroupBaseDTO group) {
        if (group == null) {
            return null;
        }

        final ContextMenu menu = new ContextMenu();

        ButtonFactory factory = new ButtonFactory(LegacyServiceHolder.getSettingsCache());

        menu.getItems().addAll(
                factory.createItem("consumerRefresh", MenuAction.REFRESH, new OpenConsumerGroupAction(this, app, clusterContext)),
                new SeparatorMenuItem(),
                factory.createItem("consumerTweakOffsetBtn", MenuAction.CONSUMER_OFFSET_RESET, new ConsumerOffsetResetAction(this, app, clusterContext)),
                factory.createItem("consumerDeleteBtn", MenuAction.CONSUMER_DELETE, new DeleteConsumerGroupAction(this, app, clusterContext))
        );
        menu.getStyleClass().add("context-menu");
        // The copy items come from the clicked cell's event; the two summary items act on this
        // table.
        ContextMenuHelper.addCopyItemsForEvent(menu, event);
        ContextMenuHelper.addSummaryItem(this, menu,"Copy Summary");
        ContextMenuHelper.addAllSummariesItem(this, menu, "Copy All Summaries");

        return menu;
    }
}
