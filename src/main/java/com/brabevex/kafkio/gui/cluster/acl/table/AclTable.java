/*
 * Shows a cluster's ACL entries in a multi-selection table over a SortedList supplied by the
 * caller. Columns come from AclColumnFactory, one per AclColumn.Column value in declaration order.
 * The list's comparator is bound to the table's comparator, so header clicks reorder the list
 * itself. Each non-empty row gets a context menu that deletes the selected entries through
 * AclDeleteAction and copies cell values or summaries.
 */
package com.brabevex.kafkio.gui.cluster.acl.table;

import app.acl2.AclDeleteAction;
import ct.client.KafkaClient;
import app.menu.ButtonFactory;
import app.menu.ButtonLabel;
import app.menu.MenuAction;
import app.table.RowFactoryBuilder;

import com.brabevex.common.javafx.gui.controls.helpers.ContextMenuHelper;
import com.brabevex.common.javafx.gui.controls.table.CtTableView;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.logic.kafka.pt.model.KafkaAclDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.transformation.SortedList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;

public class AclTable extends CtTableView<KafkaAclDTO> {
private final KafkIoServices appContext;
private final ClusterContext clusterContext;

private final SortedList<KafkaAclDTO> sortedAcls;

/**
 * The table settings from the general preferences go to the base table builder. Setup runs after
 * the fields are assigned because the row context menus later pass appContext and clusterContext
 * to the delete action.
 */
public AclTable(final SortedList<KafkaAclDTO> sortedAcls, final KafkIoServices appContext, final ClusterContext clusterContext, final KafkaClient kafkaClient) {
	super(CtTableView.CtTableViewFactory.builder()
			.withSettings(appContext.getPreferencesService().getGeneralSettings().getTableSettings())
			.build());
	this.appContext = appContext;
	this.clusterContext = clusterContext;
	this.sortedAcls = sortedAcls;
	setUpTable(sortedAcls);
}

private void setUpTable(final SortedList<KafkaAclDTO> list) {
	final var columns = getColumns();
	final AclColumnFactory columnFactory = new AclColumnFactory();
	final List<TableColumn<KafkaAclDTO, ?>> columnList = new ArrayList<>();
	// A new AclColumn wrapper is made for each Column value, so the table's column order is the
	// enum's declaration order.
	for (final AclColumn.Column column : AclColumn.Column.values()) {
		columnList.add(AclColumnFactory.createColumn(new AclColumn(column)));
	}
	columns.addAll(columnList);
	setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
	// The sort order is cleared before the binding, so the table starts with no column sort.
	getSortOrder().clear();
	// A SortedList cannot be reordered by the table directly. Binding its comparator to the
	// table's comparator makes header clicks re-sort the list, and the table shows that order.
	list.comparatorProperty().bind(comparatorProperty());
	getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
	setItems(list);
	setPlaceholder(new Label("No ACLs to display; do you have access to retrieve the ACLs?"));
	// The row factory calls buildContextMenu for each context-menu request, with the row's item.
	setRowFactory(new RowFactoryBuilder<KafkaAclDTO>().withContextMenu(this::buildContextMenu));
}

/**
 * Returning null for an empty row means that clicking below the last entry shows no menu.
 */
private ContextMenu buildContextMenu(final ContextMenuEvent event, final KafkaAclDTO row) {
	if (row == null) {
		return null;
	}
	final ContextMenu menu = new ContextMenu();
	final ButtonFactory factory = new ButtonFactory(LegacyServiceHolder.getSettingsCache());
	final MenuItem item;
	final var rows = getSelectionModel().getSelectedItems();
	// With zero or one row selected, the single-entry label is used. With two or more, the count
	// goes into the label; for example, three selected rows give "Delete 3 ACL Entries". Both
	// branches build the same AclDeleteAction on this table.
	if (rows.size() < 2) {
		item = factory.createItem("deleteAclEntry", MenuAction.ACL_DELETE_ENTRY, new AclDeleteAction(this, appContext, clusterContext));
	} else {
		item = factory.createItem("deleteAclEntries", new ButtonLabel(Messages.translate("Delete %0 ACL Entries", rows.size())), new AclDeleteAction(this, appContext, clusterContext));
	}
	menu.getItems().addAll(item);
	menu.getStyleClass().add("context-menu");
	// The copy items depend on the clicked cell in the event. The two summary items work on this
	// table as a whole.
	ContextMenuHelper.addCopyItemsForEvent(menu, event);
	ContextMenuHelper.addSummaryItem(this, menu, "Copy Summary");
	ContextMenuHelper.addAllSummariesItem(this, menu, "Copy All Summaries");
	return menu;
}

}
