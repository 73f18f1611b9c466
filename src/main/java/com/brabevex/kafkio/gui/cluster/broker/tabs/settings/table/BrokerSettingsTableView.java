/*
 * Shows a broker's settings in a filterable table whose rows come from the list handed in, so the
 * table always reflects that list. The base class asks back through the overrides for filter text,
 * columns, context menu, placeholder and labels. The only way out of the table is editHandler,
 * called from an Edit cell or from the Edit context-menu item with the row's BrokerConfigDTO.
 * Refresh is a no-op here, and rows change only when the caller changes the list.
 */
package com.brabevex.kafkio.gui.cluster.broker.tabs.settings.table;

import com.brabevex.common.javafx.gui.controls.helpers.ContextMenuHelper;
import com.brabevex.common.javafx.gui.controls.table.FilterableTablePaneBase;
import com.brabevex.common.javafx.gui.icon.IconType;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.BrokerConfigDTO;

import java.util.function.Consumer;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;

/**
 * Filterable table of the selected broker's settings; editing a row hands it to the edit handler.
 */
public class BrokerSettingsTableView extends FilterableTablePaneBase<BrokerConfigDTO> {
    /**
     * Handed on to the table model to build the columns.
     */
    private final KafkIoServices app;
    /**
     * Receives the row to edit, from both the context menu and the model's columns.
     */
    private final Consumer<BrokerConfigDTO> editHandler;

    public BrokerSettingsTableView(KafkIoServices app, ObservableList<BrokerConfigDTO> settings,
                                   Consumer<BrokerConfigDTO> editHandler) {
        // The table settings come from the general preferences; the settings list is handed to the
        // base class as is, so rows follow that list.
        super(settings, app.getPreferencesService().getGeneralSettings().getTableSettings());
        this.app = app;
        this.editHandler = editHandler;
        // After the fields are set, because addColumns reads them.
        super.initialize();
    }

    @Override
    protected String getFilterText(BrokerConfigDTO item) {
        // Name and value are joined with no separator, so a filter can match across the join: name
        // "log.retention.ms" and value "100" give "log.retention.ms100", which the filter "ms1"
        // matches.
        return item.getName() + item.getValue();
    }

    @Override
    protected void addColumns(TableView<BrokerConfigDTO> tableView) {
        // A new model is built for each call, and its columns are added in the order createColumns
        // returns them.
        tableView.getColumns().addAll(new BrokerSettingsTableModel(app, app.getPreferencesService(), editHandler).createColumns());
    }

    @Override
    protected ContextMenu createContextMenu(TableView<BrokerConfigDTO> source, ContextMenuEvent event, BrokerConfigDTO item) {
        // A fresh menu for every request, so the disabled state always matches the row under the
        // pointer.
        ContextMenu contextMenu = new ContextMenu();
        // The label is a literal rather than a Messages lookup, unlike the dialog's texts.
        MenuItem editMenuItem = new MenuItem("Edit");
        editMenuItem.setGraphic(IconType.EDIT.getGraphicNode());
        editMenuItem.setOnAction(e -> editHandler.accept(item));
        // read-only settings cannot be edited
        editMenuItem.setDisable(item == null || item.isReadOnly());
        contextMenu.getItems().add(editMenuItem);
        // Adds a separator between the Edit item and the copy items only when the helper judges
        // one is needed.
        ContextMenuHelper.addSeparatorIfNeeded(contextMenu);
        ContextMenuHelper.addCopyItemsForEvent(contextMenu, event);
        // The summary items work on the whole table source, not just the clicked row.
        ContextMenuHelper.addSummaryItem(source, contextMenu, "Copy Summary");
        ContextMenuHelper.addAllSummariesItem(source, contextMenu, "Copy All Summaries");
        return contextMenu;
    }

    @Override
    protected Node createPlaceholder() {
        // Shown while the list is empty, whether there are no settings or they could not be read.
        return new Label("No broker settings (maybe due to permissions)...");
    }

    @Override
    protected void refresh() {
        // Not offered: the settings come with the brokers list.
    }

    @Override
    protected String getFilterPromptText() {
        // Shown in the empty filter box.
        return "Filter settings...";
    }

    @Override
    protected String getTitle() {
        return "Settings";
    }
}
