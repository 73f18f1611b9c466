/*
 * A static factory that turns each PartitionColumnDefinition type into a configured column over
 * PartitionInfo3. Every case follows the same three steps: a styled Text header with a tooltip
 * showing the display name, a cell value factory that extracts one value from the partition, and a
 * TableCellFactory text provider that renders it. TopicPartitionTable calls createColumn once per
 * type.
 */
package com.brabevex.kafkio.gui.cluster.topic.overview.table;

import com.brabevex.kafkio.logic.kafka.pt.model.PartitionInfo3;
import com.brabevex.kafkio.logic.kafka.pt.model.ReplicaInfo;
import com.google.common.base.Joiner;

import ct.offsets.OffsetUtils;
import app.table.ColumnUtils;
import app.table.TableCellFactory;

import java.util.Collections;
import java.util.Objects;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyLongWrapper;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Text;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TopicPartitionColumns {

	/**
	 * Returns null for any type that has no case below.
	 */
	public static TopicPartitionColumn<PartitionInfo3, ?> createColumn(PartitionColumnDefinition columnDefinition) {
		TopicPartitionColumn<PartitionInfo3, ?> tableColumn = null;
		switch (columnDefinition.getType()) {
			case PARTITION_ID: {
				final TopicPartitionColumn<PartitionInfo3, Number> column = new TopicPartitionColumn<>(columnDefinition);
				// The header is a Text graphic rather than the column's own text, so it can carry
				// the "mainTable-header" style class and a tooltip.
				final Text label = new Text(PartitionColumnDefinition.Type.PARTITION_ID.getDisplayName());
				label.getStyleClass().add("mainTable-header");
				Tooltip.install(label, new Tooltip(PartitionColumnDefinition.Type.PARTITION_ID.getDisplayName()));
				column.setGraphic(label);
				// The partition id is wrapped as a long so the column's Number type fits.
				column.setCellValueFactory(cdf -> new ReadOnlyLongWrapper(cdf.getValue().getId()));
				new TableCellFactory<PartitionInfo3, Number>().setTextProvider((Function<Number, String>) String::valueOf)
						.install(column);
				tableColumn = column;
				break;
			}
			case LEADER_ID: {
				final TopicPartitionColumn<PartitionInfo3, Number> column = new TopicPartitionColumn<>(columnDefinition);
				final Text label = new Text(PartitionColumnDefinition.Type.LEADER_ID.getDisplayName());
				label.getStyleClass().add("mainTable-header");
				Tooltip.install(label, new Tooltip(PartitionColumnDefinition.Type.LEADER_ID.getDisplayName()));
				column.setGraphic(label);
				// The leader value goes through ColumnUtils both to become observable and to be
				// formatted as text.
				column.setCellValueFactory(cdf -> ColumnUtils.toObservable(cdf.getValue().getLeader()));
				new TableCellFactory<PartitionInfo3, Number>().setTextProvider((Function<Number, String>) ColumnUtils::formatNumber)
						.install(column);
				tableColumn = column;
				break;
			}
			case MESSAGE_COUNT: {
				final TopicPartitionColumn<PartitionInfo3, Number> column = new TopicPartitionColumn<>(columnDefinition);
				final Text label = new Text(PartitionColumnDefinition.Type.MESSAGE_COUNT.getDisplayName());
				label.getStyleClass().add("mainTable-header");
				Tooltip.install(label, new Tooltip(PartitionColumnDefinition.Type.MESSAGE_COUNT.getDisplayName()));
				column.setGraphic(label);
				column.setCellValueFactory(cdf -> {
					// The partition is wrapped in a singleton list so its count uses the same
					// OffsetUtils rule as the topic-wide total, recomputed whenever the cell value
					// is requested.
					var size = OffsetUtils.countMessages(Collections.singletonList(cdf.getValue()));
					return new ReadOnlyLongWrapper(size);
				});
				new TableCellFactory<PartitionInfo3, Number>().setTextProvider((Function<Number, String>) String::valueOf)
						.install(column);
				tableColumn = column;
				break;
			}
			case NEXT_OFFSET: {
				final TopicPartitionColumn<PartitionInfo3, Number> column = new TopicPartitionColumn<>(columnDefinition);
				final Text label = new Text(PartitionColumnDefinition.Type.NEXT_OFFSET.getDisplayName());
				label.getStyleClass().add("mainTable-header");
				Tooltip.install(label, new Tooltip(PartitionColumnDefinition.Type.NEXT_OFFSET.getDisplayName()));
				column.setGraphic(label);
				column.setCellValueFactory(cdf -> new ReadOnlyLongWrapper(cdf.getValue().getNextOffset()));
				// A missing next offset displays as -1.
				column.setCellValueFactory(cdf -> new ReadOnlyLongWrapper(
						Objects.requireNonNullElse(cdf.getValue().getNextOffset(), -1L)));
				new TableCellFactory<PartitionInfo3, Number>().setTextProvider((Function<Number, String>) String::valueOf)
						.install(column);
				tableColumn = column;
				break;
			}
			case FIRST_OFFSET: {
				final TopicPartitionColumn<PartitionInfo3, Number> column = new TopicPartitionColumn<>(columnDefinition);
				final Text label = new Text(PartitionColumnDefinition.Type.FIRST_OFFSET.getDisplayName());
				label.getStyleClass().add("mainTable-header");
				Tooltip.install(label, new Tooltip(PartitionColumnDefinition.Type.FIRST_OFFSET.getDisplayName()));
				column.setGraphic(label);
				// A missing first offset displays as 0.
				column.setCellValueFactory(cdf -> new ReadOnlyLongWrapper(
						Objects.requireNonNullElse(cdf.getValue().getFirstOffset(), 0L)));
				new TableCellFactory<PartitionInfo3, Number>().setTextProvider((Function<Number, String>) String::valueOf)
						.install(column);
				tableColumn = column;
				break;
			}
			case REPLICAS: {
				final TopicPartitionColumn<PartitionInfo3, String> column = new TopicPartitionColumn<>(columnDefinition);
				final Text label = new Text(PartitionColumnDefinition.Type.REPLICAS.getDisplayName());
				label.getStyleClass().add("mainTable-header");
				Tooltip.install(label, new Tooltip(PartitionColumnDefinition.Type.REPLICAS.getDisplayName()));
				column.setGraphic(label);
				column.setCellValueFactory(cdf -> {
					// Broker ids are joined with ", ", so replicas on brokers 1, 2 and 3 show as
					// "1, 2, 3". Guava's Joiner without skipNulls throws on a null id.
					final var replicas = cdf.getValue().getReplicas().stream().map(ReplicaInfo::getBrokerId).toList();
					final String replicasString = Joiner.on(", ").join(replicas);
					return new ReadOnlyObjectWrapper<>(replicasString);
				});
				// The value is already a string, so it is passed through unchanged.
				new TableCellFactory<PartitionInfo3, String>().setTextProvider((Function<String, String>) v -> v)
						.install(column);
				tableColumn = column;
				break;
			}
			default:
				break;
		}
		return tableColumn;
	}
}
