/*
 * Builds the JavaFX columns of the connectors table, one per ConnectorColumn type, wrapping each
 * row's StreamDTO and the shown field together in a CellValue so that rendering, copying and
 * sorting can all reach both. createColumn picks the setup by type: name, cluster, type, plugin,
 * topics and total-task columns show plain text, while status and the running, paused and failed
 * task counts show a coloured status graphic with matching copy text. The refresh type gives a
 * button column that refreshes the connector on that row. Every data column's comparator goes
 * through buildComparator, which adds tie breaks read from the table at compare time.
 */
package com.brabevex.kafkio.gui.cluster.connect.table;

import com.brabevex.common.javafx.gui.controls.helpers.TableColumnHelper;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.common.CellValue;
import com.brabevex.kafkio.gui.common.DisplayableEnum;
import com.brabevex.kafkio.gui.icon.IconCatalog;
import com.brabevex.kafkio.logic.kafka.pt.model.ConnectorState;
import com.brabevex.kafkio.logic.kafka.pt.model.StreamDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;
import com.google.common.base.Joiner;

import app.connector.RefreshConnectorAction;
import app.settings.ConfigurationModel;
import app.table.ColumnUtils;
import app.table.TableCellFactory;

import java.util.Comparator;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorColumnFactory {

    private static final Logger log = LoggerFactory.getLogger(ConnectorColumnFactory.class);

    private final KafkIoServices appContext;
    private final ClusterContext clusterContext;
    private final ConfigurationModel connectorApi;

    /**
     * The table passes its preferences service in as connectorApi; the two contexts are handed on
     * to the refresh action built for the button column.
     */
    public ConnectorColumnFactory(KafkIoServices appContext, ClusterContext clusterContext, ConfigurationModel connectorApi) {
        this.appContext = appContext;
        this.clusterContext = clusterContext;
        this.connectorApi = connectorApi;
    }

    /**
     * The result is a raw TableColumn because the value type differs by case (String,
     * ConnectorState, Integer), and the raw comparator from buildComparator causes the unchecked
     * warnings. A type with no case here yields null.
     */
    @SuppressWarnings("unchecked")
    public final TableColumn createColumn(ConnectorColumn column, ConnectorsTable table) {
        return switch (column.getType()) {
            case NAME -> {
                // Each data column uses a Text node with the "mainTable-header" style class as its
                // header graphic, plus a tooltip repeating the display name, so the header is
                // drawn from the graphic rather than from column text.
                final ConnectorTableColumn<StreamDTO, String> tableColumn = new ConnectorTableColumn<>(column);
                final Text header = new Text(ConnectorColumn.Type.NAME.getDisplayName());
                header.getStyleClass().add("mainTable-header");
                Tooltip.install(header, new Tooltip(ConnectorColumn.Type.NAME.getDisplayName()));
                tableColumn.setGraphic(header);
                // The row item is stored beside the name because buildComparator's tie breaks read
                // the StreamDTO from the CellValue, not the displayed string.
                tableColumn.setCellValueFactory(param ->
                        new ReadOnlyObjectWrapper<>(
                                new CellValue<>(param.getValue(), param.getValue().getName())));
                new TableCellFactory<StreamDTO, CellValue<StreamDTO, String>>()
                        .setTextProvider(cell -> (cell.getValue()))
                        .install(tableColumn);
                // For this column the name tie break never decides, so connectors sharing a name
                // are ordered by connect cluster; e.g. "sink" on "a" sorts before "sink" on "b".
                tableColumn.setComparator(buildComparator(table, tableColumn, Comparator.comparing((CellValue<StreamDTO, String> cell) -> cell.getValue())));
                yield tableColumn;
            }
            case CONNECT_CLUSTER -> {
                final ConnectorTableColumn<StreamDTO, String> tableColumn = new ConnectorTableColumn<>(column);
                final Text header = new Text(ConnectorColumn.Type.CONNECT_CLUSTER.getDisplayName());
                header.getStyleClass().add("mainTable-header");
                Tooltip.install(header, new Tooltip(ConnectorColumn.Type.CONNECT_CLUSTER.getDisplayName()));
                tableColumn.setGraphic(header);
                // The value is the connect cluster name the connector belongs to; the refresh
                // button reads the same getConnect() value.
                tableColumn.setCellValueFactory(param ->
                        new ReadOnlyObjectWrapper<>(
                                new CellValue<>(param.getValue(), param.getValue().getConnect())));
                new TableCellFactory<StreamDTO, CellValue<StreamDTO, String>>()
                        .setTextProvider(cell -> (cell.getValue()))
                        .install(tableColumn);
                tableColumn.setComparator(buildComparator(table, tableColumn, Comparator.comparing((CellValue<StreamDTO, String> cell) -> cell.getValue())));
                yield tableColumn;
            }
            case TYPE -> {
                final ConnectorTableColumn<StreamDTO, String> tableColumn = new ConnectorTableColumn<>(column);
                final Text header = new Text(ConnectorColumn.Type.TYPE.getDisplayName());
                header.getStyleClass().add("mainTable-header");
                Tooltip.install(header, new Tooltip(ConnectorColumn.Type.TYPE.getDisplayName()));
                tableColumn.setGraphic(header);
                tableColumn.setCellValueFactory(param ->
                        new ReadOnlyObjectWrapper<>(
                                new CellValue<>(param.getValue(), param.getValue().getType().getValue())));
                new TableCellFactory<StreamDTO, CellValue<StreamDTO, String>>()
                        .setTextProvider(cell -> (cell.getValue()))
                        .install(tableColumn);
                tableColumn.setComparator(buildComparator(table, tableColumn, Comparator.comparing((CellValue<StreamDTO, String> cell) -> cell.getValue())));
                yield tableColumn;
            }
            case PLUGIN -> {
                final ConnectorTableColumn<StreamDTO, String> tableColumn = new ConnectorTableColumn<>(column);
                final Text header = new Text(ConnectorColumn.Type.PLUGIN.getDisplayName());
                header.getStyleClass().add("mainTable-header");
                Tooltip.install(header, new Tooltip(ConnectorColumn.Type.PLUGIN.getDisplayName()));
                tableColumn.setGraphic(header);
                tableColumn.setCellValueFactory(param ->
                        new ReadOnlyObjectWrapper<>(
                                new CellValue<>(param.getValue(), param.getValue().getConnectorClass())));
                // The connector class text is shown and sorted as is, so classes in one package
                // group together when sorted.
                new TableCellFactory<StreamDTO, CellValue<StreamDTO, String>>()
                        .setTextProvider(cell -> (cell.getValue()))
                        .install(tableColumn);
                tableColumn.setComparator(buildComparator(table, tableColumn, Comparator.comparing((CellValue<StreamDTO, String> cell) -> cell.getValue())));
                yield tableColumn;
            }
            case TOPICS -> {
                final ConnectorTableColumn<StreamDTO, String> tableColumn = new ConnectorTableColumn<>(column);
                final Text header = new Text(ConnectorColumn.Type.TOPICS.getDisplayName());
                header.getStyleClass().add("mainTable-header");
                Tooltip.install(header, new Tooltip(ConnectorColumn.Type.TOPICS.getDisplayName()));
                tableColumn.setGraphic(header);
                tableColumn.setCellValueFactory(param -> {
                    // The topic list becomes one string, e.g. ["orders", "users"] gives "orders,
                    // users", and the comparator sorts on that whole string, so it is ordered by
                    // the first topic name and then the rest.
                    final String topics = Joiner.on(", ").join(param.getValue().getTopics());
                    return new ReadOnlyObjectWrapper<>(new CellValue<>(param.getValue(), topics));
                });
                new TableCellFactory<StreamDTO, CellValue<StreamDTO, String>>()
                        .setTextProvider(cell -> (cell.getValue()))
                        .install(tableColumn);
                tableColumn.setComparator(buildComparator(table, tableColumn, Comparator.comparing((CellValue<StreamDTO, String> cell) -> cell.getValue())));
                yield tableColumn;
            }
            case STATUS -> {
                final ConnectorTableColumn<StreamDTO, ConnectorState> tableColumn = new ConnectorTableColumn<>(column);
                final Text header = new Text(ConnectorColumn.Type.STATUS.getDisplayName());
                header.getStyleClass().add("mainTable-header");
                Tooltip.install(header, new Tooltip(ConnectorColumn.Type.STATUS.getDisplayName()));
                tableColumn.setGraphic(header);
                // The raw ConnectorState is kept as the value so the graphic factory below can
                // switch on it; text is produced only when drawing, copying or sorting.
                tableColumn.setCellValueFactory(param ->
                        new ReadOnlyObjectWrapper<>(
                                new CellValue<>(param.getValue(), param.getValue().getStatus().getState())));
                new TableCellFactory<StreamDTO, CellValue<StreamDTO, ConnectorState>>()
                        .setGraphicFactory(
                                cell -> {
                                    final ColumnUtils.Status status;
                                    // FAILED and TASK_FAILED both map to ERROR, RUNNING to SUCCESS
                                    // and PAUSED to WARN; any other state falls to NONE and is
                                    // drawn without a status colour. The label in every case is
                                    // the state's string value.
                                    switch (cell.getValue()) {
                                        case FAILED, TASK_FAILED -> status = ColumnUtils.Status.ERROR;
                                        case RUNNING -> status = ColumnUtils.Status.SUCCESS;
                                        case PAUSED -> status = ColumnUtils.Status.WARN;
                                        default -> status = ColumnUtils.Status.NONE;
                                    }
                                    return ColumnUtils.createStatusGraphic(status, cell.getValue().getValue());
                                })
                        .setCopyTextProvider(cellValue -> cellValue.getValue().getValue())
                        .install(tableColumn);
                // Sorting uses the state's string value, so states order alphabetically rather
                // than by severity or enum order.
                tableColumn.setComparator(buildComparator(table, tableColumn, Comparator.comparing((CellValue<StreamDTO, ConnectorState> cell) -> cell.getValue().getValue())));
                yield tableColumn;
            }
            case RUNNING_TASKS -> {
                final ConnectorTableColumn<StreamDTO, Integer> tableColumn = new ConnectorTableColumn<>(column);
                final Text header = new Text(ConnectorColumn.Type.RUNNING_TASKS.getDisplayName());
                header.getStyleClass().add("mainTable-header");
                Tooltip.install(header, new Tooltip(ConnectorColumn.Type.RUNNING_TASKS.getDisplayName()));
                tableColumn.setGraphic(header);
                tableColumn.setCellValueFactory(param ->
                        new ReadOnlyObjectWrapper<>(
                                new CellValue<>(param.getValue(), param.getValue().getRunningTasks())));
                new TableCellFactory<StreamDTO, CellValue<StreamDTO, Integer>>()
                        .setGraphicFactory(
                                cell -> {
                                    // Any count above zero is marked SUCCESS; e.g. 3 gives a
                                    // SUCCESS graphic labelled "3 RUNNING", and 0 gives NONE with
                                    // "0 RUNNING". The copy text is built the same way, so copying
                                    // matches what is shown.
                                    final ColumnUtils.Status status = cell.getValue() > 0 ? ColumnUtils.Status.SUCCESS : ColumnUtils.Status.NONE;
                                    return ColumnUtils.createStatusGraphic(status, cell.getValue() + " RUNNING");
                                })
                        .setCopyTextProvider(cell -> cell.getValue() + " RUNNING")
                        .install(tableColumn);
                // comparingInt unboxes the count, so this column sorts numerically: 2 comes before
                // 10, unlike the string columns where "10" would come before "2".
                tableColumn.setComparator(buildComparator(table, tableColumn, Comparator.comparingInt((CellValue<StreamDTO, Integer> cell) -> cell.getValue())));
                yield tableColumn;
            }
            case PAUSED_TASKS -> {
                final ConnectorTableColumn<StreamDTO, Integer> tableColumn = new ConnectorTableColumn<>(column);
                final Text header = new Text(ConnectorColumn.Type.PAUSED_TASKS.getDisplayName());
                header.getStyleClass().add("mainTable-header");
                Tooltip.install(header, new Tooltip(ConnectorColumn.Type.PAUSED_TASKS.getDisplayName()));
                tableColumn.setGraphic(header);
                tableColumn.setCellValueFactory(param ->
                        new ReadOnlyObjectWrapper<>(
                                new CellValue<>(param.getValue(), param.getValue().getPausedTasks())));
                new TableCellFactory<StreamDTO, CellValue<StreamDTO, Integer>>()
                        .setGraphicFactory(
                                cell -> {
                                    // A paused count above zero is marked WARN, e.g. 1 gives "1
                                    // PAUSED" with a warning graphic; 0 stays NONE.
                                    final ColumnUtils.Status status = cell.getValue() > 0 ? ColumnUtils.Status.WARN : ColumnUtils.Status.NONE;
                                    return ColumnUtils.createStatusGraphic(status, cell.getValue() + " PAUSED");
                                })
                        .setCopyTextProvider(cell -> cell.getValue() + " PAUSED")
                        .install(tableColumn);
                tableColumn.setComparator(buildComparator(table, tableColumn, Comparator.comparingInt((CellValue<StreamDTO, Integer> cell) -> cell.getValue())));
                yield tableColumn;
            }
            case FAILED_TASKS -> {
                final ConnectorTableColumn<StreamDTO, Integer> tableColumn = new ConnectorTableColumn<>(column);
                final Text header = new Text(ConnectorColumn.Type.FAILED_TASKS.getDisplayName());
                header.getStyleClass().add("mainTable-header");
                Tooltip.install(header, new Tooltip(ConnectorColumn.Type.FAILED_TASKS.getDisplayName()));
                tableColumn.setGraphic(header);
                tableColumn.setCellValueFactory(param ->
                        new ReadOnlyObjectWrapper<>(
                                new CellValue<>(param.getValue(), param.getValue().getFailedTasks())));
                new TableCellFactory<StreamDTO, CellValue<StreamDTO, Integer>>()
                        .setGraphicFactory(
                                cell -> {
                                    // A failed count above zero is marked ERROR, e.g. 2 gives "2
                                    // FAILED" with an error graphic; 0 stays NONE.
                                    final ColumnUtils.Status status = cell.getValue() > 0 ? ColumnUtils.Status.ERROR : ColumnUtils.Status.NONE;
                                    return ColumnUtils.createStatusGraphic(status, cell.getValue() + " FAILED");
                                })
                        .setCopyTextProvider(cell -> cell.getValue() + " FAILED")
                        .install(tableColumn);
                tableColumn.setComparator(buildComparator(table, tableColumn, Comparator.comparingInt((CellValue<StreamDTO, Integer> cell) -> cell.getValue())));
                yield tableColumn;
            }
            case TOTAL_TASKS -> {
                final ConnectorTableColumn<StreamDTO, Integer> tableColumn = new ConnectorTableColumn<>(column);
                final Text header = new Text(ConnectorColumn.Type.TOTAL_TASKS.getDisplayName());
                header.getStyleClass().add("mainTable-header");
                Tooltip.install(header, new Tooltip(ConnectorColumn.Type.TOTAL_TASKS.getDisplayName()));
                tableColumn.setGraphic(header);
                tableColumn.setCellValueFactory(param ->
                        new ReadOnlyObjectWrapper<>(
                                new CellValue<>(param.getValue(), param.getValue().getTotalTasks())));
                // Unlike the other count columns, the total has no graphic and is shown as plain
                // text through String.valueOf.
                new TableCellFactory<StreamDTO, CellValue<StreamDTO, Integer>>()
                        .setTextProvider(cell -> String.valueOf(cell.getValue()))
                        .install(tableColumn);
                tableColumn.setComparator(buildComparator(table, tableColumn, Comparator.comparingInt((CellValue<StreamDTO, Integer> cell) -> cell.getValue())));
                yield tableColumn;
            }
            // The refresh column is built by the shared helper and not by ConnectorTableColumn, so
            // it gets no header graphic and no comparator from buildComparator.
            case REFRESH -> TableColumnHelper.<StreamDTO>createButtonColumn(
                    column.getTitle(),
                    IconCatalog.Icon.REFRESH,
                    (connector, button) -> {
                        // A new action is built on each click, limited to this row's connect
                        // cluster and connector name; the context menu's refresh action is built
                        // without these two arguments.
                        var refreshAction = new RefreshConnectorAction(
                                table,
                                appContext,
                                clusterContext,
                                connector.getConnect(),
                                connector.getName());
                        // The action is prepared against the table with createAction before
                        // execute runs it.
                        refreshAction.createAction(table);
                        refreshAction.execute();
                    },
                    null,
                    40.0,
                    80.0
            );
            default -> null;
        };
    }

    // Ties are broken by connector name, then by connect cluster.
    private static Comparator buildComparator(ConnectorsTable table, ConnectorTableColumn column, Comparator comparator) {
        // Raw Comparator and CellValue types let one method serve every column's value type.
        // isTieBreakDisabled is checked on each comparison rather than once, so a change to that
        // setting applies at the next sort without rebuilding the column. When it returns 0 for
        // both steps, rows with equal primary values stay unordered among themselves.
        return comparator.thenComparing((Comparator<CellValue>) (cell1, cell2) -> {
                    if (DisplayableEnum.isTieBreakDisabled(table, column)) return 0;
                    // The item is cast to StreamDTO because the raw CellValue only exposes it as
                    // Object; names compare by String.compareTo, so uppercase letters sort before
                    // lowercase.
                    return ((StreamDTO) cell1.getItem()).getName().compareTo(((StreamDTO) cell2.getItem()).getName());
                })
                .thenComparing((Comparator<CellValue>) (cell1, cell2) -> {
                    if (DisplayableEnum.isTieBreakDisabled(table, column)) return 0;
                    // Reached only when both names are equal, e.g. two "sink" connectors on
                    // clusters "a" and "b" end up with "a" first.
                    return ((StreamDTO) cell1.getItem()).getConnect().compareTo(((StreamDTO) cell2.getItem()).getConnect());
                });
    }

}
