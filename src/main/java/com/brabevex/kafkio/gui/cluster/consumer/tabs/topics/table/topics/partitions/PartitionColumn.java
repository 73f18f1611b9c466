/*
 * Describes one column of the partitions table by its ColumnType, and Lombok's @Getter generates
 * getType(). ColumnType lists the six columns and, through DisplayableEnum, gives each a header
 * text taken from Messages. The header text is read once, when the enum class is first loaded.
 */
package com.brabevex.kafkio.gui.cluster.consumer.tabs.topics.table.topics.partitions;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.common.DisplayableEnum;

import lombok.Getter;

/**
 * One column of the partitions table; PartitionsTable makes one per ColumnType, in declaration
 * order.
 */
@Getter
public class PartitionColumn {

    private final ColumnType type;

    public PartitionColumn(ColumnType type) {
        this.type = type;
    }

    public enum ColumnType implements DisplayableEnum {
        /**
         * Each display name is looked up when the enum initialises and is then stored, so it stays
         * fixed for the life of the class.
         */
        PARTITION_ID(Messages.get("Partition")),
        CONSUMER_ID(Messages.get("Consumer ID")),
        HOST(Messages.get("Host")),
        CONSUMER_LAG(Messages.get("Consumer Lag")),
        CURRENT_OFFSET(Messages.get("Current Offset")),
        END_OFFSET(Messages.get("End Offset"));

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
