/*
 * Turns a SchemaColumnSpec into a configured TableColumn for the schemas table. Each data column
 * gets a styled header text with a matching tooltip, a cell value factory that pairs the row DTO
 * with the shown value in a CellValue, a text renderer, and a comparator built by
 * withSubjectTieBreak. That comparator uses the row kept inside CellValue to order equal values by
 * subject. The refresh column is a button column whose handler runs a SchemaEditAction for the
 * row's subject. The services and cluster context held here are passed only to that action.
 */
package com.brabevex.kafkio.gui.cluster.schemaregistry.table;

import com.brabevex.common.javafx.gui.controls.helpers.TableColumnHelper;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.common.CellValue;
import com.brabevex.kafkio.gui.common.DisplayableEnum;
import com.brabevex.kafkio.gui.icon.IconCatalog;
import com.brabevex.kafkio.logic.kafka.pt.model.SchemaSubjectDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import ct.schemaactions.SchemaEditAction;
import app.table.ColumnUtils;
import app.table.TableCellFactory;

import java.util.Comparator;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaColumnFactory {

    private static final Logger logger = LoggerFactory.getLogger(SchemaColumnFactory.class);

    private final KafkIoServices guiHost;

    private final ClusterContext clusterContext;

    public SchemaColumnFactory(final KafkIoServices guiHost, final ClusterContext clusterContext){
        this.guiHost = guiHost;
        this.clusterContext = clusterContext;
    }

    /**
     * Dispatches on spec.kind(). The table argument is needed both by the tie-break comparators
     * and by the refresh action, and any kind without a case returns null.
     */
    public final TableColumn createColumn(final SchemaColumnSpec spec, SchemasTable table){
        final TableColumn column;

        switch(spec.kind()){
            case SUBJECT ->{
                final SchemaTableColumn<String> schemaTableColumn = new SchemaTableColumn<>(spec);

                // The header is a Text graphic so it can carry the mainTable-header style class
                // and a tooltip with the same display name.
                final Text headerLabel = new Text(SchemaColumnSpec.ColumnKind.SUBJECT.getDisplayName());
                headerLabel.getStyleClass().add("mainTable-header");

                final Tooltip tooltip = new Tooltip(SchemaColumnSpec.ColumnKind.SUBJECT.getDisplayName());
                Tooltip.install(headerLabel, tooltip);

                schemaTableColumn.setGraphic(headerLabel);
                // Wrapping the DTO together with the value lets the comparator reach the row,
                // which a bare string would not allow.
                schemaTableColumn.setCellValueFactory(cdf -> new ReadOnlyObjectWrapper<>(
                        new CellValue<>(cdf.getValue(), cdf.getValue().getSubject())));

                new TableCellFactory<SchemaSubjectDTO,CellValue<SchemaSubjectDTO,String>>()
                        .setTextProvider(CellValue::value)
                        .install(schemaTableColumn);

                schemaTableColumn.setComparator(
                        withSubjectTieBreak(table, schemaTableColumn, Comparator.comparing(CellValue<SchemaSubjectDTO, String>::value)));
                column = schemaTableColumn;
            }
            case SCHEMA_ID ->{
                final SchemaTableColumn<Number> schemaTableColumn = new SchemaTableColumn<>(spec);

                final Text headerLabel = new Text(SchemaColumnSpec.ColumnKind.SCHEMA_ID.getDisplayName());
                headerLabel.getStyleClass().add("mainTable-header");

                final Tooltip tooltip = new Tooltip(SchemaColumnSpec.ColumnKind.SCHEMA_ID.getDisplayName());
                Tooltip.install(headerLabel, tooltip);

                schemaTableColumn.setGraphic(headerLabel);
                schemaTableColumn.setCellValueFactory(cdf -> new ReadOnlyObjectWrapper<>(
                        new CellValue<>(cdf.getValue(), cdf.getValue().getId())));

                new TableCellFactory<SchemaSubjectDTO,CellValue<SchemaSubjectDTO,Number>>()
                        .setTextProvider(cell -> String.valueOf(cell.value()))
                        .install(schemaTableColumn);

                // Compares by intValue, so schema ids sort numerically, 9 before 10, rather than
                // as text.
                schemaTableColumn.setComparator(
                        withSubjectTieBreak(table, schemaTableColumn, Comparator.comparingInt((CellValue<SchemaSubjectDTO, Number> cell) -> cell.value().intValue())));
                column = schemaTableColumn;
            }
            case TYPE -> {
                final SchemaTableColumn<String> schemaTableColumn = new SchemaTableColumn<>(spec);

                final Text labelText = new Text(SchemaColumnSpec.ColumnKind.TYPE.getDisplayName());
                labelText.getStyleClass().add("mainTable-header");

                final Tooltip tooltip0 = new Tooltip(SchemaColumnSpec.ColumnKind.TYPE.getDisplayName());
                Tooltip.install(labelText, tooltip0);

                schemaTableColumn.setGraphic(labelText);
                // A missing schema type is shown as the text NULL and also sorts as that string.
                // Among AVRO, JSON and NULL it therefore falls last in ascending order.
                schemaTableColumn.setCellValueFactory(cdf -> new ReadOnlyObjectWrapper<>(new CellValue<>(cdf.getValue(),
                        cdf.getValue().getSchemaType() == null ? "NULL" : cdf.getValue().getSchemaType().getValue())));

                new TableCellFactory<SchemaSubjectDTO,CellValue<SchemaSubjectDTO,String>>()
                        .setTextProvider(CellValue::value)
                        .install(schemaTableColumn);

                schemaTableColumn.setComparator(withSubjectTieBreak(table, schemaTableColumn, Comparator.comparing(CellValue<SchemaSubjectDTO, String>::value)));
                column = schemaTableColumn;
            }
            case VERSION -> {
                final SchemaTableColumn<Number> schemaTableColumn = new SchemaTableColumn<>(spec);

                final Text labelText = new Text(SchemaColumnSpec.ColumnKind.VERSION.getDisplayName());
                labelText.getStyleClass().add("mainTable-header");

                final Tooltip tooltip0 = new Tooltip(SchemaColumnSpec.ColumnKind.VERSION.getDisplayName());
                Tooltip.install(labelText, tooltip0);

                schemaTableColumn.setGraphic(labelText);
                // The version comes from the DTO as a string. Parsing it to a Number here lets the
                // comparator below put 10 after 9, where string order would put "10" before "9".
                schemaTableColumn.setCellValueFactory(cdf -> new ReadOnlyObjectWrapper<>(new CellValue<>(cdf.getValue(),
                        (Number) ColumnUtils.parseNumber(cdf.getValue().getVersion()).getValue())));

                // ColumnUtils.formatNumber renders the parsed number back to text for display.
                new TableCellFactory<SchemaSubjectDTO,CellValue<SchemaSubjectDTO,Number>>()
                        .setTextProvider(cell -> ColumnUtils.formatNumber(cell.value()))
                        .install(schemaTableColumn);

                schemaTableColumn.setComparator(withSubjectTieBreak(table, schemaTableColumn, Comparator.comparingInt((CellValue<SchemaSubjectDTO, Number> cell) -> cell.value().intValue())));
                column = schemaTableColumn;
            }
            case COMPATIBILITY -> {
                final SchemaTableColumn<String> schemaTableColumn = new SchemaTableColumn<>(spec);

                final Text labelText = new Text(SchemaColumnSpec.ColumnKind.COMPATIBILITY.getDisplayName());
                labelText.getStyleClass().add("mainTable-header");

                final Tooltip tooltip0 = new Tooltip(SchemaColumnSpec.ColumnKind.COMPATIBILITY.getDisplayName());
                Tooltip.install(labelText, tooltip0);

                schemaTableColumn.setGraphic(labelText);
                // The compatibility level is shown and sorted as the DTO's own string, using
                // natural String ordering.
                schemaTableColumn.setCellValueFactory(cdf -> new ReadOnlyObjectWrapper<>(new CellValue<>(cdf.getValue(),
                        cdf.getValue().getCompatibilityLevel())));

                new TableCellFactory<SchemaSubjectDTO,CellValue<SchemaSubjectDTO,String>>()
                        .setTextProvider(CellValue::value)
                        .install(schemaTableColumn);

                schemaTableColumn.setComparator(withSubjectTieBreak(table, schemaTableColumn, Comparator.comparing(CellValue<SchemaSubjectDTO, String>::value)));
                column = schemaTableColumn;
            }
            case REFRESH -> {
                // The handler ignores the data argument. On each press it builds a new
                // SchemaEditAction for the clicked row's subject and executes it at once.
                column = TableColumnHelper.<SchemaSubjectDTO>createButtonColumn(
                        spec.name(), IconCatalog.Icon.REFRESH,
                        (rec, data) -> new SchemaEditAction(table, guiHost, clusterContext,
                                rec.getSubject()
                        ).execute(), null, 40d, 80d);
            }
            default -> {
                column = null;
            }
        }

        return column;
    }

    // Equal values fall back to ordering by subject, unless tie-breaking is skipped for the column
    private static Comparator withSubjectTieBreak(final SchemasTable table, final SchemaTableColumn column, final Comparator comparator){
        // The fallback runs only when the primary comparator returns 0. It checks
        // isTieBreakDisabled on every call, so a change to that setting applies on the next sort
        // without rebuilding the comparator.
        return comparator.thenComparing((Comparator<CellValue>) (t0, t1) -> {
            if (DisplayableEnum.isTieBreakDisabled(table, column)){
                return 0;
            }

            // Example: two rows with schema id 7 and the subjects orders and payments compare by
            // subject, so orders comes first in ascending order. The casts rely on each CellValue
            // item being a SchemaSubjectDTO, which is what the cell value factories above build.
            return ((SchemaSubjectDTO) t0.item()).getSubject().compareTo(((SchemaSubjectDTO) t1.item()).getSubject());
        });
    }
}
