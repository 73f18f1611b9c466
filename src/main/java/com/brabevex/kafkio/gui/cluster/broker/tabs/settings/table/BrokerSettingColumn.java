/*
 * Names the broker settings table columns in their on-screen order, each with a label that
 * Messages.get resolves once, when the enum class loads; BrokerSettingColumn only passes one
 * constant to ValueWrapper.
 */
package com.brabevex.kafkio.gui.cluster.broker.tabs.settings.table;

import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.kafkio.gui.common.DisplayableEnum;
import com.brabevex.kafkio.gui.common.ValueWrapper;

/**
 * Wraps one column of the broker settings table; the table makes one per Column value, in
 * declaration order.
 */
public class BrokerSettingColumn extends ValueWrapper<BrokerSettingColumn.Column> {

    public BrokerSettingColumn(Column column) {
        super(column);
    }

    /**
     * EDIT and SEARCH_ONLINE come before the data columns, so the action columns sit at the left
     * edge of the table.
     */
    public enum Column implements DisplayableEnum {
        EDIT(Messages.get("Edit")),
        SEARCH_ONLINE(Messages.get("Search Online")),
        NAME(Messages.get("Name")),
        VALUE(Messages.get("Value")),
        SOURCE(Messages.get("Source")),
        READ_ONLY(Messages.get("Read Only"));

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
