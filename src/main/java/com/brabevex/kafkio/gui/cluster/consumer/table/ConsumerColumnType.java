/*
 * Lists the consumer groups table columns as enum constants with labels that Messages.get resolves
 * once, when the enum class loads. A ConsumerColumnType wraps one constant and gives out its
 * label.
 */
package com.brabevex.kafkio.gui.cluster.consumer.table;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.common.DisplayableEnum;

import lombok.Getter;

/**
 * One column of the consumer groups table; ConsumersTable makes one per ConsumerColumn, in
 * declaration order.
 */
@Getter
public class ConsumerColumnType {

    private final ConsumerColumn column;

    public ConsumerColumnType(ConsumerColumn column) {
        this.column = column;
    }

    /**
     * Passes the label through, so code holding a ConsumerColumnType needs no access to the enum.
     */
    public String getDisplayName() {
        return column.getDisplayName();
    }

    /**
     * REFRESH is declared last, so it is the rightmost column.
     */
    public enum ConsumerColumn implements DisplayableEnum {
        GROUP_ID(Messages.get("Group ID")),
        NUM_OF_MEMBERS(Messages.get("Members")),
        NUM_OF_TOPICS(Messages.get("Topics")),
        CONSUMER_LAG(Messages.get("Consumer Lag")),
        COORDINATOR(Messages.get("Coordinator")),
        STATE(Messages.get("State")),
        REFRESH(Messages.get("Refresh"));

        private final String displayName;

        ConsumerColumn(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }
}
