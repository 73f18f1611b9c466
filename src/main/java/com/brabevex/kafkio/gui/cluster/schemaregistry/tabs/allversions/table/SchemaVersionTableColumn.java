/*
 * A table column over SchemaSubjectDTO rows that keeps the spec it was made from.
 */
package com.brabevex.kafkio.gui.cluster.schemaregistry.tabs.allversions.table;

import com.brabevex.kafkio.logic.kafka.pt.model.SchemaSubjectDTO;

import javafx.scene.control.TableColumn;

/**
 * A schema versions table column tied to the spec it was made from.
 */
public class SchemaVersionTableColumn<T> extends TableColumn<SchemaSubjectDTO, T> {

    /**
     * Fixed at construction.
     */
    private final SchemaVersionColumnSpec spec;

    public SchemaVersionTableColumn(SchemaVersionColumnSpec spec) {
        this.spec = spec;
    }
}
