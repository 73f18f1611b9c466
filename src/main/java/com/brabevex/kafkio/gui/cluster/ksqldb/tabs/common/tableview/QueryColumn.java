/*
 * Describes one column of the ksqlDB query list by its Field. Each Field gives a header text from
 * Messages through DisplayableEnum.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.common.DisplayableEnum;

/**
 * One column of the ksqlDB query list.
 */
public class QueryColumn {

    private final Field field;

    public QueryColumn(Field field) {
        this.field = field;
    }

    public Field getField() {
        return field;
    }

    public enum Field implements DisplayableEnum {
        /**
         * The constant is named QUERY_TYPE, but its header reads simply "Type". The five headers
         * are looked up once, when the enum initialises.
         */
        QUERY_TYPE(Messages.get("Type")),
        ID(Messages.get("ID")),
        SQL(Messages.get("SQL")),
        SINK(Messages.get("Sink")),
        SINK_TOPIC(Messages.get("Sink Topic"));

        private final String displayName;

        Field(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }
}
