/*
 * Wraps one Column enum value as the spec that the column factory switches on. Each Column
 * constant pairs a lowercase key with a display name. Five constants use translated labels, while
 * DELETE reuses the delete menu action's text, so the column header and the context-menu item show
 * the same words.
 */
package com.brabevex.kafkio.gui.cluster.schemaregistry.tabs.allversions.table;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.common.DisplayableEnum;
import com.brabevex.kafkio.gui.common.ValueWrapper;

import app.menu.MenuAction;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SchemaVersionColumnSpec extends ValueWrapper<SchemaVersionColumnSpec.Column> {

    public SchemaVersionColumnSpec(Column column) {
        super(column);
    }

    public enum Column implements DisplayableEnum {
        VIEW("view", Messages.translate("View")),
        SCHEMA_ID("schema_id", Messages.translate("Schema ID")),
        TYPE("type", Messages.translate("Type")),
        VERSION("version", Messages.translate("Version")),
        COMPATIBILITY("compatibility", Messages.translate("Compatibility")),
        DELETE("delete", MenuAction.SCHEMA_DELETE_VERSION.getText());

        private final String name;
        private final String displayName;

        /**
         * Uses the key as the display name as well; none of the declared constants calls this
         * constructor.
         */
        Column(String name) {
            this.name = name;
            this.displayName = name;
        }

        Column(String name, String displayName) {
            this.name = name;
            this.displayName = displayName;
        }

        /**
         * Linear search by key, so "schema_id" gives SCHEMA_ID. Matching is exact and
         * case-sensitive, and an unknown or null value throws IllegalArgumentException carrying
         * that value.
         */
        public static Column fromString(String value) {
            for (var entry : values()) {
                if (entry.getName().equals(value)) {
                    return entry;
                }
            }
            throw new IllegalArgumentException(value);
        }

        public final String getName() {
            return name;
        }

        @Override
        public final String getDisplayName() {
            return displayName;
        }
    }
}
