/*
 * Describes one column of the ksqlDB connector table by its ColumnType. Each ColumnType gives a
 * header text from Messages through DisplayableEnum.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.common.DisplayableEnum;

/**
 * One column of the ksqlDB connector table.
 */
public class ConnectorColumn {

    private final ColumnType type;

    public ConnectorColumn(ColumnType type) {
        this.type = type;
    }

    public ColumnType getType() {
        return type;
    }

    /**
     * These are the six connector columns in declaration order. Each display name is looked up
     * once, when the enum initialises.
     */
    public enum ColumnType implements DisplayableEnum {
        NAME(Messages.get("Name")),
        TYPE(Messages.get("Type")),
        /**
         * The constant is named CLASSNAME, but its header reads "Class".
         */
        CLASSNAME(Messages.get("Class")),
        STATE(Messages.get("State")),
        SOURCES(Messages.get("Sources")),
        TOPICS(Messages.get("Topics"));

        private final String displayName;

        ColumnType(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }
}
