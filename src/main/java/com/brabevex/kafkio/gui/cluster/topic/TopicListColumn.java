/*
 * A topic list column described by a Column value; its label comes from that value.
 */
package com.brabevex.kafkio.gui.cluster.topic;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.common.DisplayableEnum;

import lombok.Getter;

/**
 * One column of the topic list; TopicListTable makes one per Column value, in declaration order.
 */
@Getter
public class TopicListColumn {

    /**
     * Fixed at construction; Lombok generates getColumn.
     */
    private final Column column;

    public TopicListColumn(Column column) {
        this.column = column;
    }

    /** The column's label. */
    public String getItemModel() {
        // Returns the label fixed when Column was initialised.
        return column.getDisplayName();
    }

    /**
     * The declaration order here is the column order. The labels are translated once, when the
     * enum is initialised.
     */
    public enum Column implements DisplayableEnum {
        TOPIC_NAME(Messages.get("Topic")),
        REFRESH(Messages.get("Refresh")),
        MESSAGE_COUNT(Messages.get("Messages"));

        private final String displayName;

        Column(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }
}
