/*
 * A JavaFX table of consumed Kafka records wrapped in MessageTableRow. The constructor builds one
 * column per MessageColumnDefinition.Type through MessageColumnFactory and uses single selection.
 * Its row factory builds each row's context menu on demand in createRowContextMenu. Callers read
 * the selection through getSelectedEntries or addSelectionListener. setNotStreamingBinding swaps
 * the sorted message list between two orderings: a fixed reverse order while streaming, and the
 * table's own column comparator once streaming stops.
 */
package com.brabevex.kafkio.gui.cluster.topic.messages.table;

import com.brabevex.common.javafx.gui.ClipboardService;
import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.common.javafx.gui.controls.helpers.ContextMenuHelper;
import com.brabevex.common.javafx.gui.controls.table.CtTableView;
import com.brabevex.common.javafx.gui.util.RefreshScheduler;
import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.gui.cluster.topic.actions.CopyMessagesAction;
import com.brabevex.kafkio.gui.cluster.topic.actions.ProduceMessageAction;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumedRecord;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.client.KafkaClient;
import app.menu.ButtonAction;
import app.menu.ButtonFactory;
import app.menu.MenuAction;
import app.table.RowFactoryBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.BooleanBinding;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.TransformationList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.VBox;
import javafx.util.Subscription;

public class TopicMessageTable extends CtTableView<MessageTableRow> {
	private final MessageTableModel messages;
	private final DialogHost styles;
	private final ClusterStateManager localizer;
	private final ClipboardService iconSet;
	private final RefreshScheduler textFormat;
	private final ClusterContext clusterContext;
	private final KafkIoServices parentUi;
	private final BooleanBinding notStreaming;
	private long lastOffset;
	private String lastTopic;
	/**
	 * Holds the subscription made in setNotStreamingBinding so a later call can release it before
	 * subscribing to a new binding.
	 */
	private Subscription bindingSubscription;

	public TopicMessageTable(MessageTableModel messageTableModel, KafkIoServices parentUi,
			ClusterContext context, KafkaClient ac,
			BooleanBinding notStreaming, VBox placeholder) {
		super(CtTableView.CtTableViewFactory.builder()
				.withSettings(parentUi.getPreferencesService().getGeneralSettings().getTableSettings())
				.build());

		this.messages = messageTableModel;
		this.styles = parentUi.getDialogHost();
		this.parentUi = parentUi;
		this.localizer = parentUi.getStateManager();
		this.iconSet = parentUi.getClipBoardManager();
		this.textFormat = parentUi.getTaskExecutor();
		this.clusterContext = context;
		this.notStreaming = notStreaming;
		// With an empty sort order, JavaFX leaves the table's comparatorProperty null, so no
		// column sorting applies until the user clicks a header.
		getSortOrder().clear();
		ObservableList<TableColumn<MessageTableRow, ?>> columns = getColumns();
		MessageColumnFactory messageColumnFactory = new MessageColumnFactory(
				notStreaming,
				parentUi.getPreferencesService(),
				styles,
				localizer, textFormat
		);
		List<TableColumn<MessageTableRow, ?>> columnList = new ArrayList<>();
		// Columns are added in the enum's declaration order, so reordering the enum constants
		// reorders the columns.
		for (MessageColumnDefinition.Type definition : MessageColumnDefinition.Type.values()) {
			columnList.add(messageColumnFactory.createColumn(new MessageColumnDefinition(definition), this));
		}
		columns.addAll(columnList);
		setRowFactory(new RowFactoryBuilder<MessageTableRow>().withContextMenu((event, target) -> {
			var contextMenu = new ContextMenu();
			var itemFactory = new ButtonFactory(ac);
 			contextMenu.getItems().addAll(
 			);
			ContextMenuHelper.addCopyItemsForEvent(contextMenu, event);
			return contextMenu;
		}));
		setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
		// Single selection means getSelectedEntries returns at most one record.
		getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		final var messageFormatter = new MessageColumnFactory(
				notStreaming,
				parentUi.getPreferencesService(),
				styles,
				localizer, textFormat
		);
		setPlaceholder(placeholder);
		// This row factory builds each row's menu in createRowContextMenu, using the row's current
		// entry at the moment the menu is requested.
		setRowFactory(new RowFactoryBuilder<MessageTableRow>()
				.withContextMenu(this::createRowContextMenu));
	}

	/**
	 * Clearing first guarantees the first row ends up as the only selection, and scrolling to
	 * index 0 brings it into view; on an empty table nothing gets selected.
	 */
	public void clearAndSelectFirst() {
		getSelectionModel().clearSelection();
		getSelectionModel().selectFirst();
		scrollTo(0);
	}

	private void selectLastRow() {
		getSelectionModel().clearSelection();
		getSelectionModel().selectLast();
		scrollTo(getItems().size() - 1);
	}

	public void addSelectionListener(ListChangeListener<? super MessageTableRow> value) {
		getSelectionModel().getSelectedItems().addListener(value);
	}

	/**
	 * Maps the selected rows to their records in selection order; the result is an empty list when
	 * nothing is selected.
	 */
	public List<ConsumedRecord> getSelectedEntries() {
		return getSelectionModel().getSelectedItems().stream()
				.map(MessageTableRow::getRecord)
				.collect(Collectors.toList());
	}

	/**
	 * No menu is built for a row without an entry.
	 */
	private ContextMenu createRowContextMenu(ContextMenuEvent event, MessageTableRow entry) {
		if (entry == null) {
			return null;
		}
		var contextMenu = new ContextMenu();
		var itemFactory = new ButtonFactory(LegacyServiceHolder.getSettingsCache());
		// The copy-all item gets a snapshot of every record in the table's current items, not only
		// the clicked row.
		var copyRowsItem = itemFactory.createMenuItem("copyRowsItems", (ButtonAction) MenuAction.TOPIC_MESSAGES_COPY,
				new CopyMessagesAction(
						this, parentUi.getDialogHost(),
						parentUi.getClipBoardManager(), getItems().stream().map(MessageTableRow::getRecord).toList()
				)
		);
		// The label is the action text with the formatted row count appended in parentheses, so a
		// table of 3 rows gets the action text followed by its count for 3.
		String copyItemText = MenuAction.TOPIC_MESSAGES_COPY.getText() + " (" + TextUtils.formatNumber(getItems().size()) + ")";
		// JavaFX refuses setText on a bound property, so the text is unbound first to keep the
		// count label.
		copyRowsItem.textProperty().unbind();
		copyRowsItem.setText(copyItemText);
		var messageRecord = entry.getRecord();
		// The menu order is: reproduce this record, a separator, copy this row, then copy all
		// rows.
		contextMenu.getItems().addAll(
				itemFactory.createMenuItem("reproduceMessageItem", MenuAction.TOPIC_MESSAGE_REPRODUCE,
						new ProduceMessageAction(
								this,
								parentUi,
								clusterContext,
								messageRecord
						)
				),
				new SeparatorMenuItem(),
				itemFactory.createMenuItem("copyRowItem", (ButtonAction) MenuAction.TOPIC_MESSAGE_COPY,
						new CopyMessagesAction(
								this,
								parentUi.getDialogHost(),
								parentUi.getClipBoardManager(),
								List.of(entry.getRecord())
				)),
				copyRowsItem
		);
		contextMenu.getStyleClass().add("context-menu");
		// The generic copy items for the event's target are appended after the row-specific items.
		ContextMenuHelper.addCopyItemsForEvent(contextMenu, event);
		return contextMenu;
	}

	/**
	 * The old subscription is released first so only one binding drives the comparator.
	 * ObservableValue.subscribe runs the consumer at once with the current value and again on
	 * every change.
	 */
	public void setNotStreamingBinding(BooleanBinding stoppedStreaming) {
		if (bindingSubscription != null) {
			bindingSubscription.unsubscribe();
		}
		bindingSubscription = stoppedStreaming.subscribe(stopped -> {
			var sortedMessages = messages.getSortedItems();
			// The cast chain requires the sorted list's source to be a FilteredList whose source
			// is a TransformationList; any other arrangement throws ClassCastException. The base
			// list is sorted into reverse natural order, then the sorted view follows the table's
			// comparator so header clicks re-sort it.
			if (stopped) {
				var model = ((TransformationList) ((FilteredList) sortedMessages.getSource()).getSource()).getSource(); //We know what we're using internally
				model.sort(Comparator.reverseOrder());
				sortedMessages.comparatorProperty().bind(comparatorProperty());
			} else {
				// While streaming, the column comparator is detached and the view is held in
				// reverse natural order of the rows.
				sortedMessages.comparatorProperty().unbind();
				sortedMessages.setComparator(Comparator.reverseOrder());
			}
		});
	}
}
