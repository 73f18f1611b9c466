/*
 * Builds one JavaFX table column per schema-version column kind for the all-versions table,
 * choosing the kind from the spec's enum value. Two kinds are icon-button columns whose click
 * handlers act on the clicked row's SchemaSubjectDTO: one opens a schema popup window owned by the
 * table, and the other runs a delete action for that row's version. The other four kinds follow
 * one pattern: a styled Text header with a matching tooltip, a cell value factory that reads one
 * DTO field, and a TableCellFactory that turns the value into cell text. The services and cluster
 * context captured at construction are passed on to the popup window and the delete action.
 */
package com.brabevex.kafkio.gui.cluster.schemaregistry.tabs.allversions.table;

import com.brabevex.common.javafx.gui.controls.helpers.TableColumnHelper;
import com.brabevex.common.javafx.gui.icon.IconButtonBuilder;
import com.brabevex.common.javafx.gui.icon.IconType;
import com.brabevex.kafkio.gui.KafkIoServices;
import com.brabevex.kafkio.gui.cluster.schemaregistry.popup.SchemaWindowView;
import com.brabevex.kafkio.logic.kafka.pt.model.SchemaSubjectDTO;
import com.brabevex.kafkio.model.cluster.ClusterContext;

import app.menu.MenuAction;
import ct.schemaactions.SchemaDeleteAction;
import app.table.ColumnUtils;
import app.table.TableCellFactory;

import javafx.beans.property.ReadOnlyLongWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Text;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SchemaVersionColumnFactory {

    /**
     * Used to create and show the schema window and passed to each delete action.
     */
    private final KafkIoServices application;
    private final ClusterContext clusterContext;

    public SchemaVersionColumnFactory(KafkIoServices application,
                                      ClusterContext clusterContext) {
        this.application = application;
        this.clusterContext = clusterContext;
    }

    /**
     * Returns a raw TableColumn because each case builds a column with a different value type; the
     * unchecked suppression covers mixing those typed columns with the raw helper results. The
     * table argument becomes the popup's owner and is handed to the delete action.
     */
    @SuppressWarnings("unchecked")
    public final TableColumn createColumn(SchemaVersionColumnSpec spec, SchemaVersionsTable table) {
        TableColumn columnToReturn = null;

        switch (spec.getValue()) {
            case VIEW:
                // Clicking the eye button casts the row item to SchemaSubjectDTO, builds a
                // SchemaWindowView through the object factory with the services, cluster context
                // and that DTO, makes the table its owner, and asks the stage service to show it.
                columnToReturn = TableColumnHelper.createButtonColumn(spec.getValue().getDisplayName(), IconType.EYE_OUTLINE,
                                                                      (item, data) -> {
                            //get selected item
                            SchemaSubjectDTO subjectDTO = (SchemaSubjectDTO) item;

                            //load Schema view
                            SchemaWindowView schemaWindowView = application.getObjectFactory().create(SchemaWindowView.class,
                                                                                                      application, clusterContext, subjectDTO)
                                                                           .owner(table);
                            application.getStageService().show(schemaWindowView);

                        }, null, 40.0, 80.0);

                break;
            case SCHEMA_ID:
                // The header is a Text node rather than a plain string so it can carry the
                // mainTable-header style class and a tooltip; the same header steps repeat in the
                // TYPE, VERSION and COMPATIBILITY cases.
                TableColumn<SchemaSubjectDTO, Number> schemaIdCol = new SchemaVersionTableColumn<>(spec);
                Text schemaIdText = new Text(SchemaVersionColumnSpec.Column.SCHEMA_ID.getDisplayName());
                schemaIdText.getStyleClass().add("mainTable-header");
                Tooltip idTooltip = new Tooltip(SchemaVersionColumnSpec.Column.SCHEMA_ID.getDisplayName());
                Tooltip.install(schemaIdText, idTooltip);
                schemaIdCol.setGraphic(schemaIdText);
                // The id is wrapped in a read-only long property so the column holds numbers and
                // sorts numerically rather than as text; String.valueOf then renders it, so an id
                // of 17 shows as 17.
                schemaIdCol.setCellValueFactory(
                        f -> new ReadOnlyLongWrapper(
                                f.getValue().getId().intValue()));
                new TableCellFactory<SchemaSubjectDTO, Number>().setTextProvider(String::valueOf)
                                                                .install(schemaIdCol);
                columnToReturn = schemaIdCol;

                break;
            case TYPE:
                TableColumn<SchemaSubjectDTO, String> typeCol = new SchemaVersionTableColumn<>(spec);
                Text typeText = new Text(SchemaVersionColumnSpec.Column.TYPE.getDisplayName());
                typeText.getStyleClass().add("mainTable-header");
                Tooltip typeTooltip = new Tooltip(SchemaVersionColumnSpec.Column.TYPE.getDisplayName());
                Tooltip.install(typeText, typeTooltip);
                typeCol.setGraphic(typeText);
                // A schema with no type shows the literal text NULL, and the null check has to
                // come before getValue is called on the type.
                typeCol.setCellValueFactory(f -> new ReadOnlyStringWrapper(f.getValue().getSchemaType() == null ? "NULL" : f.getValue().getSchemaType().getValue()));
                new TableCellFactory<SchemaSubjectDTO, String>()
                        .setTextProvider(tx -> String.valueOf(tx)).install(typeCol);
                columnToReturn = typeCol;
                break;
            case VERSION:
                TableColumn<SchemaSubjectDTO, Number> versionCol = new SchemaVersionTableColumn<>(spec);
                Text versionText = new Text(SchemaVersionColumnSpec.Column.VERSION.getDisplayName());
                versionText.getStyleClass().add("mainTable-header");
                Tooltip tooltip = new Tooltip(SchemaVersionColumnSpec.Column.VERSION.getDisplayName());
                Tooltip.install(versionText, tooltip);
                versionCol.setGraphic(versionText);
                // Parsing and formatting are left to ColumnUtils, so the cell value stays numeric
                // for sorting while the displayed text comes from formatNumber.
                versionCol.setCellValueFactory(f -> ColumnUtils.parseNumber(f.getValue().getVersion()));

                new TableCellFactory<SchemaSubjectDTO, Number>()
                        .setTextProvider(ColumnUtils::formatNumber).install(versionCol);

                columnToReturn = versionCol;
                break;
            case COMPATIBILITY:
                TableColumn<SchemaSubjectDTO, String> compatibilityTableColumn = new SchemaVersionTableColumn<>(spec);
                Text compText = new Text(SchemaVersionColumnSpec.Column.COMPATIBILITY.getDisplayName());
                compText.getStyleClass().add("mainTable-header");
                Tooltip compTooltip = new Tooltip(SchemaVersionColumnSpec.Column.COMPATIBILITY.getDisplayName());
                Tooltip.install(compText, compTooltip);
                compatibilityTableColumn.setGraphic(compText);
                // The compatibility level is passed through as it is; unlike the TYPE column, no
                // substitute text is used for a null level.
                compatibilityTableColumn.setCellValueFactory(f -> new ReadOnlyStringWrapper(f.getValue().getCompatibilityLevel()));

                new TableCellFactory<SchemaSubjectDTO, String>()
                        .setTextProvider(String::valueOf).install(compatibilityTableColumn);
                columnToReturn = compatibilityTableColumn;
                break;
            case DELETE:
                // Local copies of the table, the spec and this are captured by the click lambda
                // below, which reaches the services and cluster context through the factory
                // reference.
                SchemaVersionsTable table1 = table;
                SchemaVersionColumnSpec spec1 = spec;
                SchemaVersionColumnFactory schemaVersionColumnFactory = this;
                columnToReturn = TableColumnHelper.createButtonColumn(
                        spec1.getValue().getDisplayName(),
                        ((IconButtonBuilder) MenuAction.SCHEMA_DELETE_VERSION.getIcon()
                                                                              .orElseThrow()),
                        (item, data) -> {
                            //get selected item
                            SchemaSubjectDTO subjectDTO = (SchemaSubjectDTO) item;

                            //launch delete action
                            SchemaDeleteAction deleteAction =
                                    new SchemaDeleteAction(table1, schemaVersionColumnFactory.application, schemaVersionColumnFactory.clusterContext, subjectDTO,
                                                           subjectDTO.getVersion());
                            // createAction runs before execute, and each click builds a fresh
                            // action for the clicked row's version.
                            deleteAction.createAction(table1);
                            deleteAction.execute();
                        }, null, 40.0, 80.0);

                break;
            // Every Column value has its own case, so this branch is reached only for a value
            // added without one, and the method then returns null.
            default:

                break;
        }

        return columnToReturn;
    }
}
