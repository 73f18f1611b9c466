/*
 * A ValueWrapper holding one Column constant; Column lists the settings table columns, each with a
 * localized header text resolved once when the enum initializes.
 */
package com.brabevex.kafkio.gui.cluster.topic.settings.table;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.common.DisplayableEnum;
import com.brabevex.kafkio.gui.common.ValueWrapper;

/**
 * Wraps one column of a settings table; the tables make one per Column value, in declaration
 * order.
 */
public class TopicSettingColumn extends ValueWrapper<TopicSettingColumn.Column> {

    public TopicSettingColumn(Column column) {
        super(column);
    }

    /**
     * A new constant becomes one more column in every settings table, its header being the text
     * passed to Messages here.
     */
    public enum Column implements DisplayableEnum {
        NAME(Messages.get("Name")),
        VALUE(Messages.get("Value")),
        SOURCE(Messages.get("Source")),
        READ_ONLY(Messages.get("Read Only")),
        SEARCH_ONLINE(Messages.get("Search Online")),
        EDIT(Messages.get("Edit"));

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
