/*
 * Builds the broker table's columns from a column spec: each case of the switch creates a typed
 * column, gives it a styled header, a cell value factory that reads from the row's BrokerDetails,
 * and a TableCellFactory that turns the value into text. Most headers are Text nodes with a
 * tooltip repeating the display name, while the two skew columns use an InfoLabel with a
 * translated explanation. The ConfigurationModel given at construction is read only when building
 * those two skew headers.
 */
package com.brabevex.kafkio.gui.cluster.broker.table;

import com.brabevex.common.javafx.gui.controls.InfoLabel;

import app.testing.BrokerDetails;
import app.settings.ConfigurationModel;
import app.table.ColumnUtils;
import app.table.TableCellFactory;

import com.brabevex.common.javafx.logic.l10n.Messages;

import java.util.Objects;

import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyLongWrapper;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Text;

import org.slf4j.LoggerFactory;

public class BrokerColumnFactory {

	// Creates the class logger on class load
	static {
		LoggerFactory.getLogger(BrokerColumnFactory.class);
	}

	/**
	 * Read only by the two skew cases, which pass its general settings' showLineNumbersProperty to
	 * the header.
	 */
	private final ConfigurationModel context;

	public BrokerColumnFactory(ConfigurationModel context) {
		this.context = context;
	}

    /**
     * Wraps the row's replica count as an int; a null count becomes 0, so a broker without a count
     * shows 0 instead of failing on unboxing.
     */
    private static ObservableValue<Number> replicasCount(TableColumn.CellDataFeatures<BrokerDetails, Number> t) {
        return new ReadOnlyIntegerWrapper(t.getValue().getBrokerInfo().getReplicaCount() == null ? 0 : t.getValue().getBrokerInfo().getReplicaCount().intValue());
    }

	/**
	 * Dispatches on the spec's type; a null type makes the switch throw a NullPointerException,
	 * and a type with no case here leaves the result null. The returned column keeps the spec it
	 * was given.
	 */
	public final BrokerColumn<?> createColumn(BrokerColumnSpec column) {
		BrokerColumn<?> newColumn = null;

		switch (column.getType()) {
			case BROKER_ID -> {
				BrokerColumn<Number> idColumn = new BrokerColumn<>(column);
				// Header text and tooltip both use the type's display name, and the
				// mainTable-header style class is shared by every header built here.
				var header = new Text(BrokerColumnSpec.Type.BROKER_ID.getDisplayName());
				header.getStyleClass().add("mainTable-header");
				Tooltip.install(header, new Tooltip(BrokerColumnSpec.Type.BROKER_ID.getDisplayName()));
				idColumn.setGraphic(header);
				// The id is narrowed to int and then held as a long; a null id throws a
				// NullPointerException when the cell value is requested.
				idColumn.setCellValueFactory(t -> new ReadOnlyLongWrapper(t.getValue().getBrokerInfo().getId().intValue()));
				new TableCellFactory<BrokerDetails, Number>().setTextProvider(value -> String.valueOf(value)).install(idColumn);
				newColumn = idColumn;
			}
			case HOST -> {
				BrokerColumn<String> hostColumn = new BrokerColumn<>(column);
				var header = new Text(BrokerColumnSpec.Type.HOST.getDisplayName());
				header.getStyleClass().add("mainTable-header");
				Tooltip.install(header, new Tooltip(BrokerColumnSpec.Type.HOST.getDisplayName()));
				hostColumn.setGraphic(header);
				hostColumn.setCellValueFactory(t -> new ReadOnlyStringWrapper(t.getValue().getBrokerInfo().getHost()));
				new TableCellFactory<BrokerDetails, String>().setTextProvider(value -> String.valueOf(value)).install(hostColumn);
				newColumn = hostColumn;
			}
			case PORT -> {
				BrokerColumn<Number> portColumn = new BrokerColumn<>(column);
				var header = new Text(BrokerColumnSpec.Type.PORT.getDisplayName());
				header.getStyleClass().add("mainTable-header");
				Tooltip.install(header, new Tooltip(BrokerColumnSpec.Type.PORT.getDisplayName()));
				portColumn.setGraphic(header);
				portColumn.setCellValueFactory(t -> new ReadOnlyLongWrapper(t.getValue().getBrokerInfo().getPort().intValue()));
				new TableCellFactory<BrokerDetails, Number>().setTextProvider(value -> String.valueOf(value)).install(portColumn);
				newColumn = portColumn;
			}
			case LEADERS -> {
				BrokerColumn<Number> leadersColumn = new BrokerColumn<>(column);
				var header = new Text(BrokerColumnSpec.Type.LEADERS.getDisplayName());
				header.getStyleClass().add("mainTable-header");
				Tooltip.install(header, new Tooltip(BrokerColumnSpec.Type.LEADERS.getDisplayName()));
				leadersColumn.setGraphic(header);
				// A missing leader count becomes -1, so the cell reads "-1"; this differs from the
				// replicas column, where a missing count reads 0.
				leadersColumn.setCellValueFactory(t -> new ReadOnlyLongWrapper(Objects.requireNonNullElse(t.getValue().getBrokerInfo().getLeaderCount(), -1).intValue()));
                new TableCellFactory<BrokerDetails, Number>().setTextProvider(value -> String.valueOf(value)).install(leadersColumn);
				newColumn = leadersColumn;
			}
			case REPLICAS -> {
				BrokerColumn<Number> replicasColumn = new BrokerColumn<>(column);
				var header = new Text(BrokerColumnSpec.Type.REPLICAS.getDisplayName());
				header.getStyleClass().add("mainTable-header");
				Tooltip.install(header, new Tooltip(BrokerColumnSpec.Type.REPLICAS.getDisplayName()));
				replicasColumn.setGraphic(header);
				// Delegates to replicasCount so the null handling for the replica count lives in
				// one place.
				replicasColumn.setCellValueFactory(t -> BrokerColumnFactory.replicasCount(t));
                new TableCellFactory<BrokerDetails, Number>().setTextProvider(value -> String.valueOf(value)).install(replicasColumn);
				newColumn = replicasColumn;
			}
			case REPLICAS_SKEW -> {
				BrokerColumn<Number> replicasSkewColumn = new BrokerColumn<>(column);
				// Unlike the plain headers this one is an InfoLabel carrying a translated
				// explanation of replica skew for its info pop-over, and it gets no Tooltip.
				var header = new InfoLabel(BrokerColumnSpec.Type.REPLICAS_SKEW.getDisplayName());
				header.setTextContentForInfoPopOver(Messages.translate("Skew occurs when some partitions/replicas have significantly more messages or larger data volumes than others, leading to uneven processing loads and potential performance bottlenecks."));
				header.addShowInfoBoolean(context.getGeneralSettings().showLineNumbersProperty());
				header.getStyleClass().add("mainTable-header");
				replicasSkewColumn.setGraphic(header);
				// The skew value goes through ColumnUtils.toObservable and is rendered by
				// ColumnUtils.formatNumber, not String.valueOf as in the count columns.
				replicasSkewColumn.setCellValueFactory(t -> ColumnUtils.toObservable(t.getValue().getBrokerInfo().getReplicaSkew()));
				new TableCellFactory<BrokerDetails, Number>().setTextProvider(ColumnUtils::formatNumber).install(replicasSkewColumn);
				newColumn = replicasSkewColumn;
			}
			case LEADERS_SKEW -> {
				BrokerColumn<Number> leadersSkewColumn = new BrokerColumn<>(column);
				var header = new InfoLabel(BrokerColumnSpec.Type.LEADERS_SKEW.getDisplayName());
				header.setTextContentForInfoPopOver(Messages.translate("Leader skew occurs when some brokers are assigned the leader role for many more partitions compared to others, causing those brokers to handle more read and write requests and potentially leading to uneven resource utilization and performance issues within the cluster."));
				// Same header setup as the replica skew column, including the same settings
				// property, with a leader-specific explanation.
				header.addShowInfoBoolean(context.getGeneralSettings().showLineNumbersProperty());
				header.getStyleClass().add("mainTable-header");
				leadersSkewColumn.setGraphic(header);
				leadersSkewColumn.setCellValueFactory(t -> ColumnUtils.toObservable(t.getValue().getBrokerInfo().getLeaderSkew()));
				new TableCellFactory<BrokerDetails, Number>().setTextProvider(ColumnUtils::formatNumber).install(leadersSkewColumn);
				newColumn = leadersSkewColumn;
			}
			case DISK_USAGE -> {
				BrokerColumn<SegmentUsage> diskUsageColumn = new BrokerColumn<>(column);
				var header = new Text(BrokerColumnSpec.Type.DISK_USAGE.getDisplayName());
				header.getStyleClass().add("mainTable-header");
				Tooltip.install(header, new Tooltip(BrokerColumnSpec.Type.DISK_USAGE.getDisplayName()));
				diskUsageColumn.setGraphic(header);
				// Size and count are read from the row's disk usage each time the cell value is
				// requested and paired in a SegmentUsage; sorting this column uses
				// SegmentUsage.compareTo, which looks only at the size.
				diskUsageColumn.setCellValueFactory(t -> new ReadOnlyObjectWrapper<>(new SegmentUsage(t.getValue().getDiskUsage().getSegmentSize(), t.getValue().getDiskUsage().getSegmentCount())));
				// If either the size or the count is null, the cell shows "N/A". Otherwise it
				// shows the size text from ByteSizeFormatter, then for example " / 12 segments".
				new TableCellFactory<BrokerDetails, SegmentUsage>().setTextProvider(segmentUsage -> segmentUsage.getSegmentSize() == null ||
						segmentUsage.getSegmentCount() == null ? "N/A" : com.brabevex.common.util.ByteSizeFormatter.format(segmentUsage.getSegmentSize(), 2) + " / " + segmentUsage.getSegmentCount() + " segments")
						.install(diskUsageColumn);
				newColumn = diskUsageColumn;
			}
		}

		// Null only when no case matched the spec's type.
		return newColumn;
	}
}
