/*
 * A table column described by its kind; its label is the kind's display name.
 */
package com.brabevex.kafkio.gui.cluster.schemaregistry.table;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.common.DisplayableEnum;

/**
 * One column of the schemas table; SchemasTable makes one per ColumnKind, in declaration order.
 */
public record SchemaColumnSpec(ColumnKind kind) {

    /** The column's label. */
    public String name() {
        // Returns the label fixed when ColumnKind was initialised.
        return kind.getDisplayName();
    }

    /**
     * The declaration order here is the column order in the table.
     */
    public enum ColumnKind implements DisplayableEnum {
        /**
         * Messages.get runs once, when the enum is initialised, so the labels keep the language in
         * effect at that moment.
         */
        SUBJECT(Messages.get("Subject")),
        SCHEMA_ID(Messages.get("Schema ID")),
        TYPE(Messages.get("Type")),
        VERSION(Messages.get("Version")),
        COMPATIBILITY(Messages.get("Compatibility")),
        REFRESH(Messages.get("Refresh"));

        private final String displayName;

        ColumnKind(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }
}
