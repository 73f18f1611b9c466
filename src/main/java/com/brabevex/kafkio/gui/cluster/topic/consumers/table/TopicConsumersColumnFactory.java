/*
 * Turns each column id into a configured TableColumn with a header node, a value factory that
 * wraps the row together with the value it shows, a text or graphic cell factory and a comparator.
 * Numeric fields that are null become -1, so the numeric comparators always get a value to
 * compare. Every column except REFRESH sorts through withComparator, which adds a group id
 * tie-break. REFRESH is a button column that opens the row's consumer group. An id that matches no
 * case gives null.
 */
package com.brabevex.kafkio.gui.cluster.topic.consumers.table;

import com.brabevex.common.javafx.gui.controls.InfoLabel;
import com.brabevex.common.javafx.gui.controls.helpers.TableColumnHelper;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.common.CellValue;
import com.brabevex.kafkio.gui.common.DisplayableEnum;
import com.brabevex.kafkio.gui.icon.IconCatalog;
import com.brabevex.kafkio.logic.kafka.pt.model.ConsumerGroupBaseDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.consumergroup.actions.OpenConsumerGroupAction;
import app.table.ColumnUtils;
import app.table.TableCellFactory;
import app.settings.ConfigurationModel;

import java.util.Comparator;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Text;

import lombok.extern.slf4j.Slf4j;

/**
 * Builds the columns of the topic consumers table, one per TopicConsumersColumn id.
 */
@Slf4j
public class TopicConsumersColumnFactory {

    /**
     * Used only by the REFRESH column, which passes it to the action it runs.
     */
    private final KafkIoServices context;
    private final ClusterContext clusterContext;
    /**
     * Supplies the general showInfo setting that controls the header info popovers.
     */
    private final ConfigurationModel settings;

    public TopicConsumersColumnFactory(KafkIoServices context, ClusterContext clusterContext, ConfigurationModel settings) {
        this.context = context;
        this.clusterContext = clusterContext;
        this.settings = settings;
    }


    /**
     * The switch has no default, so the result stays null for any id that matches none of the
     * cases.
     */
    public final TableColumn createColumn(TopicConsumersColumn consumerColumn, TopicConsumersTable table) {
        TableColumn conditionColumn = null;
        switch (consumerColumn.getId()) {
            case GROUP_ID -> {
                final TopicConsumersTable consumersTable = table;
                ConsumerTableColumn<ConsumerGroupBaseDTO, CellValue<ConsumerGroupBaseDTO, String>> col = new ConsumerTableColumn<>(consumerColumn);

                // header
                Text headerNodeGroupColumn = new Text(TopicConsumersColumn.ColumnType.GROUP_ID.getDisplayName());
                headerNodeGroupColumn.getStyleClass().add("mainTable-header");
                Tooltip.install(headerNodeGroupColumn, new Tooltip(TopicConsumersColumn.ColumnType.GROUP_ID.getDisplayName()));
                col.setGraphic(headerNodeGroupColumn);
                // CellValue keeps the row next to the shown value so that withComparator can reach
                // the row's group id for the tie-break.
                col.setCellValueFactory(features -> new ReadOnlyObjectWrapper<>(new CellValue<>(features.getValue(), features.getValue().getGroupId())));
                TableCellFactory<ConsumerGroupBaseDTO, CellValue<ConsumerGroupBaseDTO, String>> cellFactory = new TableCellFactory<>();
                cellFactory.setTextProvider(CellValue::getValue).install(col);
                // For this column the tie-break compares the same group id again, so it only
                // changes anything when two rows have equal ids.
                col.setComparator(withComparator(consumersTable, col, Comparator.comparing(CellValue<ConsumerGroupBaseDTO, String>::getValue)));
                conditionColumn = col;
            }
            case NUM_OF_MEMBERS -> {
                final TopicConsumersColumnFactory factory = this;
                final TopicConsumersTable consumersTable = table;
                ConsumerTableColumn<ConsumerGroupBaseDTO, CellValue<ConsumerGroupBaseDTO, Integer>> col = new ConsumerTableColumn<>(consumerColumn);

                // header
                InfoLabel headerNode = new InfoLabel(TopicConsumersColumn.ColumnType.NUM_OF_MEMBERS.getDisplayName());
                headerNode.setTextContentForInfoPopOver(Messages.get("The number of consumer instances that are part of the consumer group. "
                                + "Each member (or consumer instance) in the group is responsible for consuming data from one or more partitions of the topics "
                                + "that the group subscribes to. \n"
                                + "\n"
                                + "The Kafka broker coordinates and balances the assignment of partitions to the consumers in the group to ensure that each partition is "
                                + "consumed by exactly one consumer instance in the group. This allows for parallel consumption of data and improves throughput and fault tolerance."));
                // The popover is offered only while the general showInfo setting is on, and it
                // follows later changes to that setting.
                headerNode.addShowInfoBoolean(factory.settings.getGeneralSettings().showInfoProperty());
                headerNode.getStyleClass().add("mainTable-header");
                col.setGraphic(headerNode);
                // cell content
                col.setCellValueFactory(features -> new ReadOnlyObjectWrapper<>(new CellValue<>(features.getValue(),
                        (features.getValue().getMembersCount() != null)?features.getValue().getMembersCount():-1)));
                // A missing member count arrives as -1 from the value factory above, so it sorts
                // before every real count in ascending order and is passed to formatNumber like
                // any other number.
                TableCellFactory<ConsumerGroupBaseDTO, CellValue<ConsumerGroupBaseDTO, Integer>> numberOfMemebersCellFactory = new TableCellFactory<>();
                numberOfMemebersCellFactory.setTextProvider(v -> ColumnUtils.formatNumber(v.getValue())).install(col);
                // sort behavior
                col.setComparator(withComparator(consumersTable, col, Comparator.comparingInt(CellValue<ConsumerGroupBaseDTO, Integer>::getValue)));

                conditionColumn = col;
            }
            case CONSUMER_LAG -> {
                final TopicConsumersColumnFactory factory = this;
                final TopicConsumersTable consumersTable = table;
                ConsumerTableColumn<ConsumerGroupBaseDTO, CellValue<ConsumerGroupBaseDTO, Long>> col = new ConsumerTableColumn<>(consumerColumn);

                // header
                InfoLabel headerNode = new InfoLabel(TopicConsumersColumn.ColumnType.CONSUMER_LAG.getDisplayName());
                // Header built the same way as the member count header, with its own popover text.
                headerNode.setTextContentForInfoPopOver(Messages.get("Consumer lag indicates how far behind a consumer is in processing messages from a Kafka topic."));
                headerNode.addShowInfoBoolean(factory.settings.getGeneralSettings().showInfoProperty());
                headerNode.getStyleClass().add("mainTable-header");
                col.setGraphic(headerNode);
                // cell content
                col.setCellValueFactory(features -> new ReadOnlyObjectWrapper<>(new CellValue<>(features.getValue(),
                        (features.getValue().getLag() == null)?-1L:features.getValue().getLag())));
                // A null lag becomes -1L, so in ascending order groups with no lag value sort
                // before a group whose lag is 0.
                TableCellFactory<ConsumerGroupBaseDTO, CellValue<ConsumerGroupBaseDTO, Long>> numberOfMemebersCellFactory = new TableCellFactory<>();
                numberOfMemebersCellFactory.setTextProvider(v -> ColumnUtils.formatNumber(v.getValue())).install(col);
                // sort behavior
                col.setComparator(withComparator(consumersTable, col, Comparator.comparingLong(CellValue<ConsumerGroupBaseDTO, Long>::getValue)));
                conditionColumn = col;
            }
            case COORDINATOR -> {
                final TopicConsumersColumnFactory factory = this;
                final TopicConsumersTable consumersTable = table;
                ConsumerTableColumn<ConsumerGroupBaseDTO, CellValue<ConsumerGroupBaseDTO, Integer>> col = new ConsumerTableColumn<>(consumerColumn);

                // header
                InfoLabel headerNode = new InfoLabel(TopicConsumersColumn.ColumnType.COORDINATOR.getDisplayName());
                // The coordinator header also gets an info popover tied to the showInfo setting.
                headerNode.setTextContentForInfoPopOver(Messages.get("The coordinator is a node that manages state of consumer groups, including tracking the offsets of each partition consumed by the group and ensuring that each partition is assigned to only one consumer at a time, etc."));
                headerNode.addShowInfoBoolean(factory.settings.getGeneralSettings().showInfoProperty());
                headerNode.getStyleClass().add("mainTable-header");
                col.setGraphic(headerNode);
                // cell content
                col.setCellValueFactory(features -> new ReadOnlyObjectWrapper<>(new CellValue<>(features.getValue(),
                        (features.getValue().getCoordinator() != null)?features.getValue().getCoordinator().getId().intValue():-1)));
                // The cell shows the coordinator's node id as an int, or -1 when the group has no
                // coordinator.
                TableCellFactory<ConsumerGroupBaseDTO, CellValue<ConsumerGroupBaseDTO, Integer>> numberOfMemebersCellFactory = new TableCellFactory<>();
                numberOfMemebersCellFactory.setTextProvider(v -> ColumnUtils.formatNumber(v.getValue())).install(col);
                // sort behavior
                col.setComparator(withComparator(consumersTable, col, Comparator.comparingInt(CellValue<ConsumerGroupBaseDTO, Integer>::getValue)));
                conditionColumn = col;
            }
            // Unlike the numeric columns, the state column draws a status graphic and has no text
            // provider.
            case STATE -> {
                final TopicConsumersTable consumersTable = table;
                ConsumerTableColumn<ConsumerGroupBaseDTO, CellValue<ConsumerGroupBaseDTO, String>> col = new ConsumerTableColumn<>(consumerColumn);
                            // header
            Text headerNodeStateColumn = new Text(TopicConsumersColumn.ColumnType.STATE.getDisplayName());
            headerNodeStateColumn.getStyleClass().add("mainTable-header");
            Tooltip.install(headerNodeStateColumn, new Tooltip(TopicConsumersColumn.ColumnType.STATE.getDisplayName()));
            col.setGraphic(headerNodeStateColumn);
            // The cell value is the state as text, produced by formatState, and the graphic
            // factory below matches that text.
            col.setCellValueFactory(features -> new ReadOnlyObjectWrapper<>(new CellValue<>(features.getValue(),
                    ColumnUtils.formatState(features.getValue().getState()))));
            (new TableCellFactory<ConsumerGroupBaseDTO, CellValue<ConsumerGroupBaseDTO, String>>())
                    .setGraphicFactory(r-> {
                        // The match is exact and case-sensitive: STABLE gives success, EMPTY and
                        // UNKNOWN give warn, DEAD gives error, and any other text, for example a
                        // rebalancing state, gives no severity but still shows its text.
                        ColumnUtils.Status severity;
                        switch (r.getValue()){
                            case "STABLE": severity = ColumnUtils.Status.SUCCESS; break;
                            case "EMPTY": severity = ColumnUtils.Status.WARN; break;
                            case "DEAD": severity = ColumnUtils.Status.ERROR; break;
                            case "UNKNOWN": severity = ColumnUtils.Status.WARN; break;
                            default: severity = ColumnUtils.Status.NONE; break;
                        }
                        return ColumnUtils.createStatusGraphic(severity, r.getValue());
                    })
                    .setCopyTextProvider(CellValue::getValue).install(col);
            // States sort alphabetically by their formatted text, with the group id breaking ties.
            col.setComparator(withComparator(consumersTable, col, Comparator.comparing(CellValue<ConsumerGroupBaseDTO, String>::getValue)));
            conditionColumn = col;

            }
            // This column has no comparator and no tie-break; each row gets a button with the
            // refresh icon.
            case REFRESH -> conditionColumn = TableColumnHelper.<ConsumerGroupBaseDTO>createButtonColumn(consumerColumn.getTitle(),
                    IconCatalog.Icon.REFRESH,
                    (row, src) -> {
                        // A new action is built on every click for that row's group id;
                        // createAction is called with the table before execute.
                        final OpenConsumerGroupAction action = new OpenConsumerGroupAction(table, context, clusterContext, row.getGroupId());
                        action.createAction(table);
                        action.execute();
                    }, null, 40, 80);
        }
        // Callers get null for an id that none of the cases handles.
        return conditionColumn;
    }

    /**
     * Appends a group id tie-breaker to the given comparator, unless sorting is suppressed for the column.
     */
    private static Comparator withComparator(final TopicConsumersTable table,
                                             final ConsumerTableColumn column,
                                             final Comparator cellValueCompare) {

        // The tie-break check runs on every comparison that ends in a tie, so switching the
        // tie-break on or off for the table takes effect without building the comparator again.
        // Example: two rows with lag 5 and ids "b" and "a" tie on lag, then compare by id, which
        // puts "a" first; with the tie-break disabled they compare as equal.
        return cellValueCompare.thenComparing((Comparator<CellValue>) (r1, r2) -> {

            if (DisplayableEnum.isTieBreakDisabled(table, column)) {
                return 0;
            } else {
                // The casts depend on every value factory above wrapping the table row, a
                // ConsumerGroupBaseDTO, as the item of its CellValue.
                return ((ConsumerGroupBaseDTO) r1.getItem()).getGroupId().compareTo(((ConsumerGroupBaseDTO) r2.getItem()).getGroupId());
            }
        });
    }
}
