/*
 * Describes a topic consumers table column by its ColumnType, and shows the type's translated
 * display name as the title.
 */
package com.brabevex.kafkio.gui.cluster.topic.consumers.table;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.common.DisplayableEnum;

import lombok.Getter;

/**
 * One column of the topic consumers table; TopicConsumersTable makes one per ColumnType, in
 * declaration order.
 */
@Getter
public class TopicConsumersColumn {

    private final ColumnType id;

    public TopicConsumersColumn(ColumnType id) {
        this.id = id;
    }

    /**
     * Same text as id.getDisplayName(), which is fixed when ColumnType is first loaded.
     */
    public String getTitle() {
        return id.getDisplayName();
    }

    /**
     * Display names are translated once, when the enum class is initialised, so a later change of
     * language does not reach them.
     */
    public enum ColumnType implements DisplayableEnum {
        GROUP_ID(Messages.get("Group ID")),
        NUM_OF_MEMBERS(Messages.get("Members")),
        CONSUMER_LAG(Messages.get("Consumer Lag")),
        COORDINATOR(Messages.get("Coordinator")),
        STATE(Messages.get("State")),
        REFRESH(Messages.get("Refresh"));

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
