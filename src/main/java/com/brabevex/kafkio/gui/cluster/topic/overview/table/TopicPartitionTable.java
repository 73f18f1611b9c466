/*
 * A JavaFX table of a topic's partitions, with one column per PartitionColumnDefinition.Type built
 * by TopicPartitionColumns. The table shows the given observable list directly, so changes to that
 * list appear without further calls.
 */
package com.brabevex.kafkio.gui.cluster.topic.overview.table;

import com.brabevex.common.javafx.gui.ClipboardService;
import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.kafkio.gui.ClusterStateManager;
import com.brabevex.common.javafx.gui.controls.table.CtTableView;
import com.brabevex.common.javafx.gui.util.RefreshScheduler;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.PartitionInfo3;

import ct.client.KafkaClient;
import app.table.RowFactoryBuilder;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class TopicPartitionTable extends CtTableView<PartitionInfo3> {
	private final DialogHost styles;
	private final ClusterStateManager localizer;
	private final ClipboardService iconSet;
	private final RefreshScheduler textFormat;
	private final KafkIoServices parentUi;
	private final List<PartitionInfo3> partitions;
	private long lastOffset;
	private String lastTopic;

	public TopicPartitionTable(ObservableList<PartitionInfo3> partitionInfo3s, KafkIoServices parentUi, KafkaClient ac) {
		super(CtTableView.CtTableViewFactory.builder().withSettings(parentUi.getPreferencesService().getGeneralSettings().getTableSettings()).build());
		this.styles = parentUi.getDialogHost();
		this.parentUi = parentUi;
		this.localizer = parentUi.getStateManager();
		this.partitions = partitionInfo3s;
		this.iconSet = parentUi.getClipBoardManager();
		this.textFormat = parentUi.getTaskExecutor();

		ObservableList<TableColumn<PartitionInfo3, ?>> columns = getColumns();
		new TopicPartitionColumns();
		List<TableColumn<PartitionInfo3, ?>> columnList = new ArrayList<>();
		// Columns follow the enum's declaration order.
		for (PartitionColumnDefinition.Type definition : PartitionColumnDefinition.Type.values()) {
			columnList.add(TopicPartitionColumns.createColumn(new PartitionColumnDefinition(definition)));
		}
		columns.addAll(columnList);
		// The row factory is built without a context menu.
		setRowFactory(new RowFactoryBuilder<PartitionInfo3>());
		getSortOrder().clear();
		getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		// JavaFX keeps the list reference itself, so later setAll calls on it update the rows.
		setItems(partitionInfo3s);
		setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
		// Shown whenever the partition list is empty.
		setPlaceholder(new Label("No partitions to display..."));
	}
}
