/*
 * A table column over SchemaSubjectDTO rows that keeps the spec it was made from. Each cell value
 * is a CellValue pairing the row with the value of type T.
 */
package com.brabevex.kafkio.gui.cluster.schemaregistry.table;

import com.brabevex.kafkio.gui.common.CellValue;
import com.brabevex.kafkio.logic.kafka.pt.model.SchemaSubjectDTO;

import javafx.scene.control.TableColumn;

/**
 * A schemas table column tied to the spec it was made from; its cells pair the row with the value.
 */
public class SchemaTableColumn<T> extends TableColumn<SchemaSubjectDTO, CellValue<SchemaSubjectDTO, T>> {

    /**
     * Fixed at construction.
     */
    private final SchemaColumnSpec spec;

    public SchemaTableColumn(SchemaColumnSpec spec) {
        this.spec = spec;
    }
}
