/*
 * Builds the columns of the ACL table, one column for each kind of ACL field, and returns them to
 * the table that asks for them. Each case follows the same three steps: it creates an
 * AclTableColumn, gives it a styled Text header with a matching tooltip, and adds a cell value
 * factory that reads one getter of the KafkaAclDTO row. A TableCellFactory then renders that value
 * as text through String::valueOf. The factory keeps no state, so each call returns a new column,
 * and AclTable calls it once per Column value.
 */
package com.brabevex.kafkio.gui.cluster.acl.table;

import app.table.TableCellFactory;

import com.brabevex.kafkio.gui.cluster.acl.table.AclColumn.Column;
import com.brabevex.kafkio.logic.kafka.pt.model.KafkaAclDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.PatternTypeDTO;
import com.brabevex.kafkio.logic.kafka.pt.model.ResourceTypeDTO;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AclColumnFactory {
private static final Logger LOG = LoggerFactory.getLogger(AclColumnFactory.class);


/**
 * The switch selects on the wrapped Column value, not on the AclColumn object. Any value that
 * reaches the empty default branch leaves column null, so the caller receives null for that kind.
 */
public static AclTableColumn createColumn(final AclColumn columnType) {
	AclTableColumn column = null;
	switch (columnType.getColumn()) {
		case PRINCIPAL -> {
			column = new AclTableColumn(columnType);
			final Text graphic;
			// The header is a Text graphic rather than plain column text, so that the
			// "mainTable-header" style class and the tooltip can attach to a node of their own.
			graphic = new Text(Column.PRINCIPAL.getDisplayName());
			graphic.getStyleClass().add("mainTable-header");
			Tooltip.install(graphic, new Tooltip(Column.PRINCIPAL.getDisplayName()));
			column.setGraphic(graphic);
			column.setCellValueFactory(f -> {
				// The cell data's value is the row item. The cast assumes that every row in the
				// table is a KafkaAclDTO.
				final KafkaAclDTO p = (KafkaAclDTO) ((TableColumn.CellDataFeatures<?, ?>) f).getValue();
				// A new wrapper is built each time the table asks for the cell's value. It holds
				// the principal as it was at that moment and does not follow later changes to the
				// DTO.
				final ObservableValue<String> value = new ReadOnlyStringWrapper(p.getPrincipal());
				return value;
			});
			// The cell factory turns the wrapped value into display text with String::valueOf and
			// is installed on this column only.
			new TableCellFactory<KafkaAclDTO, String>().setTextProvider(String::valueOf).install(column);
		}

		case RESOURCE_TYPE -> {
			column = new AclTableColumn(columnType);
			final Text graphic;
			graphic = new Text(Column.RESOURCE_TYPE.getDisplayName());
			graphic.getStyleClass().add("mainTable-header");
			Tooltip.install(graphic, new Tooltip(Column.RESOURCE_TYPE.getDisplayName()));
			column.setGraphic(graphic);
			column.setCellValueFactory(f -> {
				final KafkaAclDTO p = (KafkaAclDTO) ((TableColumn.CellDataFeatures<?, ?>) f).getValue();
				// Wrapping the ResourceTypeDTO object rather than its text keeps the column value
				// typed. The visible text comes only from the cell factory below. The wrapper is
				// raw, so the generic type is not checked.
				final ObservableValue<ResourceTypeDTO> value = new ReadOnlyObjectWrapper(p.getResourceType());
				return value;
			});
			new TableCellFactory<KafkaAclDTO, ResourceTypeDTO>().setTextProvider(String::valueOf).install(column);
		}

		case RESOURCE_NAME -> {
			column = new AclTableColumn(columnType);
			final Text graphic;
			graphic = new Text(Column.RESOURCE_NAME.getDisplayName());
			graphic.getStyleClass().add("mainTable-header");
			Tooltip.install(graphic, new Tooltip(Column.RESOURCE_NAME.getDisplayName()));
			column.setGraphic(graphic);
			column.setCellValueFactory(f -> {
				final KafkaAclDTO p = (KafkaAclDTO) ((TableColumn.CellDataFeatures<?, ?>) f).getValue();
				final ObservableValue<String> value = new ReadOnlyStringWrapper(p.getResourceName());
				return value;
			});
			new TableCellFactory<KafkaAclDTO, String>().setTextProvider(String::valueOf).install(column);
		}

		case HOST -> {
			column = new AclTableColumn(columnType);
			final Text graphic;
			graphic = new Text(Column.HOST.getDisplayName());
			graphic.getStyleClass().add("mainTable-header");
			Tooltip.install(graphic, new Tooltip(Column.HOST.getDisplayName()));
			column.setGraphic(graphic);
			column.setCellValueFactory(f -> {
				final KafkaAclDTO p = (KafkaAclDTO) ((TableColumn.CellDataFeatures<?, ?>) f).getValue();
				final ObservableValue<String> value = new ReadOnlyStringWrapper(p.getHost());
				return value;
			});
			new TableCellFactory<KafkaAclDTO, String>().setTextProvider(String::valueOf).install(column);
		}

		case PATTERN -> {
			column = new AclTableColumn(columnType);
			final Text graphic;
			graphic = new Text(Column.PATTERN.getDisplayName());
			graphic.getStyleClass().add("mainTable-header");
			Tooltip.install(graphic, new Tooltip(Column.PATTERN.getDisplayName()));
			column.setGraphic(graphic);
			column.setCellValueFactory(f -> {
				final KafkaAclDTO p = (KafkaAclDTO) ((TableColumn.CellDataFeatures<?, ?>) f).getValue();
				// The pattern column reads getNamePatternType, so it shows the pattern type of the
				// resource name.
				final ObservableValue<PatternTypeDTO> value = new ReadOnlyObjectWrapper(p.getNamePatternType());
				return value;
			});
			new TableCellFactory<KafkaAclDTO, PatternTypeDTO>().setTextProvider(String::valueOf).install(column);
		}

		case OPERATION -> {
			column = new AclTableColumn(columnType);
			final Text graphic;
			graphic = new Text(Column.OPERATION.getDisplayName());
			graphic.getStyleClass().add("mainTable-header");
			Tooltip.install(graphic, new Tooltip(Column.OPERATION.getDisplayName()));
			column.setGraphic(graphic);
			column.setCellValueFactory(f -> {
				final KafkaAclDTO p = (KafkaAclDTO) ((TableColumn.CellDataFeatures<?, ?>) f).getValue();
				// Operation and permission are nested types of KafkaAclDTO. Like the other object
				// columns, they are wrapped as objects and turned into text only when a cell is
				// drawn.
				final ObservableValue<KafkaAclDTO.OperationDTO> value = new ReadOnlyObjectWrapper(p.getOperation());
				return value;
			});
			new TableCellFactory<KafkaAclDTO, KafkaAclDTO.OperationDTO>().setTextProvider(String::valueOf).install(column);
		}

		case PERMISSION -> {
			column = new AclTableColumn(columnType);
			final Text graphic;
			graphic = new Text(Column.PERMISSION.getDisplayName());
			graphic.getStyleClass().add("mainTable-header");
			Tooltip.install(graphic, new Tooltip(Column.PERMISSION.getDisplayName()));
			column.setGraphic(graphic);
			column.setCellValueFactory(f -> {
				final KafkaAclDTO p = (KafkaAclDTO) ((TableColumn.CellDataFeatures<?, ?>) f).getValue();
				final ObservableValue<KafkaAclDTO.PermissionTypeDTO> value = new ReadOnlyObjectWrapper(p.getPermission());
				return value;
			});
			new TableCellFactory<KafkaAclDTO, KafkaAclDTO.PermissionTypeDTO>().setTextProvider(String::valueOf).install(column);
		}

		// Nothing is built here, so the method returns null for this case.
		default -> {}
	}
	return column;
}

}
