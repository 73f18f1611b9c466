/*
 * Builds the task table's columns, one for each ConnectorTaskColumn in declaration order, and each
 * column reads from a ConnectorTaskRow's task and that task's status. The expander column shows
 * the full error trace below a row. The ID, state, worker and error columns use TableCellFactory
 * for their display and copy text. The restart column runs a restart action for its row's task,
 * passing along the services and cluster context given to the constructor.
 */
package com.brabevex.kafkio.gui.cluster.connect.tabs.tasks.table;

import app.connector.RestartTaskAction;
import app.menu.MenuAction;
import app.table.ColumnUtils;
import app.table.TableCellFactory;

import com.brabevex.common.javafx.gui.controls.helpers.TableColumnHelper;
import com.brabevex.common.javafx.gui.controls.CustomExpandableToggleCell;
import com.brabevex.common.util.TextUtils;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.logic.kafka.pt.model.TaskState;
import com.brabevex.kafkio.logic.kafka.pt.model.TaskStatusDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.table.TableRowExpanderColumn;

@Slf4j
public class ConnectorTaskColumns {

    private final KafkIoServices appContext;
    private final ClusterContext clusterContext;

    public ConnectorTaskColumns(KafkIoServices appContext, ClusterContext clusterContext) {
        this.appContext = appContext;
        this.clusterContext = clusterContext;
    }
    /**
     * Returns a new list on each call. The switch expression over the enum has no default, so a
     * new constant will not compile until it gets a case here.
     */
    public final List<TableColumn<ConnectorTaskRow, ?>> buildColumns(TableView<?> tableView) {
        List<TableColumn<ConnectorTaskRow, ?>> list = new ArrayList<>();
        for (ConnectorTaskColumnDef.ConnectorTaskColumn col : ConnectorTaskColumnDef.ConnectorTaskColumn.values()) {
            ConnectorTaskColumnDef columnDef = new ConnectorTaskColumnDef(col);
            TableColumn<ConnectorTaskRow, ?> column = switch (columnDef.getValue()) {
                case EXPANSION -> {
                    // Expanded content is built by createExpandedContent only when a row is
                    // toggled open; the column is unsortable and marked excluded from the summary
                    // through the helper.
                    TableRowExpanderColumn<ConnectorTaskRow> expansionColumn =
                            new TableRowExpanderColumn<>(this::createExpandedContent);
                    expansionColumn.setCellFactory(tableColumn ->
                            new CustomExpandableToggleCell<>(expansionColumn));
                    expansionColumn.minWidthProperty().set(40);
                    expansionColumn.maxWidthProperty().set(80);
                    expansionColumn.setSortable(false);
                    TableColumnHelper.markExcludedFromSummary(expansionColumn);
                    yield expansionColumn;
                }
                case TASK_ID -> {
                    TableColumn<ConnectorTaskRow, Number> taskIdColumn = new ConnectorTaskTableColumn<>(columnDef);
                    // The header is a styled Text node with a tooltip instead of plain column
                    // text; the state, worker and error columns repeat this pattern.
                    Text taskIdOverrideForColumnText = new Text(ConnectorTaskColumnDef.ConnectorTaskColumn.TASK_ID.getDisplayName());
                    taskIdOverrideForColumnText.getStyleClass().add("mainTable-header");
                    Tooltip.install(taskIdOverrideForColumnText, new Tooltip(ConnectorTaskColumnDef.ConnectorTaskColumn.TASK_ID.getDisplayName()));
                    taskIdColumn.setGraphic(taskIdOverrideForColumnText);
                    // The cell value is the task number from the task's id, rendered with
                    // String.valueOf; for example, task 3 shows as "3".
                    taskIdColumn.setCellValueFactory(features
                            -> ColumnUtils
                            .<Number>toObservable(features.getValue().getTask().getId().getTask()));
                    new TableCellFactory<ConnectorTaskRow, Number>()
                            .setTextProvider(String::valueOf)
                            .install(taskIdColumn);
                    taskIdColumn.setMinWidth(40);
                    taskIdColumn.setPrefWidth(60);
                    taskIdColumn.setMaxWidth(90);
                    yield taskIdColumn;
                }
                case STATE -> {
                    TableColumn<ConnectorTaskRow, TaskStatusDTO> col1 = new ConnectorTaskTableColumn<>(columnDef);
                    Text text = new Text(ConnectorTaskColumnDef.ConnectorTaskColumn.STATE.getDisplayName());
                    text.getStyleClass().add("mainTable-header");
                    Tooltip.install(text, new Tooltip(ConnectorTaskColumnDef.ConnectorTaskColumn.STATE.getDisplayName()));
                    col1.setGraphic(text);
                    col1.setCellValueFactory(features -> {
                        // The status can be null here; the wrapper then holds null and the graphic
                        // factory below handles it.
                        TaskStatusDTO value = features.getValue().getTask().getStatus();
                        return new ReadOnlyObjectWrapper<>(value);
                    });
                    new TableCellFactory<ConnectorTaskRow, TaskStatusDTO>()
                            .setGraphicFactory(dto -> {
                                // A null status gives a null state, and "case null, default" maps
                                // that to NONE, so the switch never throws on a missing status.
                                // For example, PAUSED becomes WARN, while any state other than
                                // RUNNING, FAILED or PAUSED becomes NONE.
                                TaskState state = dto != null ? dto.getState() : null;
                                ColumnUtils.Status statusType = switch (state) {
                                    case RUNNING -> ColumnUtils.Status.SUCCESS;
                                    case FAILED -> ColumnUtils.Status.ERROR;
                                    case PAUSED -> ColumnUtils.Status.WARN;
                                    case null, default -> ColumnUtils.Status.NONE;
                                };

                                return ColumnUtils.createStatusGraphic(statusType, ColumnUtils.formatState(state));
                            }).setCopyTextProvider(dto -> ColumnUtils.formatState(dto.getState()))
                            .install(col1);

                    col1.setMinWidth(60);
                    col1.setPrefWidth(80);
                    col1.setMaxWidth(100);
                    yield col1;
                }
                case WORKER -> {
                    TableColumn<ConnectorTaskRow, String> workerIdColumn = new ConnectorTaskTableColumn<>(columnDef);
                    Text workerIdOverrideForColumnText = new Text(ConnectorTaskColumnDef.ConnectorTaskColumn.WORKER.getDisplayName());
                    workerIdOverrideForColumnText.getStyleClass().add("mainTable-header");
                    Tooltip.install(workerIdOverrideForColumnText, new Tooltip(ConnectorTaskColumnDef.ConnectorTaskColumn.WORKER.getDisplayName()));
                    workerIdColumn.setGraphic(workerIdOverrideForColumnText);
                    workerIdColumn.setCellValueFactory(features -> {
                        TaskStatusDTO status = features.getValue().getTask().getStatus();
                        // A null status shows as an empty cell instead of null.
                        String v = status != null ? status.getWorkerId() : "";
                        return new ReadOnlyStringWrapper(v);
                    });
                    new TableCellFactory<ConnectorTaskRow, String>()
                            .setTextProvider(v -> v)
                            .install(workerIdColumn);
                    workerIdColumn.setMinWidth(80);
                    workerIdColumn.setPrefWidth(180);
                    workerIdColumn.setMaxWidth(450);
                    yield workerIdColumn;
                }
                case ERROR -> {
                    TableColumn<ConnectorTaskRow, String> errorColumn = new ConnectorTaskTableColumn<>(columnDef);
                    Text text1 = new Text(ConnectorTaskColumnDef.ConnectorTaskColumn.ERROR.getDisplayName());
                    text1.getStyleClass().add("mainTable-header");
                    Tooltip.install(text1, new Tooltip(ConnectorTaskColumnDef.ConnectorTaskColumn.ERROR.getDisplayName()));
                    errorColumn.setGraphic(text1);
                    errorColumn.setCellValueFactory(features -> {
                        TaskStatusDTO status = features.getValue().getTask().getStatus();
                        // A null status gives an empty trace.
                        return new ReadOnlyStringWrapper(status != null ? status.getTrace() : "");
                    });
                    // The cell shows the trace cut to a single line of at most 150 characters,
                    // while copying yields the full trace. This column sets no width limits,
                    // unlike the others.
                    new TableCellFactory<ConnectorTaskRow, String>()
                            .setTextProvider(v -> TextUtils.truncateOneLine(v, 150))
                            .setCopyTextProvider(v -> v)
                            .install(errorColumn);
                    yield errorColumn;
                }
                // If the restart menu action has no icon, orElseThrow raises
                // NoSuchElementException and no columns are built.
                case RESTART -> {

                    // Each button press restarts only that row's task, identified by Connect
                    // cluster, connector name and the task's number.
                    TableColumn<ConnectorTaskRow, ?> uiColumn = TableColumnHelper
                            .<ConnectorTaskRow>createButtonColumn(
                                    columnDef.getValue().getDisplayName(),
                                    MenuAction.CONNECTOR_RESTART_TASK.getIcon().orElseThrow(),
                                    (rowData, table) -> {
                                        // The connector's connect and name, plus the task's
                                        // number, identify the task; the tableView given to
                                        // buildColumns serves both as the action's owner and as
                                        // the createAction argument.
                                        new RestartTaskAction(tableView, appContext, clusterContext, rowData.getConnector().getConnect(), rowData.getConnector().getName(), rowData.getTask().getId().getTask())
                                                .createAction(tableView)
                                                .execute();
                                    },
                                    null,
                                    40d,
                                    80d);
                    yield uiColumn;

                }
            };
            // Columns are added in enum order, so the list's order is the table's order.
            list.add(column);
        }
        return list;
    }

    /**
     * Builds the expanded row body: a padded VBox holding a TextArea with the task's full error
     * trace.
     */
    private Node createExpandedContent(TableRowExpanderColumn.TableRowDataFeatures<ConnectorTaskRow> row) {
        VBox vBox = new VBox();
        vBox.setPadding(new javafx.geometry.Insets(5, 15, 5, 15));
        vBox.getStyleClass().add("embedded-vbox");

        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setFitToHeight(true);
        scrollPane.fitToWidthProperty().set(true);
        String trace = null;

        // A missing status yields an empty text area instead of a null trace.
        TaskStatusDTO status = row.getValue().getTask().getStatus();

        trace = status != null ? status.getTrace() : "";

        vBox.getChildren().add(new TextArea(trace));


        vBox.setVisible(true);

        return vBox;


    }
}
