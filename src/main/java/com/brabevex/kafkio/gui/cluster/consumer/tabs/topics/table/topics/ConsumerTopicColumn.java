/*
 * Wraps one ColumnType2 value so the column factory can be given a column identifier. The enum
 * lists the four columns of the consumer topics table, in the order the table creates them. Each
 * column has an internal name and a display label. The labels come from Messages, or for DELETE
 * from the matching menu action's text, and are resolved once when the enum is initialized.
 */
package com.brabevex.kafkio.gui.cluster.consumer.tabs.topics.table.topics;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.common.DisplayableEnum;
import com.brabevex.kafkio.gui.common.ValueWrapper;

import app.menu.MenuAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerTopicColumn extends ValueWrapper<ConsumerTopicColumn.ColumnType2> {
    private static final Logger log = LoggerFactory.getLogger(ConsumerTopicColumn.class);

    public ConsumerTopicColumn(ColumnType2 type2) {
        super(type2);
    }

    public enum ColumnType2 implements DisplayableEnum {
        EXPANSION("expansion", Messages.get("Expansion")),
        TOPIC("topic", Messages.get("Topic")),
        CONSUMER_LAG("consumer_lag", Messages.get("Consumer Lag")),
        DELETE("delete", MenuAction.CONSUMER_OFFSETS_DELETE.getText());

        private final String name;
        private final String displayName;

        /**
         * The internal name doubles as the display label.
         */
        ColumnType2(String name) {
            this.name = name;
            this.displayName = name;
        }

        ColumnType2(String name, String displayName) {
            this.name = name;
            this.displayName = displayName;
        }

        /**
         * Matches on the internal name, not on the constant name or the label: "consumer_lag"
         * gives CONSUMER_LAG, while "CONSUMER_LAG" throws. An unknown name, including null, throws
         * IllegalArgumentException with the name as its message.
         */
        public static ColumnType2 fromString(final String name) {
            for (ColumnType2 v : values()) {
                if (v.getName().equals(name))
                    return v;
            }
            throw new IllegalArgumentException(name);
        }

        public final String getName() {
            return this.name;
        }

        @Override
        public final String getDisplayName() {
            return this.displayName;
        }
    }

}
