/*
 * Turns each ConsumerTopicColumn into a configured TableColumn for the consumer topics table.
 * createColumn switches on the column type. The expander column shows a nested partitions table
 * under an expanded row. The topic and lag columns read their values from ConsumerTopicRow and
 * format them through TableCellFactory. The delete column runs a DeleteConsumerOffsetsAction for
 * the row whose button was clicked. The services and cluster context given to the constructor are
 * passed on to the header info label, the actions and the nested tables.
 */
package com.brabevex.kafkio.gui.cluster.consumer.tabs.topics.table.topics;

import com.brabevex.common.javafx.gui.controls.CustomExpandableToggleCell;
import com.brabevex.common.javafx.gui.controls.InfoLabel;
import com.brabevex.common.javafx.gui.controls.helpers.TableColumnHelper;
import com.brabevex.common.javafx.gui.controls.table.OverlayTableView;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.consumer.table.ConsumerColumnType;
import com.brabevex.kafkio.gui.cluster.consumer.tabs.topics.table.topics.partitions.PartitionsTable;
import com.brabevex.kafkio.logic.kafka.pt.model.PartitionInfo2;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.consumergroup.actions.DeleteConsumerOffsetsAction;
import app.menu.MenuAction;
import app.table.ColumnUtils;
import app.table.TableCellFactory;

import java.util.ArrayList;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.controlsfx.control.table.TableRowExpanderColumn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerTopicsColumnFactory {

    private static final Logger log = LoggerFactory.getLogger(ConsumerTopicsColumnFactory.class);
    private final KafkIoServices consumerContext;
    private final ClusterContext clusterContext;

    public ConsumerTopicsColumnFactory(KafkIoServices consumerContext, ClusterContext clusterContext) {
        this.consumerContext = consumerContext;
        this.clusterContext = clusterContext;
    }

    /**
     * Returns null for any type the switch does not handle. The column is raw-typed, so the topic
     * and lag cases cast the cell data features to reach the row.
     */
    public final TableColumn createColumn(ConsumerTopicColumn column, ConsumerTopicsTable tableView) {
        TableColumn tableColumn = null;

        // Build table column
        switch (column.getValue()) {
            case EXPANSION:
                // The callback builds the node shown beneath a row when it is expanded, using that
                // row's data.
                TableRowExpanderColumn<ConsumerTopicRow> expander = new TableRowExpanderColumn<>(f -> {
                    return buildPartitionsPane(f);
                });

                // A custom toggle cell is used in place of the expander's default cell, with the
                // expander passed in so the cell can switch the row's expansion.
                expander.setCellFactory(p -> new CustomExpandableToggleCell<>(expander));
                // The width is kept between 40 and 80 pixels, and sorting is turned off because
                // the column holds no values to compare.
                expander.minWidthProperty().set(40);
                expander.maxWidthProperty().set(80);
                expander.setSortable(false);

                // The column is marked through TableColumnHelper so that summaries skip it, since
                // it carries no row data.
                TableColumnHelper.markExcludedFromSummary(expander);

                tableColumn = expander;
                break;
            case TOPIC:
                tableColumn = new ConsumerTopicTableColumn<>(column);

                Text value;
                (value = new Text(ConsumerTopicColumn.ColumnType2.TOPIC.getDisplayName())).getStyleClass().add("mainTable-header");
                Tooltip.install(value, new Tooltip(ConsumerTopicColumn.ColumnType2.TOPIC.getDisplayName()));

                // The header is a styled Text graphic with a tooltip that repeats the same label.
                tableColumn.setGraphic(value);
                tableColumn.setCellValueFactory((features) -> {
                    ConsumerTopicRow value2 = ((TableColumn.CellDataFeatures<ConsumerTopicRow, String>) features).getValue();
                    // Each cell value is a fresh read-only wrapper around the row's topic name. It
                    // is not bound to the row, so it shows the name at the moment the cell was
                    // created.
                    return new ReadOnlyStringWrapper(value2.getTopic());
                });

                // The text provider renders the topic name with String.valueOf.
                new TableCellFactory<ConsumerTopicRow, String>().setTextProvider(s -> String.valueOf(s)).install(tableColumn);

                break;
            case CONSUMER_LAG:

                tableColumn = new ConsumerTopicTableColumn<>(column);

                // Header label with info pop-over
                InfoLabel consumerLag;
                (consumerLag = new InfoLabel(ConsumerColumnType.ConsumerColumn.CONSUMER_LAG.getDisplayName()))
                        .setTextContentForInfoPopOver(Messages.get("Consumer lag indicates how far behind a consumer is in processing messages from a Kafka topic."));
                // Whether the info pop-over can be shown follows the general settings' showInfo
                // property, so changing that preference affects headers that already exist.
                consumerLag.addShowInfoBoolean(this.consumerContext.getPreferencesService().getGeneralSettings().showInfoProperty());
                consumerLag.getStyleClass().add("mainTable-header");

                tableColumn.setGraphic(consumerLag);
                tableColumn.setCellValueFactory((features) -> {
                    ConsumerTopicRow value2 = ((TableColumn.CellDataFeatures<ConsumerTopicRow, Long>) features).getValue();
                    // ColumnUtils turns the row's lag into an observable value. The cell factory
                    // is typed on Number so that ColumnUtils.formatNumber can format it.
                    return ColumnUtils.toObservable(value2.getLag());
                });

                new TableCellFactory<ConsumerTopicRow, Number>().setTextProvider(ColumnUtils::formatNumber).install(tableColumn);

                break;
            case DELETE: {
                // Creates a button column that uses the delete menu action's icon and label.
                // orElseThrow makes column creation fail if that action has no icon. A click
                // deletes the offsets for the row's group id and topic, with the table as the
                // action's owner; 40 and 80 are the column's width bounds.
                tableColumn = TableColumnHelper.<ConsumerTopicRow>createButtonColumn(column.getValue().getDisplayName(),
                        MenuAction.CONSUMER_OFFSETS_DELETE.getIcon().orElseThrow(),
                        (row, view) -> {
                            new DeleteConsumerOffsetsAction(tableView, consumerContext, clusterContext,
                                    row.getGroupId(), row.getTopic()).execute();
                        }, null, 40, 80);
                break;
            }
            default:
                break;
        }
        return tableColumn;
    }

    /**
     * Wraps a PartitionsTable in a padded VBox, wrapped again in an OverlayTableView titled
     * "Partitions". FXCollections.observableArrayList copies the row's partition list, so later
     * changes to that list do not reach an already built nested table.
     */
    private Node buildPartitionsPane(TableRowExpanderColumn.TableRowDataFeatures<ConsumerTopicRow> f) {
        VBox imageViewPane = new VBox();
        imageViewPane.setPadding(new Insets(5.0d, 15.0d, 5.0d, 15.0d));
        imageViewPane.getStyleClass().add("embedded-vbox");
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setFitToHeight(true);
        scrollPane.fitToWidthProperty().set(true);

        ConsumerTopicRow param = f.getValue();
        ArrayList<PartitionInfo2> partitions = param.getPartitions();

        PartitionsTable partitionsTable = new PartitionsTable(consumerContext, clusterContext, FXCollections.observableArrayList(partitions));
        imageViewPane.getChildren().add(new OverlayTableView(partitionsTable, "Partitions"));
        return imageViewPane;
    }
}
