/*
 * Builds each column of the consumer-group table from a column type and gives it a header, a cell
 * value, a renderer and a sort order. The header is either plain text with a tooltip or an
 * InfoLabel whose info popover is tied to the general "show info" setting. Each cell value wraps
 * the row's ConsumerGroupBaseDTO in a CellValue together with one extracted value, which a
 * TableCellFactory then shows as text or as a status graphic. Every sortable column's comparator
 * is wrapped by withTieBreaker so that equal values fall back to ordering by group id. The refresh
 * column is a button column that runs an OpenConsumerGroupAction for the clicked row, and the
 * ConsumersTable passed in is used both by that action and by the tie-breaker check.
 */
package com.brabevex.kafkio.gui.cluster.consumer.table;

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
import app.settings.ConfigurationModel;
import app.table.ColumnUtils;
import app.table.TableCellFactory;

import java.text.NumberFormat;
import java.util.Comparator;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Text;

import org.slf4j.LoggerFactory;

public class ConsumerColumnFactory {

    static {
        LoggerFactory.getLogger(ConsumerColumnFactory.class);
    }

    /**
     * Passed together with clusterContext into the OpenConsumerGroupAction that the refresh button
     * builds; this class uses it for nothing else.
     */
    private final KafkIoServices app;
    private final ClusterContext clusterContext;
    /**
     * Read only for the general settings' showInfoProperty, which controls whether the InfoLabel
     * headers show their info popover.
     */
    private final ConfigurationModel services;

    public ConsumerColumnFactory(final KafkIoServices app , final ClusterContext clusterContext, final ConfigurationModel services) {
        this.app = app;
        this.clusterContext = clusterContext;
        this.services = services;
    }

    /**
     * Picks the branch from type.getColumn(). Column kinds without a case fall into default and
     * leave column null, so callers can receive null. Each call builds a new column and new cell
     * factories, so nothing is shared between columns or between tables.
     */
    public final TableColumn createColumn(final ConsumerColumnType type, final ConsumersTable table) {
        TableColumn column = null;
        switch (type.getColumn()) {
            case GROUP_ID -> {
                // Group Id
                final ConsumerTableColumn tableColumn = new ConsumerTableColumn(type);
                final Text header = new Text(ConsumerColumnType.ConsumerColumn.GROUP_ID.getDisplayName());
                header.getStyleClass().add("mainTable-header");
                Tooltip.install(header, new Tooltip(ConsumerColumnType.ConsumerColumn.GROUP_ID.getDisplayName()));
                tableColumn.setGraphic(header);
                tableColumn.setCellValueFactory(features -> {
                    // CellDataFeatures is used raw, so the row item is cast to the group DTO by
                    // hand.
                    final ConsumerGroupBaseDTO group = (ConsumerGroupBaseDTO) ((TableColumn.CellDataFeatures) features).getValue();
                    // Keeping the row item inside the CellValue lets withTieBreaker reach the
                    // group id through getItem when the primary values are equal.
                    return new ReadOnlyObjectWrapper<>(new CellValue<ConsumerGroupBaseDTO, String>(group, group.getGroupId()));
                });

                new TableCellFactory<ConsumerGroupBaseDTO, CellValue<ConsumerGroupBaseDTO, String>>()
                        .setTextProvider(CellValue::getValue)
                        .install(tableColumn);

                tableColumn.setComparator(withTieBreaker(table, tableColumn,
                        Comparator.comparing(CellValue<ConsumerGroupBaseDTO, String>::getValue)));
                column = tableColumn;
            }
            case NUM_OF_MEMBERS -> {
                // Num of Members
                final ConsumerTableColumn tableColumn = new ConsumerTableColumn(type);
                final InfoLabel label = new InfoLabel(ConsumerColumnType.ConsumerColumn.NUM_OF_MEMBERS.getDisplayName());
                label.setTextContentForInfoPopOver(Messages.translate("The number of consumer instances that are part of the consumer group. Each member (or consumer instance) in the group is responsible for consuming data from one or more partitions of the topics that the group subscribes to. \n\n" +
                        "The Kafka broker coordinates and balances the assignment of partitions to the consumers in the group to ensure that each partition is consumed by exactly one consumer instance in the group. This allows for parallel consumption of data and improves throughput and fault tolerance."));
                label.addShowInfoBoolean(services.getGeneralSettings().showInfoProperty());

                label.getStyleClass().add("mainTable-header");
                tableColumn.setGraphic(label);
                tableColumn.setCellValueFactory(features -> {
                    final ConsumerGroupBaseDTO group = (ConsumerGroupBaseDTO) ((TableColumn.CellDataFeatures) features).getValue();
                    // A null member count becomes -1, so the value stays non-null and the
                    // comparingInt below can unbox it safely; missing counts then sort below every
                    // real count, including 0.
                    return new ReadOnlyObjectWrapper<>(new CellValue<ConsumerGroupBaseDTO, Integer>(group,
                            group.getMembersCount() != null ? group.getMembersCount().intValue() : -1));
                });

                new TableCellFactory<ConsumerGroupBaseDTO, CellValue<ConsumerGroupBaseDTO, Integer>>()
                        .setTextProvider(cell -> ColumnUtils.formatNumber(cell.getValue()))
                        .install(tableColumn);

                tableColumn.setComparator(withTieBreaker(table, tableColumn,
                        Comparator.comparingInt((CellValue<ConsumerGroupBaseDTO, Integer> cell) -> cell.getValue().intValue())));
                column = tableColumn;
            }
            case NUM_OF_TOPICS -> {
                // Topics
                final ConsumerTableColumn tableColumn = new ConsumerTableColumn(type);
                final Text header = new Text(ConsumerColumnType.ConsumerColumn.NUM_OF_TOPICS.getDisplayName());
                header.getStyleClass().add("mainTable-header");
                Tooltip.install(header, new Tooltip(ConsumerColumnType.ConsumerColumn.NUM_OF_TOPICS.getDisplayName()));
                tableColumn.setGraphic(header);
                tableColumn.setCellValueFactory(features -> {
                    final ConsumerGroupBaseDTO group = (ConsumerGroupBaseDTO) ((TableColumn.CellDataFeatures) features).getValue();
                    // Follows the same -1 rule as the member count: a missing topic count sorts
                    // before every real count.
                    return new ReadOnlyObjectWrapper<>(new CellValue<ConsumerGroupBaseDTO, Integer>(group,
                            group.getTopicCount() != null ? group.getTopicCount().intValue() : -1));
                });

                new TableCellFactory<ConsumerGroupBaseDTO, CellValue<ConsumerGroupBaseDTO, Integer>>()
                        .setTextProvider(cell -> ColumnUtils.formatNumber(cell.getValue()))
                        .install(tableColumn);

                tableColumn.setComparator(withTieBreaker(table, tableColumn,
                        Comparator.comparingInt((CellValue<ConsumerGroupBaseDTO, Integer> cell) -> cell.getValue().intValue())));
                column = tableColumn;
            }
            case CONSUMER_LAG -> {
                // Consumer Lag
                final ConsumerTableColumn tableColumn = new ConsumerTableColumn(type);
                final InfoLabel label = new InfoLabel(ConsumerColumnType.ConsumerColumn.CONSUMER_LAG.getDisplayName());
                label.setTextContentForInfoPopOver(Messages.translate("Consumer lag indicates how far behind a consumer is in processing messages from a Kafka topic. This column shows the total lag across all partitions consumed by the consumer group. A high consumer lag may indicate that the consumers are struggling to keep up with the rate of incoming messages, or they may be paused or inactive."));
                label.addShowInfoBoolean(services.getGeneralSettings().showInfoProperty());

                label.getStyleClass().add("mainTable-header");
                tableColumn.setGraphic(label);
                tableColumn.setCellValueFactory(features -> {
                    final ConsumerGroupBaseDTO group = (ConsumerGroupBaseDTO) ((TableColumn.CellDataFeatures) features).getValue();
                    // A null lag is stored as -1L. The text provider shows it as "N/A", and the
                    // long comparator sorts it below a lag of 0.
                    return new ReadOnlyObjectWrapper<>(new CellValue<ConsumerGroupBaseDTO, Long>(group,
                            group.getLag() == null ? -1L : group.getLag().longValue()));
                });

                new TableCellFactory<ConsumerGroupBaseDTO, CellValue<ConsumerGroupBaseDTO, Long>>()
                        .setTextProvider(cell -> {
                            // Any negative value is shown as "N/A", not only the -1 default; for
                            // example, a lag of 1234567 is printed with the grouping separators of
                            // the default locale, and -1 prints "N/A".
                            if (cell.getValue().longValue() < 0) {
                                return "N/A";
                            }
                            // A new NumberFormat is fetched for each cell render, so it follows
                            // the default locale in effect at that moment.
                            return NumberFormat.getNumberInstance().format(cell.getValue());
                        })
                        .install(tableColumn);

                tableColumn.setComparator(withTieBreaker(table, tableColumn,
                        Comparator.comparingLong((CellValue<ConsumerGroupBaseDTO, Long> cell) -> cell.getValue().longValue())));
                column = tableColumn;
            }
            case COORDINATOR -> {
                // Consumer Coordinator
                final ConsumerTableColumn tableColumn = new ConsumerTableColumn(type);
                final InfoLabel label = new InfoLabel(ConsumerColumnType.ConsumerColumn.COORDINATOR.getDisplayName());
                label.setTextContentForInfoPopOver(Messages.translate("The coordinator is a node that manages state of consumer groups, including tracking the offsets of each partition consumed by the group and ensuring that each partition is assigned to only one consumer at a time, etc."));
                label.addShowInfoBoolean(services.getGeneralSettings().showInfoProperty());

                label.getStyleClass().add("mainTable-header");
                tableColumn.setGraphic(label);
                tableColumn.setCellValueFactory(features -> {
                    final ConsumerGroupBaseDTO group = (ConsumerGroupBaseDTO) ((TableColumn.CellDataFeatures) features).getValue();
                    // Only the coordinator's id is kept. A missing coordinator becomes -1, so rows
                    // with no coordinator sort ahead of every node id.
                    return new ReadOnlyObjectWrapper<>(new CellValue<ConsumerGroupBaseDTO, Integer>(group,
                            group.getCoordinator() != null ? group.getCoordinator().getId().intValue() : -1));
                });

                new TableCellFactory<ConsumerGroupBaseDTO, CellValue<ConsumerGroupBaseDTO, Integer>>()
                        .setTextProvider(cell -> ColumnUtils.formatNumber(cell.getValue()))
                        .install(tableColumn);

                tableColumn.setComparator(withTieBreaker(table, tableColumn,
                        Comparator.comparingInt((CellValue<ConsumerGroupBaseDTO, Integer> cell) -> cell.getValue().intValue())));
                column = tableColumn;
            }
            case STATE -> {
                // State
                final ConsumerTableColumn tableColumn = new ConsumerTableColumn(type);
                final Text header = new Text(ConsumerColumnType.ConsumerColumn.STATE.getDisplayName());
                header.getStyleClass().add("mainTable-header");
                Tooltip.install(header, new Tooltip(ConsumerColumnType.ConsumerColumn.STATE.getDisplayName()));
                tableColumn.setGraphic(header);
                tableColumn.setCellValueFactory(features -> {
                    final ConsumerGroupBaseDTO group = (ConsumerGroupBaseDTO) ((TableColumn.CellDataFeatures) features).getValue();
                    // The stored string is the output of ColumnUtils.formatState, and the graphic
                    // factory below matches it exactly against those upper-case names.
                    return new ReadOnlyObjectWrapper<>(new CellValue<ConsumerGroupBaseDTO, String>(group,
                            ColumnUtils.formatState(group.getState())));
                });

                new TableCellFactory<ConsumerGroupBaseDTO, CellValue<ConsumerGroupBaseDTO, String>>()
                        .setGraphicFactory(cell -> {
                            ColumnUtils.Status status;
                            switch (cell.getValue()) {
                                case "STABLE" -> status = ColumnUtils.Status.SUCCESS;
                                case "DEAD" -> status = ColumnUtils.Status.ERROR;
                                case "UNKNOWN", "EMPTY" -> status = ColumnUtils.Status.WARN;
                                default -> status = ColumnUtils.Status.NONE;
                            }
                            return ColumnUtils.createStatusGraphic(status, cell.getValue());
                        })
                .setCopyTextProvider(CellValue::getValue)
                .install(tableColumn);

                // The sort is a plain String order on the formatted state, not an order by
                // severity; "DEAD" comes before "EMPTY", which comes before "STABLE".
                tableColumn.setComparator(withTieBreaker(table, tableColumn,
                        Comparator.comparing(CellValue<ConsumerGroupBaseDTO, String>::getValue)));
                column = tableColumn;
            }
            // Each click builds a new action for the clicked row's group id, so no action state
            // carries over from one row to another. createAction is given the table before execute
            // runs.
            case REFRESH -> column = TableColumnHelper.createButtonColumn(
                    type.getDisplayName(), IconCatalog.Icon.REFRESH,
                    (value, item) -> {
                        final OpenConsumerGroupAction refresh = new OpenConsumerGroupAction(table, app, clusterContext, ((ConsumerGroupBaseDTO) value).getGroupId());
                        refresh.createAction(table);
                        refresh.execute();
                    },
                    null,
                    40.0, 80.0);
            // Leaves column null, which is what the caller receives for column kinds that have no
            // branch.
            default -> {
            }
        }
        return column;
    }

    /**
     * Chains a second comparison by group id after the column's own comparator, so rows with equal
     * primary values keep a stable, predictable order. For example, two groups with lag 0 named
     * "alpha" and "beta" compare equal on lag, and the tie-breaker then puts "alpha" first.
     */
    private static Comparator withTieBreaker(final ConsumersTable table,
                                             final ConsumerTableColumn column,
                                             final Comparator comparator) {
        // The disabled check runs on every comparison rather than once when the comparator is
        // built, so changing that setting takes effect on the next sort without rebuilding the
        // column. Both the cast and the cell type are raw, so getItem is cast to the group DTO
        // here.
        return comparator.thenComparing((Comparator<CellValue>) (c1, c2) -> {
            if (DisplayableEnum.isTieBreakDisabled(table, column)) {
                return 0;
            }
            return ((ConsumerGroupBaseDTO) c1.getItem()).getGroupId().compareTo(((ConsumerGroupBaseDTO) c2.getItem()).getGroupId());
        });
    }
}
