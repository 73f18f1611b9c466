/*
 * Describes one column of the ksqlDB stream and table lists by its Field. Each Field gives a
 * header text from Messages through DisplayableEnum.
 */
package com.brabevex.kafkio.gui.cluster.ksqldb.tabs.common.tableview;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.common.DisplayableEnum;

/**
 * One column of the ksqlDB stream and table lists.
 */
public class InfoColumn {

    private final Field field;

    public InfoColumn(Field field) {
        this.field = field;
    }

    public Field getField() {
        return field;
    }

    /**
     * These are the five columns shared by the stream and table lists, in declaration order. Each
     * header is looked up once, when the enum initialises.
     */
    public enum Field implements DisplayableEnum {
        NAME(Messages.get("Name")),
        TOPIC(Messages.get("Topic")),
        KEY_FORMAT(Messages.get("Key Format")),
        VALUE_FORMAT(Messages.get("Value Format")),
        WINDOWED(Messages.get("Windowed"));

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
