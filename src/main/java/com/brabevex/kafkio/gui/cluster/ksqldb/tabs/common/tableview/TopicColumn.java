/*
 * Describes one column of the ksqlDB topic list by its Field. Each Field gives a header text from
 * Messages through DisplayableEnum.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.common.DisplayableEnum;

/**
 * One column of the ksqlDB topic list.
 */
public class TopicColumn {

    private final Field field;

    public TopicColumn(Field field) {
        this.field = field;
    }

    public Field getField() {
        return field;
    }

    /**
     * These are the three topic columns in declaration order. Each header is looked up once, when
     * the enum initialises.
     */
    public enum Field implements DisplayableEnum {
        NAME(Messages.get("Name")),
        PARTITIONS(Messages.get("Partitions")),
        REPLICAS(Messages.get("Replicas"));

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
