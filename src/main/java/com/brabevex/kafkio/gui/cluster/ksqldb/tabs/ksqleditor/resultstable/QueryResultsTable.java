/*
 * Builds the table columns for streamed ksqlDB query rows, each row wrapped in an IndexedRow,
 * using the names and types carried by the first Row it is given. ResultsView's pulse listener
 * calls initColumns for every polled row. Only the first call builds the columns and the wrapped
 * table and returns true, which tells the caller to swap in getTable(); every later call returns
 * false. Each column reads its cell by column name from the row and turns the ksqlDB type into a
 * displayable value. Column sorting follows the binding passed in, which ResultsView makes true
 * only once the stream is no longer active.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor.resultstable;

import com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor.IndexedRow;
import com.google.common.base.Strings;

import app.settings.GeneralSettings;
import app.table.ColumnUtils;
import app.table.TableCellFactory;

import io.confluent.ksql.api.client.ColumnType;
import io.confluent.ksql.api.client.Row;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextArea;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class QueryResultsTable extends BaseResultsTable<IndexedRow> {
    /**
     * Bound into every column that goes through configureColumn; while it is false, no column can
     * be sorted.
     */
    private final BooleanBinding sortingBinding;
    private final GeneralSettings settings;

    /**
     * Stays null until the first initColumns call, and a non-null value is what makes every later
     * call return false.
     */
    @Getter
    private UnknownDataQueryResponseTypesTable table;

    public QueryResultsTable(BooleanBinding sortingBinding, GeneralSettings settings) {
        this.sortingBinding = sortingBinding;
        this.settings = settings;

        // Comparator.reverseOrder inverts IndexedRow's natural ordering.
        tableView.setComparator(Comparator.reverseOrder()); //newest item on top
    }

    public final boolean initColumns(Row row) {
        // Only the first row decides the columns; later rows are shown through these same columns
        // and looked up by name, so a later row with other names gets empty or failing cells.
        if (this.table == null) {
            //columns and types maps by index
            final List<String> columnNames = row.columnNames();
            final List<ColumnType> columnTypes = row.columnTypes();

            List<TableColumn<IndexedRow, ?>> columns = new ArrayList<>();

            // Names and types are paired by index, so the type at position i describes the column
            // named at position i.
            for (int i = 0; i < columnNames.size(); i++) {
                final String columnName = columnNames.get(i);
                final ColumnType.Type columnTypeEnum = columnTypes.get(i).getType();

                // A type with no case here is only logged by the default branch and gets no
                // column, so the table can end up with fewer columns than the row has.
                switch (columnTypeEnum) {
                    case STRING:
                        columns.add(createColumn(columnName, c -> new ReadOnlyStringWrapper(c.getValue().getRow().getString(columnName))));
                        break;
                    case INTEGER:
                        // The numeric types INTEGER, BIGINT, DOUBLE and DECIMAL go through
                        // ColumnUtils.toObservable, while STRING and BOOLEAN are wrapped as text.
                        columns.add(createColumn(columnName, c -> ColumnUtils.toObservable(c.getValue().getRow().getInteger(columnName))));
                        break;
                    case BIGINT:
                        columns.add(createColumn(columnName, c -> ColumnUtils.toObservable(c.getValue().getRow().getLong(columnName))));
                        break;
                    case DOUBLE:
                        columns.add(createColumn(columnName, c -> ColumnUtils.toObservable(c.getValue().getRow().getDouble(columnName))));
                        break;
                    case BOOLEAN:
                        // Booleans are shown as the text from ColumnUtils.toDisplayText, so this
                        // column holds strings rather than Boolean values.
                        columns.add(createColumn(columnName, c -> new ReadOnlyStringWrapper(ColumnUtils.toDisplayText(c.getValue().getRow().getBoolean(columnName)))));
                        break;
                    case DECIMAL:
                        columns.add(createColumn(columnName, c -> ColumnUtils.toObservable(c.getValue().getRow().getDecimal(columnName))));
                        break;
                    case BYTES:
                        columns.add(createColumn(columnName, c -> {
                            // Bytes are decoded with the platform's default charset, and a null
                            // field stays a null cell.
                            byte[] b = c.getValue().getRow().getBytes(columnName);
                            return new ReadOnlyStringWrapper(b == null ? null : new String(b));
                        }));
                        break;
                    case ARRAY:
                        TableColumn<IndexedRow, String> column = createColumn(columnName, c -> {
                            String v = formatArray(c.getValue().getRow().getKsqlArray(columnName));
                            return new ReadOnlyStringWrapper(v);
                        });
                        // Array values are first flattened to one string by formatArray, and
                        // createTextNode then draws them as a text area graphic instead of plain
                        // cell text.
                        new TableCellFactory<IndexedRow, String>()
                                .setGraphicFactory(this::createTextNode)
                                .install(column);
                        columns.add(column);
                        break;
                    case MAP:
                    case STRUCT:
                        // This column is built by hand rather than through createColumn, so
                        // configureColumn is called directly to set it up and bind its sortable
                        // state.
                        TableColumn<IndexedRow, String> column2 = new TableColumn<>();
                        configureColumn(columnName, column2);
                        column2.setCellValueFactory(c -> {
                            String v;
                            // Any exception while reading or serialising the value is logged, and
                            // its message becomes the cell text in place of the JSON.
                            try {
                                v = c.getValue().getRow().getKsqlObject(columnName).toJsonString();
                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                                v = e.getMessage();
                            }
                            return new ReadOnlyStringWrapper(v);
                        });
                        new TableCellFactory<IndexedRow, String>()
                                .setGraphicFactory(this::createTextNode)
                                .install(column2);
                        columns.add(column2);
                        break;
                    case TIMESTAMP:
                        TableColumn<IndexedRow, Timestamp> column3 = createColumn(columnName, c -> {
                            String s = c.getValue().getRow().getString(columnName);
                            Timestamp v = null;
                            // Null or empty text skips parsing and leaves the cell value null.
                            if (!Strings.isNullOrEmpty(s)) {
                                try {
                                    //KSQL timestamp type matches with Java sql Timestamp format YYYY-MM-DD HH:MM:SS
                                    s = s.replace("T", " ");
                                    // Timestamp.valueOf needs a space, not 'T', between the date
                                    // and the time, and every 'T' in the text is replaced before
                                    // parsing. Text that still doesn't parse is logged and leaves
                                    // the value null.
                                    v = Timestamp.valueOf(s);
                                } catch (Exception e) {
                                    log.error("Couldn't parse {} as timestamp / {}", s, e.getMessage(), e);
                                }
                            }
                            return new ReadOnlyObjectWrapper<>(v);
                        });
                        new TableCellFactory<IndexedRow, Timestamp>()
                                .setTextProvider(String::valueOf)
                                .install(column3);
                        columns.add(column3);
                        break;

                    case DATE:
                        TableColumn<IndexedRow, Date> column4 = createColumn(columnName, c -> {
                            String s = c.getValue().getRow().getString(columnName);
                            Date v = null;
                            if (!Strings.isNullOrEmpty(s)) {
                                try {
                                    // Date.valueOf accepts only year-month-day separated by
                                    // dashes; anything else throws, is logged here, and leaves the
                                    // cell value null.
                                    v = Date.valueOf(s);
                                } catch (Exception e) {
                                    log.error("Couldn't parse {} as date / {}", s, e.getMessage(), e);
                                }
                            }
                            return new ReadOnlyObjectWrapper<>(v);
                        });
                        new TableCellFactory<IndexedRow, Date>()
                                .setTextProvider(String::valueOf)
                                .install(column4);
                        columns.add(column4);
                        break;

                    case TIME:
                        TableColumn<IndexedRow, Time> column5 = createColumn(columnName, c -> {
                            String s = c.getValue().getRow().getString(columnName);
                            Time v = null;
                            if (!Strings.isNullOrEmpty(s)) {
                                try {
                                    // Time.valueOf accepts only hours:minutes:seconds, so other
                                    // text, for example text with fractional seconds, throws and
                                    // is logged, leaving the value null.
                                    v = Time.valueOf(s);
                                } catch (Exception e) {
                                    log.error("Couldn't parse {} as time / {}", s, e.getMessage(), e);
                                }
                            }
                            return new ReadOnlyObjectWrapper<>(v);
                        });
                        new TableCellFactory<IndexedRow, Time>()
                                .setTextProvider(String::valueOf)
                                .install(column5);
                        columns.add(column5);
                        break;

                    default:
                        log.error("Unsupported column type {}", columnTypeEnum);
                }
            }
            // Assigning the table marks the columns as built, so later calls fall through to
            // return false. The true result tells ResultsView to install getTable() in its pane.
            table = new UnknownDataQueryResponseTypesTable(tableView, columns, sortingBinding, settings);
            return true;
        }
        return false;
    }

    @Override
    protected final void configureColumn(String columnName, TableColumn<IndexedRow, ?> column) {
        super.configureColumn(columnName, column);
        // Sorting is switched off first and then bound, so from here on the sortable state can
        // change only through sortingBinding; setting a bound JavaFX property directly throws.
        column.setSortable(false);
        column.sortableProperty().bind(sortingBinding);
    }

    /**
     * Builds the text area used as the cell graphic for ARRAY, MAP and STRUCT columns.
     */
    private Node createTextNode(String e) {
        TextArea ta = newTextArea();
        ta.setText(e);

        ta.setText(e);
        return ta;
    }
}
