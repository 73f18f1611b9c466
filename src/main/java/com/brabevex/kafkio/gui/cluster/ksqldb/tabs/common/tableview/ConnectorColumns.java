/*
 * Creates table columns for a table of ConnectorInfo rows, one per ConnectorColumn type. The
 * static createColumn picks a branch by type; each branch passes the type's display name twice to
 * the inherited createColumn, binds a read-only value read from the row, and installs a
 * TableCellFactory. Most columns show their value as text, while the state column draws a status
 * graphic whose severity comes from the prefix of the state string. List values such as sources
 * and topics are joined into one comma-separated string.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview;

import com.google.common.base.Joiner;

import app.ksql.ConnectorInfo;
import app.settings.ConfigurationModel;
import app.table.ColumnUtils;
import app.table.TableCellFactory;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.TableColumn;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConnectorColumns extends BaseColumnFactory {

    private final ConfigurationModel services;

    public ConnectorColumns(ConfigurationModel services) {
        this.services = services;
    }

    /**
     * Static, so callers need no instance; returns null for a type without a case, and the table
     * skips such nulls.
     */
    public static TableColumn<ConnectorInfo, ?> createColumn(ConnectorColumn column) {
        switch (column.getType()) {

            case NAME:
                String name = ConnectorColumn.ColumnType.NAME.getDisplayName();
                TableColumn<ConnectorInfo, String> mainColumn = createColumn(name, name);
                mainColumn.setCellValueFactory(cdf -> new ReadOnlyStringWrapper(cdf.getValue().getName()));
                new TableCellFactory<ConnectorInfo, String>()
                        .setTextProvider(String::valueOf)
                        .install(mainColumn);
                return mainColumn;

            case TYPE:
                String type = ConnectorColumn.ColumnType.TYPE.getDisplayName();
                TableColumn<ConnectorInfo, String> typeColumn = createColumn(type, type);
                // Shows the enum constant name of the connector type. A null type throws inside the
                // value factory.
                typeColumn.setCellValueFactory(cdf -> new ReadOnlyStringWrapper(cdf.getValue().getType().name()));
                new TableCellFactory<ConnectorInfo, String>()
                        .setTextProvider(String::valueOf)
                        .install(typeColumn);
                return typeColumn;

            case CLASSNAME:
                String className = ConnectorColumn.ColumnType.CLASSNAME.getDisplayName();
                TableColumn<ConnectorInfo, String> classNameColumn = createColumn(className, className);
                classNameColumn.setCellValueFactory(cdf -> new ReadOnlyStringWrapper(cdf.getValue().getClassName()));
                new TableCellFactory<ConnectorInfo, String>()
                        .setTextProvider(String::valueOf)
                        .install(classNameColumn);
                return classNameColumn;

            case STATE:
                String state = ConnectorColumn.ColumnType.STATE.getDisplayName();
                TableColumn<ConnectorInfo, String> stateColumn = createColumn(state, state);
                stateColumn.setCellValueFactory(cdf -> new ReadOnlyStringWrapper(cdf.getValue().getState()));
                // Severity is chosen by prefix, checked in order: WARNING and ERROR both give
                // ERROR, RUNNING gives SUCCESS, PAUSED gives WARN, and null or any other text
                // keeps NONE. The check is case-sensitive, so "RUNNING (2 tasks)" gets SUCCESS but
                // "running" gets NONE.
                new TableCellFactory<ConnectorInfo, String>().setGraphicFactory(status -> {
                            ColumnUtils.Status severity = ColumnUtils.Status.NONE;
                            if (status != null) {
                                if (status.startsWith("WARNING")) {
                                    severity = ColumnUtils.Status.ERROR;
                                } else if (status.startsWith("ERROR")) {
                                    severity = ColumnUtils.Status.ERROR;
                                } else if (status.startsWith("RUNNING")) {
                                    severity = ColumnUtils.Status.SUCCESS;
                                } else if (status.startsWith("PAUSED")) {
                                    severity = ColumnUtils.Status.WARN;
                                }
                            }
                            // The graphic pairs the chosen severity with the state's text as
                            // converted by ColumnUtils.toDisplayText.
                            return ColumnUtils.createStatusGraphic(severity, ColumnUtils.toDisplayText(status));
                        })
                        .install(stateColumn);
                return stateColumn;

            case SOURCES:
                String sources = ConnectorColumn.ColumnType.SOURCES.getDisplayName();
                TableColumn<ConnectorInfo, String> sourcesColumn = createColumn(sources, sources);
                sourcesColumn.setCellValueFactory(cdf -> {
                    // Joins every source with a comma and a space, so sources a and b show as "a,
                    // b" and an empty list shows as an empty string; Guava's Joiner throws on a
                    // null list or a null element.
                    String allSources = Joiner.on(", ").join(cdf.getValue().getSources());
                    return new ReadOnlyStringWrapper(allSources);
                });
                new TableCellFactory<ConnectorInfo, String>()
                        .setTextProvider(String::valueOf)
                        .install(sourcesColumn);
                return sourcesColumn;

            case TOPICS:
                String topics = ConnectorColumn.ColumnType.TOPICS.getDisplayName();
                TableColumn<ConnectorInfo, String> topicsnColumn = createColumn(topics, topics);
                topicsnColumn.setCellValueFactory(cdf -> {
                    // Topics are joined the same way, giving one comma-separated string per row.
                    String allTopics = Joiner.on(", ").join(cdf.getValue().getTopics());
                    return new ReadOnlyStringWrapper(allTopics);
                });
                new TableCellFactory<ConnectorInfo, String>()
                        .setTextProvider(String::valueOf)
                        .install(topicsnColumn);
                return topicsnColumn;
        }
        return null;
    }
}
