/*
 * Turns a ksqlDB statement response, whose rows arrive as lists of JSON nodes, into a table of
 * JsonRow items keyed by column name. initColumns does the work once. It infers each column's type
 * from the node type in the first row, creates the row items and the columns, and then wraps them
 * in the table exposed by getTable(). ResultsView calls it once for each successful statement
 * outcome, before it places the table in a StatementResultsPane.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor.resultstable;

import com.brabevex.kafkio.gui.cluster.ksqldb.tabs.ksqleditor.JsonRow;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;

import app.ksql.KsqlResponse;
import app.settings.GeneralSettings;
import app.table.ColumnUtils;
import app.table.TableCellFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextArea;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StatementResultsTable extends BaseResultsTable<JsonRow> {
    /**
     * Used only to build the wrapped table.
     */
    private final GeneralSettings settings;

    /**
     * Stays null if initColumns only ever receives a null response.
     */
    @Getter
    private UnknownDataStatementResponseTypesTable table;

    public StatementResultsTable(GeneralSettings settings) {
        this.settings = settings;
    }

    public final boolean initColumns(KsqlResponse.KsqlResponseTable response) {
        // A null response, or any call after the first successful one, returns false and leaves
        // the table and the items unchanged.
        if (this.table == null && response != null) {
            //columns and types maps by index
            final List<JsonRow> instances = new ArrayList<>();
            final List<String> columnNames = response.getColumnNames();
            final List<TableColumn<JsonRow, ?>> columns = new ArrayList<>();

            //if there are column names, try harvesting other info to decide the column types
            if (!columnNames.isEmpty()) {
                final List<List<JsonNode>> rows = response.getRows();
                final List<JsonNodeType> columnTypes = new ArrayList<>(columnNames.size());

                //load the node types of the first row
                if (!rows.isEmpty()) {
                    List<JsonNode> row = rows.getFirst();
                    // Each column's type comes from the first row only. A column whose first value
                    // is JSON null becomes an always-empty column, whatever later rows hold.
                    for (int i = 0; i < columnNames.size(); i++) {
                        columnTypes.add(row.get(i).getNodeType());
                    }
                }

                //early stop if this is malformed response
                if (columnNames.size() != columnTypes.size()) {
                    log.error("Number of column types does not match number of columns in the table");
                } else {
                    // look up data in maps
                    for (List<JsonNode> row : rows) {
                        // If two columns share a name, the later node overwrites the earlier one
                        // in this map, so both columns show the same value.
                        Map<String, JsonNode> values = new HashMap<>();
                        for (int i = 0; i < row.size(); i++) {
                            JsonNode jsonNode = row.get(i);
                            values.put(columnNames.get(i), jsonNode);
                        }
                        instances.add(new JsonRow(values));
                    }

                    for (int i = 0; i < columnTypes.size(); i++) {
                        JsonNodeType columnTypeEnum = columnTypes.get(i);
                        final String columnName = columnNames.get(i);
                        switch (columnTypeEnum) {
                            case STRING:
                                columns.add(createColumn(columnName, c -> {
                                    String text = c.getValue().getText(columnName);
                                    return new ReadOnlyStringWrapper(text);
                                }));
                                break;
                            case NUMBER:
                                columns.add(createColumn(columnName, c -> ColumnUtils.toObservable(c.getValue().getNumber(columnName))));
                                break;
                            case BOOLEAN:
                                columns.add(createColumn(columnName, c -> new ReadOnlyStringWrapper(ColumnUtils.toDisplayText(c.getValue().getBoolean(columnName)))));
                                break;
                            case NULL:
                            case MISSING:
                                // NULL and MISSING columns never read the row and always show an
                                // empty cell.
                                columns.add(createColumn(columnName, c -> new ReadOnlyStringWrapper()));
                                break;
                            case POJO:
                            case OBJECT:
                            case ARRAY:
                            case BINARY:
                                // Object, array, POJO and binary nodes are flattened to one string
                                // by formatNode and drawn through createTextNode as a text area.
                                TableColumn<JsonRow, String> column = createColumn(columnName, c -> {
                                    String v = formatNode(c.getValue().getNode(columnName));
                                    return new ReadOnlyStringWrapper(v);
                                });
                                new TableCellFactory<JsonRow, String>()
                                        .setGraphicFactory(this::createTextNode)
                                        .install(column);
                                columns.add(column);
                                break;
                            default:
                                log.error("Unsupported column type {}", columnTypeEnum);
                        }
                    }
                }

                // Items are added only when column names exist; after a failed check the list is
                // empty, so nothing is added.
                getItems().addAll(instances);
            }
            // The table is created even when no columns were built, so the first call with any
            // non-null response returns true.
            table = new UnknownDataStatementResponseTypesTable(tableView, columns, settings);
            return true;
        }
        return false;
    }

    /**
     * Builds the text area used as the cell graphic for the structured columns above.
     */
    private Node createTextNode(String e) {
        TextArea ta = newTextArea();

        ta.setText(e);
        return ta;
    }
}
