/*
 * Shows a topic's settings in a filterable table whose rows are the ClusterRef entries of the list
 * given to the superclass. Columns come from TopicSettingsColumns, and both the edit button column
 * and the context menu's Edit item route to the same editHandler. Refresh submits the
 * LoadTopicSettingsTask passed in, so reloading stays with that task.
 */
package com.brabevex.kafkio.gui.cluster.topic.settings.table;

import com.brabevex.common.javafx.gui.controls.helpers.ContextMenuHelper;
import com.brabevex.common.javafx.gui.controls.table.FilterableTablePaneBase;
import com.brabevex.common.javafx.gui.icon.IconType;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.ClusterRef;

import app.topic.tasks.LoadTopicSettingsTask;

import java.util.function.Consumer;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;

public class TopicSettingsTableView extends FilterableTablePaneBase<ClusterRef> {
  private final KafkIoServices app;
  private final Consumer<ClusterRef> editHandler;
  private final ObservableList<ClusterRef> settings;
  private final LoadTopicSettingsTask settingsController;

  public TopicSettingsTableView(KafkIoServices app,
                                ObservableList<ClusterRef> displaySettings,
                                Consumer<ClusterRef> editHandler,
                                LoadTopicSettingsTask settingsController) {
    // Table settings come from the general preferences, so the table follows the user's stored
    // table options.
    super(displaySettings, app.getPreferencesService().getGeneralSettings().getTableSettings());

    this.app = app;
    this.editHandler = editHandler;
    this.settings = displaySettings;
    this.settingsController = settingsController;

    // Called only after all fields are set, so any hooks initialize invokes, such as addColumns,
    // see the services and edit handler already assigned.
    super.initialize();
  }

  @Override
  protected String getFilterText(ClusterRef item) {
    // Name and value are joined with nothing between them; for cleanup.policy and compact the
    // filter works on the text cleanup.policycompact, so a filter can match either part.
    return item.getName() + item.getValue();
  }

  @Override
  protected void addColumns(TableView<ClusterRef> tableView) {
    // The preferences service is passed as the columns' ConfigurationModel, and a new column
    // factory is built for each call.
    tableView.getColumns().addAll(new TopicSettingsColumns(app, app.getPreferencesService(), editHandler).buildColumns());
  }

  @Override
  protected ContextMenu createContextMenu(TableView<ClusterRef> source, ContextMenuEvent event, ClusterRef o) {
    ContextMenu contextMenu = new ContextMenu();

    MenuItem editTsaMenuItem = new MenuItem("Edit");
    editTsaMenuItem.setGraphic(IconType.EDIT.getGraphicNode());
    // The action edits the row selected when it runs, while the enabled state below is worked out
    // from the row given to this method.
    editTsaMenuItem.setOnAction(actionEvent -> editSetting(source.getSelectionModel().getSelectedItem()));
    // read-only settings cannot be edited
    editTsaMenuItem.setDisable(o == null || o.isReadOnly());
    contextMenu.getItems().add(editTsaMenuItem);

    // Separates the Edit item from the copy items that follow it.
    ContextMenuHelper.addSeparatorIfNeeded(contextMenu);

    ContextMenuHelper.addCopyItemsForEvent(contextMenu, event);

    ContextMenuHelper.addSummaryItem(source, contextMenu, "Copy Summary");

    ContextMenuHelper.addAllSummariesItem(source, contextMenu, "Copy All Summaries");

    return contextMenu;
  }

  private void editSetting(ClusterRef clusterRef) {
    editHandler.accept(clusterRef);
  }

  @Override
  protected Node createPlaceholder() {
    return new Label("No topic settings (maybe due to permissions)...");
  }

  @Override
  protected void refresh() {
    // Submits the same task instance again on each refresh rather than making a new one.
    this.settingsController.submit();
  }

  @Override
  protected boolean isRefreshEnabled() {
    // Always true, so the refresh control is always offered for this table.
    return true;
  }

  @Override
  protected String getFilterPromptText() {
    return "Filter settings...";
  }

  @Override
  protected String getTitle() {
    return "Settings";
  }

}
